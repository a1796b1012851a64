/*
 * Base activity that, outside debug builds, checks for an app upgrade in onCreate and listens for
 * the finished download of the upgrade package. AppUpgrader reports back through upgradeListener,
 * and its onDownloadEnqueued hook calls ensureDownloadReceiver to register for download-complete
 * broadcasts. A nonzero stored "apk_download_id" also registers the receiver at startup. The
 * downloadReceiver field is the shared state: the receiver unregisters itself once the download
 * succeeds or fails, and onDestroy unregisters it otherwise.
 */
package cn.valvonex.messenger;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import cn.valvonex.messenger.Utility.AppUpgrader;
import cn.valvonex.messenger.Utility.NasUtility;

import app.util.AppUtils;

/**
 * Activity to support app upgrade.
 */
public abstract class AppUpdateActivity extends ProjectionBaseActivity {
    /**
     * Assigned just before registerReceiver and cleared right after unregisterReceiver, so null
     * means no receiver from this class is registered.
     */
    protected BroadcastReceiver downloadReceiver = null;

    /**
     * This method tries to register a receiver for download complete callback.
     *
     * @return BroadcastReceiver instance.
     */
    private BroadcastReceiver ensureDownloadReceiver() {
        // Creates and registers at most once while a receiver is held; in debug builds nothing is
        // registered and null is returned.
        if (null == downloadReceiver && !AppUtils.isDebug()) {
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    Bundle extras = intent.getExtras();
                    // Bundle.getLong yields 0 when the extra is absent, so a broadcast without an
                    // id queries download 0.
                    long downloadId = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID);

                    // The result is compared against the DownloadManager STATUS_ constants below.
                    int status = NasUtility.getDownloadStatus(dm, downloadId);

                    switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL: {
                            // The finished package is handed to AppUpgrader together with the same
                            // DownloadManager and id.
                            AppUpgrader.handleDownloadComplete(AppUpdateActivity.this, dm, downloadId, 0);
                            break;
                        }

                        case DownloadManager.STATUS_FAILED: {
                            Toast.makeText(AppUpdateActivity.this, "程序安装包下载失败。请确保网络和存储卡可用。", Toast.LENGTH_LONG).show();
                            break;
                        }

                        // other states: keep the receiver registered.
                        case DownloadManager.STATUS_PAUSED:
                        case DownloadManager.STATUS_PENDING:
                        case DownloadManager.STATUS_RUNNING:
                        // Any status not listed above also lands here.
                        default: {
                            // Returning instead of breaking skips the unregister call, so the
                            // receiver stays registered for a later broadcast.
                            return;
                        }
                    }
                    // Reached only after success or failure; clearing the field lets a later
                    // enqueued download register a fresh receiver.
                    unregisterDownloadReceiver();
                }
            };
            // The download provider sends this from another uid, so from API 33 it is exported.
            if (android.os.Build.VERSION.SDK_INT >= 33)
                registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), Context.RECEIVER_EXPORTED);
            else
                registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        // Null in debug builds, otherwise the registered receiver.
        return downloadReceiver;
    }

    protected AppUpgrader.UpgradeCallback upgradeListener =
            new AppUpgrader.UpgradeCallback() {
                @Override
                public void onInfoLoaded(AppUpgrader.AppInfo info) {
                    // A null info is the only case reported to the user; a non-null info gets no
                    // action here.
                    if (null == info) {
                        Toast.makeText(AppUpdateActivity.this, "抱歉，无法获取升级程序信息。", Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onShowDialog(AppUpgrader.AppInfo info, Handler callback) {
                }

                @Override
                public void onDownloadEnqueued(long id) {
                    // Each enqueued download calls this, but the null check in
                    // ensureDownloadReceiver keeps it to one registration.
                    ensureDownloadReceiver();
                }
            };

    /**
     * Unregister the download receiver if it is registered
     */
    protected void unregisterDownloadReceiver() {
        // unregisterReceiver throws for a receiver that is not registered, so the null check plus
        // clearing the field lets both the receiver and onDestroy call this safely in any order.
        if (null != downloadReceiver) {
            unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if(!AppUtils.isDebug()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // A nonzero value under "apk_download_id" registers the receiver right away, without
            // waiting for onDownloadEnqueued.
            if(0 != prefs.getLong("apk_download_id", 0)){
                ensureDownloadReceiver();
            }
            // if there is an app update, ask user what to do.
            AppUpgrader.checkForUpgrade(this, false, true, upgradeListener,
                    Uri.parse("https://updates.example/etc/appver.js"),
                    getString(R.string.app_name),
                    4, (float) 1/12, true);
        }
    }

    @Override
    protected void onDestroy(){
        // Unregisters before the activity goes away so the receiver registered on this context is
        // not leaked.
        unregisterDownloadReceiver();
        super.onDestroy();
    }
}
