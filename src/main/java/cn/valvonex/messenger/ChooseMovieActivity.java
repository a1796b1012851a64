/*
 * Web page chooser that accepts only pages matching the one subject URL pattern from
 * NetworkConstants. launch opens it for a result and passes the start URL as an extra.
 */
package cn.valvonex.messenger;

import android.app.Activity;
import android.content.Intent;

import app.util.NetworkConstants;

import java.util.ArrayList;
import java.util.List;

public class ChooseMovieActivity extends ChooseWebPageActivity {

    /**
     * url is stored under the extra_url key.
     */
    public static void launch(Activity a, String url, int requestCode) {
        Intent i = new Intent(a, ChooseMovieActivity.class);
        i.putExtra("extra_url", url);
        a.startActivityForResult(i, requestCode);
    }

    @Override
    protected List createUrlPatterns() {
        // An anonymous ArrayList subclass whose instance initializer adds that single pattern.
        return new ArrayList() {
                    {
                        add(NetworkConstants.doubanSubjectPattern);
                    }
                };
    }
}
