/*
 * Downloads the style for this app's country as a raw string and reports it through handleState.
 */
package net.velneno.uanews.service.pools.REST.tasks;

import android.content.Context;

import java.io.IOException;

import net.velneno.uanews.R;
import net.velneno.uanews.service.pools.REST.RESTDownloaderThreadPool;
import net.velneno.uanews.service.pools.REST.utils.https.HttpsDownloader;

public class StyleDownloadTask extends RESTTask {

    private static final String OPERATION = "/fag-b2b/api/style?pl=android&app=";
    private String result = null;

    public StyleDownloadTask(RESTDownloaderThreadPool threadPool, Context context,
                                   Integer requestingId) {
        super(threadPool, context, requestingId);
        this.taskCode = DOWNLOAD_STYLE_TASK;
    }

    @Override
    public void run() {
        int state = 0;
        try {
            if(!Thread.interrupted()) {
                // An IOException is caught here rather than below. A failed request therefore
                // leaves result null with state 0, the same code as success; other throwables
                // reach the outer catch and give TASK_GENERAL_ERROR.
                try {
                    result = HttpsDownloader.invokeGET(OPERATION+context.getString(R.string.country));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Thread.interrupted clears the flag; only an interrupt that arrives during the
                // request is seen here.
                state = Thread.interrupted() ? TASK_INTERRUPTED : state;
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

    @Override
    public String getResult() {
        return result;
    }
}
