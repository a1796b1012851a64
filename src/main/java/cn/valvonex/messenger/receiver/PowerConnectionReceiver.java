/*
 * Reports an action string, along with the stored quit time and the user id, to a remote endpoint.
 * The reply is turned into a badge count that is stored in preferences and shown as a
 * notification. onReceive starts the chain and reportAction sends a hashed request. The
 * asynchronous reply comes back through a Handler to handleNewsReply and then updateBadgeCount.
 */
package cn.valvonex.messenger.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cn.valvonex.messenger.Utility.AppUiHelper;
import cn.valvonex.messenger.Utility.PushManager;
import cn.valvonex.messenger.Utility.PushSettings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

import app.util.AppUtils;

public class PowerConnectionReceiver extends BroadcastReceiver {

    static void handleNewsReply(final Context ctx, String content) {
        updateBadgeCount(ctx, content);
    }

    public static void reportAction(final Context ctx, String action) {
        // A quit time of 0 sends nothing, so no request is made until a non-zero quit time has
        // been stored.
        long quitTime = AppUtils.getLongPref(ctx, "last_date_quit_app");
        if (quitTime == 0) {
            return;
        }

        Map<String, String> params = new HashMap<String, String>();
        // The stored time is in milliseconds and is sent in whole seconds; for example, 5500
        // becomes "5".
        params.put("newstime", String.valueOf(quitTime / 1000));
        params.put("action", action);
        params.put("user", PushSettings.getUserId(ctx));
        String queryString = AppUtils.toQueryString(params);
        // The hash is computed over the query string before the hash parameter itself is appended
        // to it.
        String sha = AppUtils.sha1WithSalt(queryString);
        queryString = queryString + "&hash=" + sha;
        // new Handler(Callback) binds to the calling thread's Looper, so the reply is handled on
        // that thread, and a caller on a thread without a Looper gets an exception.
        PushManager.getInstance().requestAsync(
                Uri.parse("https://messenger-api.example/douban.com/news/getnews.php"), null, queryString, 30 * 1000,
                new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // Only a message whose what is 1 is read; its result_content may be null
                        // or empty, and updateBadgeCount ignores both.
                        if (msg.what == 1) {
                            Bundle b = msg.getData();
                            String content = b.getString("result_content");
                            handleNewsReply(ctx, content);
                        }
                        return true;
                    }
                }));

    }

    private static void updateBadgeCount(Context ctx, String counts) {
        if (TextUtils.isEmpty(counts)) {
            return;
        }
        try {
            JSONArray jsArray = new JSONArray(counts);
            // The reply must be a JSON array whose second element is an array, and that array's
            // length is the badge count. For example, [a, [x, y, z]] stores "3", while an empty
            // inner array stores null. Shorter arrays change nothing, and a parse error is printed
            // and leaves the old value.
            if (jsArray.length() >= 2) {
                JSONArray member_list = jsArray.getJSONArray(1);
                int count = member_list.length();
                String number = count == 0 ? null : String.valueOf(count);
                AppUtils.setStringPref(ctx, "badger_number", number);
                AppUiHelper.showNotification(ctx, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            // Every action except battery low is reported as is, including a null action.
            if (!Intent.ACTION_BATTERY_LOW.equals(action)) {
                reportAction(context, action);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
