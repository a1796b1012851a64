/*
 * Runnable that playVideoItem posts to its callback handler when Wi-Fi is up, mobile data is also
 * enabled and no choice is stored. run shows a three-button dialog: the positive button goes to
 * MobileDataContinueListener, the neutral one goes to WifiOnlyNeutralListener, and the negative
 * one only closes the dialog. Both listeners read the four fields kept here to call
 * PlayerLauncher.fetchAndPlayStream for the same record.
 */
package cn.valvonex.messenger.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.widget.Toast;

import cn.valvonex.common.entity.VideoRecord;

/**
 * Asks whether playback may use the mobile data connection.
 */
class MobileDataWarningTask implements Runnable {
    final Activity activity;
    final VideoRecord videoRecord;
    final boolean preferSoftwareDecoding;
    final Handler callback;

    MobileDataWarningTask(Activity activity, VideoRecord videoRecord, boolean preferSoftwareDecoding, final Handler callback) {
        this.activity = activity;
        this.videoRecord = videoRecord;
        this.preferSoftwareDecoding = preferSoftwareDecoding;
        this.callback = callback;
    }

    /**
     * Builds and shows a dialog, so it needs a thread that can show UI; posting through the
     * callback handler runs it on that handler's thread.
     */
    public void run() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("\u5b58\u5728\u624b\u673a\u7f51\u7edc\u6570\u636e\u8fde\u63a5");
            builder.setMessage("\u5f53\u5176\u4ed6\u8fde\u63a5\u4e0d\u7545\u65f6\uff0c\u64ad\u653e\u89c6\u9891\u5c06\u6709\u53ef\u80fd\u88ab\u5207\u6362\u5230\u624b\u673a\u7f51\u7edc\u6570\u636e\u8fde\u63a5\uff0c\u4ece\u800c\u4ea7\u751f\u6d41\u91cf\u8d39\u7528\u3002\u662f\u4e0d\u662f\u7ee7\u7eed\uff1f");
            builder.setPositiveButton("\u6ca1\u5173\u7cfb", new MobileDataContinueListener(this));
            // This button has no listener, so it only dismisses and nothing plays; playVideoItem
            // has already sent message 11 before posting this task.
            builder.setNegativeButton("\u7acb\u5373\u505c\u6b62", null);
            builder.setNeutralButton("\u53ea\u4f7f\u7528Wi-Fi\u7f51\u7edc", new WifiOnlyNeutralListener(this));
            builder.show();
        } catch (Exception ex) {
            Toast.makeText(activity, "\u5f53\u524d\u6ca1\u6709Wi-Fi\u8fde\u63a5\uff0c\u5982\u679c\u5e0c\u671b\u7ee7\u7eed\u64ad\u653e\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_LONG).show();
        }
    }
}
