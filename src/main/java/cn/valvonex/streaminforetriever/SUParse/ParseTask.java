/*
 * Runs one ParseRule against a single URL on a worker thread as one branch of parseParallel. Each
 * run gets its own fresh constants map, so cached goals are not kept between runs, and UrlParams
 * seeds @url@. The shared result array and latch are handed to a ParseResultHandler on the main
 * looper.
 */
package cn.valvonex.streaminforetriever.SUParse;

import android.content.Context;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

class ParseTask implements Runnable {
    final SourceParser parser;
    final ParseRule rule;
    final String url;
    final Context context;
    final String[] results;
    final CountDownLatch latch;

    ParseTask(SourceParser parser, ParseRule rule, String url, Context context, String[] results, CountDownLatch latch) {
        this.parser = parser;
        this.rule = rule;
        this.url = url;
        this.context = context;
        this.results = results;
        this.latch = latch;
    }

    @Override
    public void run() {
        parser.runRule(
                rule,
                new HashMap(2),
                new UrlParams(this), context, new ParseResultHandler(this, Looper.getMainLooper()));
    }
}
