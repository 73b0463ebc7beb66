/*
 * Fetches the ads behaviour endpoint as a raw string on the pool worker and reports it through
 * handleState.
 */
package net.velneno.uanews.service.pools.REST.tasks;

import android.content.Context;

import net.velneno.uanews.service.pools.REST.RESTDownloaderThreadPool;
import net.velneno.uanews.service.pools.REST.utils.https.HttpsDownloader;

public class AdsBehaviourDownloadTask extends RESTTask {

    private static final String OP_ADS = "/fag-b2b/api/ads?co=BY&v=2.20";
    private String result;

    public AdsBehaviourDownloadTask(RESTDownloaderThreadPool threadPool, Context context,
                                    Integer requestingId) {
        super(threadPool, context, requestingId);
        this.taskCode = DOWNLOAD_ADS_BEHAVIOR_TASK;
    }

    @Override
    public void run() {
        // 0 equals TASK_COMPLETE. The state stays 0 even when the response is null, so receivers
        // check getResult.
        int state = 0;
        try {
            if(!Thread.interrupted()) {
                result = HttpsDownloader.invokeGET(OP_ADS);

                // Thread.interrupted clears the flag, so this sees only an interrupt that arrived
                // during the request; the downloaded text is kept, but the state says interrupted.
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
