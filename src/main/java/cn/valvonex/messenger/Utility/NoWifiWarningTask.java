/*
 * Runnable that playVideoItem posts to its callback handler when AppUtils.isOnlineViaWifi is
 * false. run shows a dialog whose positive button plays through NoWifiConfirmListener and whose
 * negative button only closes it. The neutral button opens a second dialog in which only the
 * positive button acts: it stores AppUtils.setNetworkLikeWifi(activity, true) and starts no
 * playback. The fields are read by NoWifiConfirmListener and by the nested listeners.
 */
package cn.valvonex.messenger.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.Toast;

import app.util.AppUtils;
import cn.valvonex.common.entity.VideoRecord;

/**
 * Warns that no Wi-Fi connection is available before playing online.
 */
class NoWifiWarningTask implements Runnable {
    final Activity activity;
    final VideoRecord videoRecord;
    final boolean preferSoftwareDecoding;
    final Handler callback;

    NoWifiWarningTask(Activity activity, VideoRecord videoRecord, boolean preferSoftwareDecoding, final Handler callback) {
        this.activity = activity;
        this.videoRecord = videoRecord;
        this.preferSoftwareDecoding = preferSoftwareDecoding;
        this.callback = callback;
    }

    public void run() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("\u6ca1\u6709Wi-Fi\u8fde\u63a5");
            builder.setMessage("\u5f53\u524d\u6ca1\u6709Wi-Fi\u8fde\u63a5\uff0c\u64ad\u653e\u89c6\u9891\u53ef\u80fd\u4f1a\u4ea7\u751f\u5927\u989d\u6d41\u91cf\u8d39\u7528\u3002\u786e\u5b9a\u8981\u7ee7\u7eed\u5417\uff1f");
            builder.setPositiveButton("\u786e\u5b9a", new NoWifiConfirmListener(this));
            builder.setNegativeButton("\u7acb\u5373\u505c\u6b62", null);
            // The nested listeners capture this task's activity field, so the second dialog is
            // built on the same activity as the first.
            builder.setNeutralButton("\u4e0d\u786e\u5b9a", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("\u6ca1\u6709Wi-Fi\u8fde\u63a5");
                    builder.setMessage("\u8fd9\u53f0\u8bbe\u5907\u76ee\u524d\u80fd\u591f\u8bbf\u95ee\u4e92\u8054\u7f51\uff0c\u8bf7\u95ee\u662f\u5728\u4f7f\u7528\u624b\u673a\u7f51\u7edc\u5417\uff1f");
                    builder.setPositiveButton("\u6ca1\u6709\u624b\u673a\u7f51\u7edc", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // This only records the flag; nothing is played from here, so playback
                            // needs a new request.
                            AppUtils.setNetworkLikeWifi(activity, true);
                        }
                    });
                    // The two remaining buttons have no listeners and simply dismiss the second
                    // dialog.
                    builder.setNegativeButton("\u4e0d\u786e\u5b9a", null);
                    builder.setNeutralButton("\u662f\u7684", null);
                    builder.show();
                }
            });
            builder.show();
        } catch (Exception ex) {
            // Only the outer dialog is covered by this catch; the nested dialog is shown later
            // from its click callback, outside this try.
            Toast.makeText(activity, "\u5f53\u524d\u6ca1\u6709Wi-Fi\u8fde\u63a5\uff0c\u5982\u679c\u5e0c\u671b\u7ee7\u7eed\u64ad\u653e\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_LONG).show();
        }
    }
}
