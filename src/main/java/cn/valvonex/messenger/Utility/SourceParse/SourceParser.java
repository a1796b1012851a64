package cn.valvonex.messenger.Utility.SourceParse;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.util.regex.Pattern;

import cn.valvonex.messenger.Utility.SourceParse.VideoSourceParsingRule.PageParsingRule;

/**
 * Turns a video page link into a video id: finds the page rules of VideoPageParsingConfig whose
 * pattern the link matches and runs them. Answers handler with what 1 and the Bundle keys
 * videoid/sourceid/source_name, or with what 0 when no rule gives an id.
 */
public class SourceParser {
    private static SourceParser instance;

    private final cn.valvonex.streaminforetriever.SUParse.SourceParser parser = new cn.valvonex.streaminforetriever.SUParse.SourceParser();

    public static SourceParser getInstance() {
        if (instance == null)
            instance = new SourceParser();
        return instance;
    }

    public void parseFromUrl(Context context, final String url, final Handler handler) {
        final Context appContext = context.getApplicationContext();
        // parseParallel waits for handlers on the main looper, so it runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (VideoSourceParsingRule site : VideoPageParsingConfig.sDefaultConfig.getRules().values()) {
                    if (site.getPageParseRules() == null)
                        continue;
                    for (PageParsingRule page : site.getPageParseRules()) {
                        if (page.urlPatternRegex == null || page.parseRules == null
                                || !Pattern.compile(page.urlPatternRegex).matcher(url).find())
                            continue;
                        String vid = parser.parseParallel(url, page.parseRules, appContext);
                        if (!TextUtils.isEmpty(vid)) {
                            Message msg = handler.obtainMessage(1);
                            Bundle data = new Bundle();
                            data.putString("videoid", vid);
                            data.putString("sourceid", site.getSourceId());
                            data.putString("source_name", site.getSourceName());
                            msg.setData(data);
                            msg.sendToTarget();
                            return;
                        }
                    }
                }
                handler.obtainMessage(0).sendToTarget();
            }
        }).start();
    }
}
