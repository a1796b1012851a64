/*
 * Builds ShareSDK share parameters from a title, text, link and bitmap and hands them to the
 * platform looked up by name. The method returns nothing, so the outcome is not reported to the
 * caller.
 */
package cn.valvonex.messenger;

import android.content.Context;
import android.graphics.Bitmap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

/**
 * Shares a titled link with a text and a thumbnail to one ShareSDK platform (Wechat.NAME,
 * WechatMoments.NAME or QQ.NAME).
 */
public class ShareSender {
    public void send(String title, String text, String url, Bitmap image, String platform, Context context) {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setText(text);
        params.setUrl(url);
        params.setImageData(image);
        ShareSDK.getPlatform(context, platform).share(params);
    }
}
