package cn.valvonex.streaminforetriever.SUParse;

import android.content.Context;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

class ParseTask implements Runnable {
    final SourceParser outer;
    final ParseRule rule;
    final String url;
    final Context context;
    final String[] results;
    final CountDownLatch latch;

    ParseTask(SourceParser outer, ParseRule rule, String id, Context context, String[] result, CountDownLatch countDownLatch) {
        this.outer = outer;
        this.rule = rule;
        this.url = id;
        this.context = context;
        this.results = result;
        this.latch = countDownLatch;
    }

    @Override
    public void run() {
        outer.runRule(
                rule,
                new HashMap(2),
                new UrlParams(this), context, new ParseResultHandler(this, Looper.getMainLooper()));
    }
}
