/*
 * Receives the variable map that runRule posts when a rule ends and turns it into the shared
 * results array that resolveStream reads. The message's what code is not checked; a null map means
 * the goals were not reached. Post-processing derives the result text from @su@. Slot 1's latch is
 * released in every case, so the waiting caller always wakes.
 */
package cn.valvonex.streaminforetriever.SUParse;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.valvonex.common.entity.WebPageResult;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

class HttpResultHandler extends Handler {
    final HttpParseTask task;

    HttpResultHandler(HttpParseTask task, Looper looper) {
        super(looper);
        this.task = task;
    }

    @Override
    public void handleMessage(Message message) {
        HashMap params = (HashMap) message.obj;
        if (params != null) {
            String resultString = task.parser.applyPostProcessing(task.context, params, task.rule.postProcessing, "@su@");
            // A null result means post-processing could not resolve its template, and the rule is
            // treated as failed.
            if (resultString != null) {
                task.results[0] = new WebPageResult(
                        (String) params.get("@su@"),
                        true,
                        resultString,
                        (String) params.get("@sucookie@"),
                        (String) params.get("@suref@"),
                        (String) params.get("@suua")
                );
                // Slot 2 is filled only on success, so resolveStream sees variables only from a
                // rule that produced a result.
                task.results[2] = params;
            }
        }
        ((CountDownLatch) task.results[1]).countDown();
    }
}
