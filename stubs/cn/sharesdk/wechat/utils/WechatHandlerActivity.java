// Stand-in for ShareSDK's WechatHandlerActivity, which no public registry serves: the activity
// WeChat starts when it asks this app for content or asks it to show a message. Here the request
// arrives as plain intent extras: "wx_request" is "get" or "show", and the message, if any, is
// given by "wx_title", "wx_description", "wx_thumb_data" and the app-extend object's
// "wx_ext_info", "wx_file_data", "wx_file_path". A get request without these hands in null.
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WechatHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        WXMediaMessage message = null;
        if (intent.hasExtra("wx_title") || intent.hasExtra("wx_ext_info")
                || intent.hasExtra("wx_file_data") || intent.hasExtra("wx_file_path")) {
            WXAppExtendObject appObject = new WXAppExtendObject();
            appObject.extInfo = intent.getStringExtra("wx_ext_info");
            appObject.fileData = intent.getByteArrayExtra("wx_file_data");
            appObject.filePath = intent.getStringExtra("wx_file_path");
            message = new WXMediaMessage();
            message.mediaObject = appObject;
            message.title = intent.getStringExtra("wx_title");
            message.description = intent.getStringExtra("wx_description");
            message.thumbData = intent.getByteArrayExtra("wx_thumb_data");
        }
        // Any wx_request but "show", even none, is handled as a get; a description or thumbnail
        // without one of the four extras checked above still gives a null message.
        if ("show".equals(intent.getStringExtra("wx_request"))) {
            onShowMessageFromWXReq(message);
        } else {
            onGetMessageFromWXReq(message);
        }
    }

    public void onGetMessageFromWXReq(WXMediaMessage message) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage message) {
    }
}
