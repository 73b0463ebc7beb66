/*
 * Downloads the category list for the configured country and chosen language, parses it with
 * SimpleJsonParser and reports the list through handleState. The unit id is not part of the
 * request; it travels with the task so the receiver can read it back.
 */
package net.velneno.uanews.service.pools.REST.tasks;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.Category;
import net.velneno.uanews.service.pools.REST.RESTDownloaderThreadPool;
import net.velneno.uanews.service.pools.REST.utils.SimpleJsonParser;
import net.velneno.uanews.service.pools.REST.utils.https.HttpsDownloader;

public class DownloadCatsTask extends RESTTask {

    private static final String OP_CATS = "/fag-b2b/api/cats";
    private List<Category> cats = null;
    private final Long unitId;

    public DownloadCatsTask(RESTDownloaderThreadPool threadPool, Context context,
                            Integer requestingId, Long unitId) {
        super(threadPool, context, requestingId);
        this.taskCode = DOWNLOAD_CATS_TASK;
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

                // The language comes from default shared preferences under R.string.language_key,
                // falling back to R.string.default_lang_value.
                String country = context.getString(R.string.country);
                String language =
                        PreferenceManager.getDefaultSharedPreferences(context)
                                .getString(context.getString(R.string.language_key),
                                        context.getString(R.string.default_lang_value));

                // Builds, for example, /fag-b2b/api/cats?co=X&lang=Y&v=Z from the string resources
                // and the stored language.
                StringBuilder requestBuilder = new StringBuilder(OP_CATS);
                requestBuilder.append("?");
                requestBuilder.append("co=");
                requestBuilder.append(country);
                requestBuilder.append("&lang=");
                requestBuilder.append(language);
                requestBuilder.append("&v=");
                requestBuilder.append(context.getString(R.string.version_value));

                String jsonObjectString = HttpsDownloader.invokeGET(requestBuilder.toString());

                // An interrupt during the request leaves cats null and reports TASK_INTERRUPTED,
                // even if a response arrived.
                if(!Thread.interrupted()) {
                    // parse json categories
                    if(jsonObjectString != null) {
                        cats = SimpleJsonParser.parseCats(jsonObjectString);
                    } else {
                        // A null response is turned into an exception so the catch below reports
                        // TASK_GENERAL_ERROR instead of a complete task with no list.
                        throw new Exception("Network error");
                    }

                    // Because each Thread.interrupted call clears the flag, this sees only an
                    // interrupt raised during parsing; the parsed list stays set.
                    state = Thread.interrupted() ? TASK_INTERRUPTED : state;
                } else {
                    state = TASK_INTERRUPTED;
                }

            } else {
                state = TASK_INTERRUPTED;
            }
        } catch (Throwable e) {
            // Any throwable, including parser failures, becomes TASK_GENERAL_ERROR. The finally
            // block still reports, so exactly one message is posted.
            e.printStackTrace();
            state = TASK_GENERAL_ERROR;
        } finally {
            handleState(state);
        }
    }

    @Override
    public List<Category> getResult() {
        return cats;
    }
}
