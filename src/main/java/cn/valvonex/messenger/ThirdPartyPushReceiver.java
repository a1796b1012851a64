/*
 * Accepts broadcasts delivered to this receiver and ignores them, since onReceive is empty.
 */
package cn.valvonex.messenger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ThirdPartyPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
