/*
 * Web page chooser whose accepted URLs come from the default video parsing configuration. launch
 * opens it for a result with the start URL under extra_url. createUrlPatterns compiles one Pattern
 * for each rule that has a regex.
 */
package cn.valvonex.messenger;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import cn.valvonex.messenger.Utility.SourceParse.VideoPageParsingConfig;
import cn.valvonex.messenger.Utility.SourceParse.VideoSourceParsingRule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ChooseVideoActivity extends ChooseWebPageActivity {

    public static void launch(Activity a, String url, int requestCode) {
        Intent i = new Intent(a, ChooseVideoActivity.class);
        i.putExtra("extra_url", url);
        a.startActivityForResult(i, requestCode);
    }

    @Override
    protected List createUrlPatterns() {
        VideoSourceParsingRule rules[] = VideoPageParsingConfig.sDefaultConfig.getRules().values().toArray(new VideoSourceParsingRule[0]);
        List l = new ArrayList();
        for (VideoSourceParsingRule rule : rules) {
            // Rules whose regex is null or empty are skipped, so a config with no regexes gives an
            // empty list.
            if (!TextUtils.isEmpty(rule.getUrlPatternRegex())) {
                l.add(Pattern.compile(rule.getUrlPatternRegex()));
            }
        }
        return l;
    }

}
