// Stand-in for ShareSDK's entry class, which no public registry serves: hands out a platform by
// name for ShareSender.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static Platform getPlatform(Context context, String name) {
        return new Platform(name);
    }
}
