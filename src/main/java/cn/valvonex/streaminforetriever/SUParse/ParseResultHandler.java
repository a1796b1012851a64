/*
 * Handles the end of a rule run started by ParseTask. Only what 1 with a map counts;
 * post-processing then derives a result from @vid@ and stores it in the shared slot. The shared
 * latch is counted down once per task, whatever the outcome.
 */
package cn.valvonex.streaminforetriever.SUParse;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;

class ParseResultHandler extends Handler {
    final ParseTask task;

    ParseResultHandler(ParseTask task, Looper looper) {
        super(looper);
        this.task = task;
    }

    @Override
    public void handleMessage(Message message) {
        HashMap params = message.what == 1 ? ((HashMap) message.obj) : null;
        if (params != null) {
            String result = task.parser.applyPostProcessing(task.context, params, task.rule.postProcessing, "@vid@");
            if (result != null)
                task.results[0] = result;
        }
        task.latch.countDown();
    }
}
