/*
 * Fetches the value of the actver endpoint for this app's country and reports it as a Float
 * through handleState.
 */
package net.velneno.uanews.service.pools.REST.tasks;

import android.content.Context;

import java.io.IOException;

import net.velneno.uanews.R;
import net.velneno.uanews.service.pools.REST.RESTDownloaderThreadPool;
import net.velneno.uanews.service.pools.REST.utils.https.HttpsDownloader;

public class VersionCheckTask extends RESTTask {

    private static final String OP_VERSION = "/fag-b2b/api/actver?pl=android&app=";
    private Float result = null;

    public VersionCheckTask(RESTDownloaderThreadPool threadPool, Context context,
                            Integer requestingId) {
        super(threadPool, context, requestingId);
        this.taskCode = CHECK_VERSION_TASK;
    }

    @Override
    public void run() {
        int state = 0;
        try {
            if(!Thread.interrupted()) {
                String resultValue = null;
                try {
                    // An IOException is only printed and leaves resultValue null, so the task
                    // reports 0 with a null result.
                    resultValue = HttpsDownloader.invokeGET(OP_VERSION + context.getString(R.string.country));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Float.valueOf accepts decimal text and trims surrounding whitespace: "2.2" gives
                // 2.2f, while "abc" throws NumberFormatException and ends as TASK_GENERAL_ERROR.
                // Null or empty text leaves result null.
                if(resultValue != null && !resultValue.isEmpty())
                    this.result = Float.valueOf(resultValue);

                // Sees only an interrupt that arrived during the request or parsing; the parsed
                // value stays set either way.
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
    public Float getResult() {
        return result;
    }
}
