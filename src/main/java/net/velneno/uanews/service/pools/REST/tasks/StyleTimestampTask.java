/*
 * Fetches the style timestamp for this app's country and reports it as a Long through handleState.
 */
package net.velneno.uanews.service.pools.REST.tasks;

import android.content.Context;

import java.io.IOException;

import net.velneno.uanews.R;
import net.velneno.uanews.service.pools.REST.RESTDownloaderThreadPool;
import net.velneno.uanews.service.pools.REST.utils.https.HttpsDownloader;

public class StyleTimestampTask extends RESTTask {

    private static final String OPERATION = "/fag-b2b/api/stylestamp?pl=android&app=";
    private Long result = null;

    public StyleTimestampTask(RESTDownloaderThreadPool threadPool, Context context,
                                   Integer requestingId) {
        super(threadPool, context, requestingId);
        this.taskCode = CHECK_STYLE_TIMESTAMP_TASK;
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
                    resultValue = HttpsDownloader.invokeGET(OPERATION+context.getString(R.string.country));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Null or empty text leaves result null. Long.valueOf needs plain digits with an
                // optional sign: "12345" gives 12345, while "12345\n" or "abc" throws
                // NumberFormatException, caught below as TASK_GENERAL_ERROR.
                if(resultValue != null && !resultValue.isEmpty())
                    this.result = Long.valueOf(resultValue);

                // Sees only an interrupt that arrived during the request or parsing, because the
                // first check cleared the flag.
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
    public Long getResult() {
        return result;
    }
}
