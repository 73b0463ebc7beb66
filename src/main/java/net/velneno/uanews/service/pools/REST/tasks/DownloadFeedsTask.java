/*
 * Downloads the channel list for the configured country and language, parses it into Channel
 * objects and reports them through handleState. Interrupts are checked before the request, after
 * it and after parsing, and a null response counts as an error. unitId is carried only for the
 * receiver.
 */
package net.velneno.uanews.service.pools.REST.tasks;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Channel;
import net.velneno.uanews.service.pools.REST.RESTDownloaderThreadPool;
import net.velneno.uanews.service.pools.REST.utils.SimpleJsonParser;
import net.velneno.uanews.service.pools.REST.utils.https.HttpsDownloader;

public class DownloadFeedsTask extends RESTTask {

    private static final String OP_FEEDS = "/fag-b2b/api/feeds";
    private List<Channel> channels = null;
    private final Long unitId;

    public DownloadFeedsTask(RESTDownloaderThreadPool threadPool, Context context,
                             Integer requestingId, Long unitId) {
        super(threadPool, context, requestingId);
        this.taskCode = DOWNLOAD_FEEDS_TASK;
        this.unitId = unitId;
    }

    public Long getUnitId() {
        return unitId;
    }

    @Override
    public void run() {
        int state = 0;
        try {
            if(!Thread.interrupted()) {

                String country = context.getString(R.string.country);
                String language =
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .getString(context.getString(R.string.language_key),
                                        context.getString(R.string.default_lang_value));

                StringBuilder requestBuilder = new StringBuilder(OP_FEEDS);
                requestBuilder.append("?");
                requestBuilder.append("co=");
                requestBuilder.append(country);
                requestBuilder.append("&lang=");
                requestBuilder.append(language);
                requestBuilder.append("&v=");
                requestBuilder.append(context.getString(R.string.version_value));
                // Unlike the category request, this one adds a=true, for example
                // /fag-b2b/api/feeds?co=X&lang=Y&v=Z&a=true.
                requestBuilder.append("&a=");
                requestBuilder.append("true");

                String jsonObjectString = HttpsDownloader.invokeGET(requestBuilder.toString());

                // An interrupt seen here discards the response: channels stays null and the state
                // is TASK_INTERRUPTED.
                if(!Thread.interrupted()) {
                    // parse json object feeds
                    if(jsonObjectString != null) {
                        channels = SimpleJsonParser.parseChannels(jsonObjectString);
                    } else {
                        // Thrown so the catch reports TASK_GENERAL_ERROR rather than a complete
                        // task with null channels.
                        throw new Exception("Network error");
                    }

                    state = Thread.interrupted() ? TASK_INTERRUPTED : state;
                } else {
                    state = TASK_INTERRUPTED;
                }

            } else {
                state = TASK_INTERRUPTED;
            }
        } catch (Throwable e) {
            // Parse failures and resource lookups that throw also end here; handleState in finally
            // still posts exactly one message.
            e.printStackTrace();
            state = TASK_GENERAL_ERROR;
        } finally {
            handleState(state);
        }
    }

    @Override
    public List<Channel> getResult() {
        return channels;
    }
}
