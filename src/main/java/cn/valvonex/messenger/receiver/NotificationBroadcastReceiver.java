/*
 * Stops the HTTP server service when the broadcast carries the action that the proxy
 * notification's stop button sends; any other action is ignored.
 */
package cn.valvonex.messenger.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.valvonex.messenger.service.HttpServerService;

public class NotificationBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent i) {
        if ("notification_stop_proxy_service".equals(i.getAction())) {
            HttpServerService.stop(context);
        }
    }
}
