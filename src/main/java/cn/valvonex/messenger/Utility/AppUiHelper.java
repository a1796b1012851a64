/*
 * Static helpers for Android screens: status-bar padding, image-loader options, tap detection,
 * screen-size checks, opening URLs and app settings, WebView padding through injected JavaScript,
 * launcher badge counts, and a weekly backup reminder. The backup parts share the stored policy
 * read and written through NasUtility and the "recentbackuptime" timestamp kept by AppUtils.
 * showBackupReminder decides from these whether to back up at once or show
 * showBackupOptionsDialog, and that dialog writes the same policy and timestamp back. The only
 * mutable state is notifyId, used by showNotification.
 */
package cn.valvonex.messenger.Utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import cn.valvonex.common.activity.BrowserActivity;
import cn.valvonex.messenger.R;

import app.util.AppUtils;
import app.util.NetworkConstants;
import me.leolin.shortcutbadger.ShortcutBadger;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public abstract class AppUiHelper {
    // Id of the last posted notification
    static int notifyId = 0;

    /**
     * Adds the status bar height to the top padding of the given views.
     */
    public static void addStatusBarPadding(Activity activity, View root, int[] viewIds) {
        // Before KitKat nothing is changed, so the views keep their padding.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        int statusBarHeight = tintManager.getConfig().getStatusBarHeight();

        for (int vid : viewIds) {
            View view = root.findViewById(vid);
            if (view != null) {
                // The height is added to the existing padding, so calling this twice on the same
                // views adds it twice. Ids not found under root are skipped.
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + statusBarHeight,
                        view.getPaddingRight(), view.getPaddingBottom());
            }
        }
    }

    public static void showBackupReminder(Context context){
        // Policy values: -1 means never set, 2 means stop, 1 means automatic backup, and the
        // dialog stores its choice index 0 to 2 directly as the policy.
        int backupPolicy = NasUtility.getBackupPolicy(context);
        // On first run the policy is set to 0 and the timestamp is stamped, so the first reminder
        // comes a week later rather than at once.
        if (backupPolicy == -1) {
            NasUtility.setBackupPolicy(context, 0);
            AppUtils.saveRecentTime(context, "recentbackuptime");
        } else if (backupPolicy != 2) //Should do backup except Stop policy
        {
            // 7 * 24 = 168 hours, one week since the last stamp.
            if (AppUtils.isOlderThanHours(context, "recentbackuptime", 7 * 24)) {
                if ((backupPolicy == 1) && AppUtils.hasStoragePermission(context)) {
                    NasUtility.backupData(context, true);
                } else {
                    // The cast requires context to be an Activity whenever this branch is reached,
                    // that is, with policy 0, or policy 1 without storage permission.
                    showBackupOptionsDialog("是时候备份视频信息了", (Activity) context, null);
                }
            }
        }
    }

    public static DisplayImageOptions createDisplayOptions(boolean cached, BitmapDisplayer bitmapDisplayer){
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Memory caching is always on and only disk caching follows the flag; the referer headers
        // go to the downloader as its extra, and a failed load shows the launcher icon.
        return builder
                .cacheInMemory(true)
                .cacheOnDisk(cached)
                .extraForDownloader(NetworkConstants.refererHeaders)
                .showImageOnFail(R.drawable.ic_launcher)
                .displayer(bitmapDisplayer)
                .build();
    }

    // The same options, scaled by imageScaleType instead of a displayer (VideoImporterActivity).
    public static DisplayImageOptions createDisplayOptions(boolean cached,
            com.nostra13.universalimageloader.core.assist.ImageScaleType imageScaleType) {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(cached)
                .extraForDownloader(NetworkConstants.refererHeaders)
                .showImageOnFail(R.drawable.ic_launcher)
                .imageScaleType(imageScaleType)
                .build();
    }

    public static void setTapHandlers(final Context context, View mainView,
                                      final Handler singleTapHandler, final Handler doubleTapHandler) {
        mainView.setOnTouchListener(new View.OnTouchListener() {
            // Both handlers receive an empty message with what = 1; a null handler makes the
            // gesture return false.
            final GestureDetector.SimpleOnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {

                public boolean onDoubleTap(MotionEvent e) {

                    if(doubleTapHandler != null){
                        doubleTapHandler.sendEmptyMessage(1);
                        return true;
                    }

                    return false;
                }

                public boolean onSingleTapConfirmed(MotionEvent e) {

                    if(singleTapHandler != null){
                        singleTapHandler.sendEmptyMessage(1);
                        return true;
                    }

                    return false;
                }
            };

            final GestureDetector detector = new GestureDetector(context, listener);

            // Returning true for every event, including the first down event, keeps the rest of
            // the gesture coming to this listener, which the detector needs to see taps and double
            // taps.
            public boolean onTouch(View v, MotionEvent event) {
                // 将该Touch事件交给GestureDetector处理
                detector.onTouchEvent(event);
                return true;
            }
        });
    }

    /**
     * 判断是否是大屏幕分辨率
     */
    public static boolean isLargeScreen(Context context) {
        // Masking screenLayout keeps only the size bits, so other layout flags do not affect the
        // comparison.
        int screenSize = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE
                || screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isSmallScreen(Context context){
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public static void openUrl(Context context, String url, boolean browser){
        // When browser is false the URL is handed to whatever app handles ACTION_VIEW;
        // startActivity throws ActivityNotFoundException if none does.
        if(browser){
            BrowserActivity.open(context, url);
        }else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
    }

    public static void openBrowser(Context context, String url, String title){
        BrowserActivity.start(context, url, null, title, null, null);
    }

    /**
     * 设备上由像素点构成的DPI（Dots Per Inch）的值 => DPI = 像素/屏幕对角线的长度
     *     160DPI  1dp=1px
     */
    public static void applyWebViewPadding(Activity activity, WebView webView) {
        if (activity == null || webView == null)
            return;

        // compute the padding in CSS pixels
        float toCSSpixels = 160f / activity.getResources().getDisplayMetrics().densityDpi; // dpr
        int computeTopPadding = Math.round(8f + webView.getPaddingTop() * toCSSpixels);
        int computeRightPadding = Math.round(webView.getPaddingRight() * toCSSpixels);
        int computeBottomPadding = Math.round(webView.getPaddingBottom() * toCSSpixels);
        int computeLeftPadding = Math.round(webView.getPaddingLeft() * toCSSpixels);
        String cssPadding = String.format("%dpx %dpx %dpx %dpx", computeTopPadding,
                computeRightPadding, computeBottomPadding, computeLeftPadding);

        // The padding is applied by running script in the page, so it affects only the page
        // currently loaded and is lost when another page loads.
        webView.loadUrl(String.format("javascript:(function() { document.body.style.padding = '%s'; })();", cssPadding));
    }

    public static void setWebViewPaddingTop(Activity activity, WebView webView, int topPadding) {
        if (activity == null || webView == null)
            return;

        String cssPadding = String.format("%dpx", topPadding);

        webView.loadUrl(String.format("javascript:(function() { document.body.style.paddingTop = '%s'; })();", cssPadding));
    }

    public static void setWebViewPaddingTopDp(Activity activity, WebView webView, int topPaddingDp) {
        int topPadding;
        // compute the top padding in CSS pixels
        float toCSSpixels = 160f / activity.getResources().getDisplayMetrics().densityDpi;
        // Example: densityDpi 320 and topPaddingDp 40 give round(0.5 * 40) = 20. activity is
        // dereferenced here before the null check in setWebViewPaddingTop runs.
        topPadding = Math.round(toCSSpixels * topPaddingDp);
        setWebViewPaddingTop(activity, webView, topPadding);
    }

    public static void showNotification(Context context, int badgeCount){
        String manufacturer = Build.MANUFACTURER;
        // Every other manufacturer gets the badge count directly; the manufacturer named here gets
        // it attached to a posted notification instead.
        if(!manufacturer.equalsIgnoreCase("Xiaomi"))
            ShortcutBadger.applyCount(context, badgeCount);
        else {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The previous notification is cancelled before the id is advanced, so only one badge
            // notification stays posted; on the first call id 0 is cancelled and id 1 is posted.
            nm.cancel(notifyId);
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentTitle("")
                    .setContentText("")
                    .setSmallIcon(R.drawable.ic_launcher);
            Notification notification = builder.build();
            ShortcutBadger.applyNotification(context, notification, badgeCount);
            notifyId += 1;
            nm.notify(notifyId, notification);
        }
    }

    public static void showBackupOptionsDialog(String reason, final Activity activity, final Handler.Callback callback){
        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        // A null reason falls back to the default title, and a note is added whenever storage
        // permission is missing.
        if(reason == null) reason = "备份及策略选项";
        if(!AppUtils.hasStoragePermission(activity))
            reason = reason + " (需要存储权限)";
        dlg.setTitle(reason);
        dlg.setSingleChoiceItems(new String[]{"每周提醒", "自动备份","不要备份"},
                NasUtility.getBackupPolicy(activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NasUtility.setBackupPolicy(activity, which);
                    }
                });
        dlg.setPositiveButton("立即备份", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NasUtility.backupData(activity, true);
                if(callback != null) callback.handleMessage(null);
            }
        });
        dlg.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Permission is requested with request code 112, which the activity's
                // permission-result handling receives.
                if (NasUtility.getBackupPolicy(activity) != 2) //Should do backup except Stop policy
                {
                    AppUtils.requestStoragePermissionsWith(activity, 112,
                            R.string.write_permission);
                }
                if(callback != null) callback.handleMessage(null);
            }
        });
        dlg.setNegativeButton("清除备份", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NasUtility.clearBackups(activity);
                // Re-stamping the time after clearing postpones the next weekly reminder by a full
                // week.
                AppUtils.saveRecentTime(activity, "recentbackuptime");
                // Each of the three buttons calls the callback with a null message, so the
                // callback must not read the message.
                if(callback != null) callback.handleMessage(null);
            }
        });
        dlg.show();
    }

    public static void openAppSettings(Context activity, String pkgName){
        Intent intent = new Intent();
        //下面这种方法可以跳转到单个应用设置的界面
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The URI takes the form package:<pkgName>, which the details-settings action needs to
        // open that one app's page.
        Uri uri = Uri.fromParts("package", pkgName, null);
        intent.setData(uri);
        activity.startActivity(intent);
    }
}
