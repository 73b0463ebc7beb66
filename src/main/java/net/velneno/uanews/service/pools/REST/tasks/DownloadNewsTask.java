/*
 * Downloads the news of a set of channels within one time window and parses them into NewsItem
 * objects. The pool queues one or two of these per downloadNews call, newest window first, and the
 * single worker runs them in that order. getDownloadedTo lets the receiver tell the windows apart.
 * Interrupt checks and error handling match the other list downloads.
 */
package net.velneno.uanews.service.pools.REST.tasks;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

import net.velneno.uanews.R;
import net.velneno.uanews.data.database.model.NewsItem;
import net.velneno.uanews.service.pools.REST.RESTDownloaderThreadPool;
import net.velneno.uanews.service.pools.REST.utils.SimpleJsonParser;
import net.velneno.uanews.service.pools.REST.utils.https.HttpsDownloader;

import org.jetbrains.annotations.Contract;

public class DownloadNewsTask extends RESTTask {
    private static final String TAG = "DownloadNewsTask";

    private static final String OP_BYFEEDS = "/fag-b2b/api/byfeeds";
    private List<NewsItem> news = null;
    private final List<Long> channels;
    /**
     * Window bounds in milliseconds since the epoch, as computed from System.currentTimeMillis by
     * the pool.
     */
    private final long downloadFrom;
    private final long downloadTo;
    /**
     * Sent as aft=true or aft=false.
     */
    private final boolean cacheNews;

    public DownloadNewsTask(RESTDownloaderThreadPool threadPool, Context context,
                            Integer requestingId, List<Long> channels,
                            long downloadFrom, long downloadTo,
                            boolean cacheNews) {
        super(threadPool, context, requestingId);
        this.downloadFrom = downloadFrom;
        this.downloadTo = downloadTo;
        this.channels = channels;
        this.cacheNews = cacheNews;
        this.taskCode = DOWNLOAD_NEWS_TASK;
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

                // Example result:
                // /fag-b2b/api/byfeeds?fidcsv=5,7,&from=1000&to=2000&co=X&lang=Y&v=Z&aft=true.
                StringBuilder requestBuilder = new StringBuilder(OP_BYFEEDS);
                requestBuilder.append("?");
                requestBuilder.append("fidcsv=");
                // Every id gets a trailing comma, so channels [5, 7] give 5,7, and an empty list
                // gives nothing after fidcsv=. A null list throws and ends as TASK_GENERAL_ERROR.
                StringBuilder channelsStringBuilder = new StringBuilder();
                for(Long fid : channels) {
                    channelsStringBuilder.append(fid);
                    channelsStringBuilder.append(",");
                }
                requestBuilder.append(channelsStringBuilder.toString());
                requestBuilder.append("&from=");
                requestBuilder.append(downloadFrom);
                // The to bound is sent only when it is positive. The pool passes either the
                // current time or a later window's start, so its calls always include it.
                requestBuilder.append(downloadTo > 0 ? "&to="+downloadTo : "");
                requestBuilder.append("&co=");
                requestBuilder.append(country);
                requestBuilder.append("&lang=");
                requestBuilder.append(language);
                requestBuilder.append("&v=");
                requestBuilder.append(context.getString(R.string.version_value));
                requestBuilder.append("&aft=");
                requestBuilder.append(cacheNews ? "true" : "false");

                // Logs the full request path at info level on every run.
                Log.i(TAG, "run() - "+requestBuilder.toString());
                String jsonObjectString = HttpsDownloader.invokeGET(requestBuilder.toString());

                if(!Thread.interrupted()) {
                    // parse json news
                    if(jsonObjectString != null) {
                        news = SimpleJsonParser.parseNews(jsonObjectString);
                    } else {
                        // A null response becomes TASK_GENERAL_ERROR through the catch below.
                        throw new Exception("Network error");
                    }

                    // Earlier checks cleared the flag, so this sees only an interrupt during
                    // parsing; news stays set while the state says interrupted.
                    state = Thread.interrupted() ? TASK_INTERRUPTED : state;
                } else {
                    state = TASK_INTERRUPTED;
                }

            } else {
                state = TASK_INTERRUPTED;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            state = TASK_GENERAL_ERROR;
        } finally {
            handleState(state);
        }
    }

    @Contract(pure = true)
    public final Long getDownloadedTo() {
        return downloadTo;
    }

    @Override
    public List<NewsItem> getResult() {
        return news;
    }
}
