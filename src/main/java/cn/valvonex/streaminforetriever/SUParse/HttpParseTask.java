/*
 * Runs one ParseRule on a worker thread for resolveStream. It passes the shared per-site constants
 * map, an HttpParams seeded from uid and vid, and an HttpResultHandler bound to the main looper.
 * The results array is shared with the waiting caller: the handler writes the outcome into it and
 * releases the latch stored there.
 */
package cn.valvonex.streaminforetriever.SUParse;

import android.content.Context;
import android.os.Looper;

import java.util.HashMap;

class HttpParseTask implements Runnable {
    final SourceParser parser;
    final ParseRule rule;
    final HashMap cache;
    final String uid;
    final String vid;
    final Context context;
    final Object[] results;

    HttpParseTask(SourceParser parser, ParseRule rule, HashMap cache, String uid, String vid, Context context, Object[] results) {
        this.parser = parser;
        this.rule = rule;
        this.cache = cache;
        this.uid = uid;
        this.vid = vid;
        this.context = context;
        this.results = results;
    }

    @Override
    public void run() {
        parser.runRule(
                rule,
                cache,
                new HttpParams(this), context, new HttpResultHandler(this, Looper.getMainLooper()));
    }
}
