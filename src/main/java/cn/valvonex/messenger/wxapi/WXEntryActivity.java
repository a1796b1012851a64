/*
 * Routes requests coming from WeChat through the ShareSDK handler activity to one of two app
 * screens. A get-message request that does not carry a WXAppExtendObject opens the message history
 * screen, while one that does carries its text to ShowFromWXActivity. A show-message request acts
 * only on WXAppExtendObject payloads and does nothing otherwise. Each path finishes this activity
 * once it starts the next screen.
 */
package cn.valvonex.messenger.wxapi;

import android.content.Intent;

import cn.valvonex.messenger.MessageHistoryActivity;
import cn.valvonex.messenger.ShowFromWXActivity;
import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import java.io.UnsupportedEncodingException;

import app.util.AppUtils;

public class WXEntryActivity extends WechatHandlerActivity {
    /**
     * Passes a fixed request marker and the whole incoming extras bundle under one key, then
     * finishes so this entry screen closes behind the history screen.
     */
    private void openMessageHistory() {
        Intent intent = new Intent(this, MessageHistoryActivity.class);
        intent.putExtra("start_request", "get_msg_title");
        intent.putExtra("start_request_intent", getIntent().getExtras());
        startActivity(intent);
        finish();
    }

    private void showSharedMessage(WXMediaMessage message) {
        String text;
        // Both callers check that the media object is a WXAppExtendObject before calling, so this
        // cast holds.
        WXAppExtendObject appObject = (WXAppExtendObject) message.mediaObject;
        String charset = "UTF8";
        try {
            byte[] fileData = appObject.fileData;
            // Text comes from the first non-empty source: raw fileData, then extInfo, then the
            // file at filePath read through readFromFile. If all three are empty the result is
            // null.
            if (fileData == null || fileData.length <= 0) {
                String extInfo = appObject.extInfo;
                if (extInfo == null || extInfo.length() <= 0) {
                    String filePath = appObject.filePath;
                    if (filePath == null || filePath.length() <= 0) {
                        text = null;
                    } else {
                        text = new String(AppUtils.readFromFile(appObject.filePath, 0, -1), charset);
                    }
                } else {
                    text = appObject.extInfo;
                }
            } else {
                text = new String(fileData, charset);
            }
        } catch (UnsupportedEncodingException e) {
            text = null;
        }
        // With no text nothing is started and the activity is left open.
        if (text != null) {
            Intent intent = new Intent(this, ShowFromWXActivity.class);
            String title = message.title;
            // A title containing this fixed string is replaced by the message description.
            if (title != null && title.contains("影视聚")) {
                title = message.description;
            }
            intent.putExtra("showmsg_title", title);
            intent.putExtra("showmsg_message", text);
            intent.putExtra("showmsg_thumb_data", message.thumbData);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onGetMessageFromWXReq(WXMediaMessage message) {
        if (message == null || message.mediaObject == null || !(message.mediaObject instanceof WXAppExtendObject)) {
            openMessageHistory();
        } else {
            showSharedMessage(message);
        }
    }

    @Override
    public void onShowMessageFromWXReq(WXMediaMessage message) {
        if (message != null && message.mediaObject != null && (message.mediaObject instanceof WXAppExtendObject)) {
            showSharedMessage(message);
        }
    }
}
