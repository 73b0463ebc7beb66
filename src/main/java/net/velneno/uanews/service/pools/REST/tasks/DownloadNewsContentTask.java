/*
 * Fetches the content of a single news item by id and reports the raw response string through
 * handleState.
 */
package net.velneno.uanews.service.pools.REST.tasks;

import android.content.Context;

import net.velneno.uanews.R;
import net.velneno.uanews.service.pools.REST.RESTDownloaderThreadPool;
import net.velneno.uanews.service.pools.REST.utils.https.HttpsDownloader;

public class DownloadNewsContentTask extends RESTTask {

    private static final String OP_CONTENT = "/fag-b2b/api/it";
    private String result = null;
    private final Long newsId;

    public DownloadNewsContentTask(RESTDownloaderThreadPool threadPool, Context context,
                                   Integer requestingId, Long newsId) {
        super(threadPool, context, requestingId);
        this.newsId = newsId;
        this.taskCode = DOWNLOAD_NEWS_CONTENT_TASK;
    }

    @Override
    public void run() {
        // No interrupt is checked here, so this task reports either 0 or TASK_GENERAL_ERROR, never
        // TASK_INTERRUPTED. A null response is reported as 0 with a null result.
        int state = 0;
        try {
            // Example: id 42 gives /fag-b2b/api/it?id=42&v=Z&co=X; a null newsId is appended as
            // the text null.
            StringBuilder requestBuilder = new StringBuilder(OP_CONTENT);
            requestBuilder.append("?");
            requestBuilder.append("id=");
            requestBuilder.append(newsId);
            requestBuilder.append("&v=");
            requestBuilder.append(context.getString(R.string.version_value));
            requestBuilder.append("&co=");
            requestBuilder.append(context.getString(R.string.country));

            result = HttpsDownloader.invokeGET(requestBuilder.toString());
        } catch (Throwable e) {
            e.printStackTrace();
            state = TASK_GENERAL_ERROR;
        } finally {
            handleState(state);
        }
    }

    public Long getNewsId() {
        return newsId;
    }

    @Override
    public String getResult() {
        return result;
    }
}
