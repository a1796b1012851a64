/*
 * Checks a remote service for a newer build of the app, prompts the user, and then either
 * downloads and installs the APK through the system DownloadManager or sends the user to the
 * store. checkForUpgrade first reads the download bookkeeping kept in default SharedPreferences:
 * the download id, the downloading and downloaded version codes, and the enqueue and last-check
 * times. It then fetches JSON through PushManager and passes the text to handleUpgradeInfo, which
 * parses it into AppInfo and decides whether to offer the update. That method either shows its own
 * dialog or hands a Handler to the UpgradeCallback, and both paths lead to startDownload. A
 * finished download is matched against the saved id in handleDownloadComplete, which launches
 * installApk.
 */
package cn.valvonex.messenger.Utility;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.content.FileProvider;

import app.util.AppUtils;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.utils.StorageUtils;
import cn.valvonex.messenger.R;

import java.io.File;

abstract public class AppUpgrader {
    /**
     * Package entry parsed from the service's JSON; Gson fills the private fields by name, so the
     * field names must match the JSON keys.
     */
    public class AppStorePackage {
        private String appPage;
        private String packageMD5;
        private long packageSize;
        private String packageUrl;
        private String storeId;

        public String getAppPage() {
            return this.appPage;
        }

        public String getPackageMD5() {
            return this.packageMD5;
        }

        public long getPackageSize() {
            return this.packageSize;
        }

        public String getPackageUrl() {
            return this.packageUrl;
        }

        public String getStoreId() {
            return this.storeId;
        }

        public void setAppPage(String value) {
            this.appPage = value;
        }

        public void setPackageMD5(String value) {
            this.packageMD5 = value;
        }

        public void setPackageSize(long value) {
            this.packageSize = value;
        }

        public void setPackageUrl(String value) {
            this.packageUrl = value;
        }

        public void setStoreId(String value) {
            this.storeId = value;
        }
    }

    /**
     * Upgrade description parsed from the service's JSON; verCode is compared with the installed
     * version code, and only the first element of packages is read.
     */
    public class AppInfo {
        private int appInfoVer;
        private String changesLog;
        private long datePublished;
        private String description;
        private int leastVerCode;
        private AppStorePackage[] packages;
        private int splashCode;
        private int verCode;
        private String verName;

        public int getAppInfoVer() {
            return this.appInfoVer;
        }

        public String getChangesLog() {
            return this.changesLog;
        }

        public long getDatePublished() {
            return this.datePublished;
        }

        public String getDescription() {
            return this.description;
        }

        public int getLeastVerCode() {
            return this.leastVerCode;
        }

        public AppStorePackage[] getPackages() {
            return this.packages;
        }

        public int getSplashCode() {
            return this.splashCode;
        }

        public int getVerCode() {
            return this.verCode;
        }

        public String getVerName() {
            return this.verName;
        }

        public void setAppInfoVer(int value) {
            this.appInfoVer = value;
        }

        public void setChangesLog(String value) {
            this.changesLog = value;
        }

        public void setDatePublished(long value) {
            this.datePublished = value;
        }

        public void setDescription(String value) {
            this.description = value;
        }

        public void setLeastVerCode(int value) {
            this.leastVerCode = value;
        }

        public void setPackages(AppStorePackage[] value) {
            this.packages = value;
        }

        public void setSplashCode(int value) {
            this.splashCode = value;
        }

        public void setVerCode(int value) {
            this.verCode = value;
        }

        public void setVerName(String value) {
            this.verName = value;
        }
    }

    /**
     * Lets a caller replace the built-in dialog. onInfoLoaded receives the parsed info, or null
     * when the fetch or parse failed. onShowDialog receives a Handler whose message codes 2 and 3
     * start a Wi-Fi-only or an any-network download.
     */
    public interface UpgradeCallback {
        void onDownloadEnqueued(long downloadId);

        void onInfoLoaded(AppInfo info);

        void onShowDialog(AppInfo info, Handler handler);
    }

    /**
     * Treats the app as store-installed when the installer package name starts with either
     * installer prefix. A null packName means this app's own package, and a missing installer name
     * gives false.
     */
    public static boolean isInstalledFromPlayStore(Context context, String packName) {
        PackageManager pm = context.getPackageManager();
        if (packName == null) {
            packName = context.getPackageName();
        }
        String installerPackageName = pm.getInstallerPackageName(packName);
        return installerPackageName != null && (installerPackageName.startsWith("com.android.vending") || installerPackageName.startsWith("com.google.android.feedback"));
    }

    /**
     * Returns whether a network check was started. A check runs when the user asked, when the last
     * download failed or went stale (state 2), or when no download is tracked (state 0) and the
     * last check is older than minCheckHours. Example: with state 1 (still downloading) and
     * fromUser false, nothing is fetched and false is returned. Debug builds never check.
     */
    public static boolean checkForUpgrade(final Context context, final boolean fromUser, final boolean silent, final UpgradeCallback callback, Uri serviceUri, final String appName, float minCheckHours, float staleEnqueueHours, final boolean directDialog) {
        boolean needCheck = false;
        if (AppUtils.isDebug()) {
            return false;
        }
        int downloadState = getDownloadState(context, staleEnqueueHours);
        if (fromUser || downloadState == 2 || (downloadState == 0 && AppUtils.isOlderThanHours(context, "check_version_time", minCheckHours))) {
            needCheck = true;
            PushManager.getInstance().get(serviceUri, null, new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message message) {
                    // A what of 1 is taken as a successful fetch, with the body under
                    // result_content. On any other result, a user-started check without a callback
                    // gets an error toast, while a callback is told with null info.
                    if (message.what == 1) {
                        Bundle bundle = message.getData();
                        AppUpgrader.handleUpgradeInfo(context, bundle.getString("result_content"), appName, fromUser, silent, directDialog, callback);
                        return;
                    } else if (fromUser && callback == null) {
                        Toast.makeText(context, "抱歉，无法获取升级程序信息。", Toast.LENGTH_LONG).show();
                        return;
                    } else if (callback != null) {
                        callback.onInfoLoaded(null);
                        return;
                    } else {
                        return;
                    }
                }
            });
        }
        return needCheck;
    }

    /**
     * Returns a fixed app.apk path in the image loader's cache directory. It returns null when
     * external storage is not mounted, the storage permission is missing or no directory is found;
     * makeDir creates the directory first.
     */
    public static File getApkFile(Context context, boolean makeDir) {
        if ("mounted".equals(Environment.getExternalStorageState()) && AppUtils.hasStoragePermission(context)) {
            File dir = StorageUtils.getCacheDirectory(context);
            if (dir != null) {
                if (makeDir) {
                    AppUtils.ensureDirectory(dir);
                }
                return new File(dir, "app.apk");
            }
        }
        return null;
    }

    /**
     * Version code the user chose to skip, or 0 when none has been stored.
     */
    public static int getSkippedVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("app_ver_to_skip", 0);
    }

    public static void handleUpgradeInfo(final Context context, String jsonString, final String appName, final boolean fromUser, final boolean silent, final boolean directDialog, final UpgradeCallback callback) {
        AppInfo info = null;
        try {
            // Parse errors are swallowed, leaving info null so the code below treats them like a
            // failed fetch.
            info = new GsonBuilder().create().fromJson(jsonString, AppInfo.class);
        } catch (Exception e) {
        }
        if (callback != null) {
            callback.onInfoLoaded(info);
        }
        if (info != null) {
            final int serverVerCode = info.getVerCode();
            // An update is offered only when the server code is higher than the installed one, and
            // an automatic check also passes over the code saved as skipped. Example: with
            // installed 10, server 12 and skipped 12, the update is offered only when fromUser is
            // true.
            if (AppUtils.getVersionCode(context) < serverVerCode && (fromUser || getSkippedVersion(context) != serverVerCode)) {
                final boolean useStore = isInstalledFromPlayStore(context, context.getPackageName());
                final AppStorePackage pack = info.getPackages()[0];
                // The built-in dialog is used when there is no callback or when directDialog
                // forces it; otherwise the callback decides how to present the info.
                if (callback == null || directDialog) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("发现程序更新，请升级");
                    TextView textView = new TextView(context);
                    textView.setPadding(20, 20, 20, 20);
                    String changesLog = info.getChangesLog();
                    String msg = "新版本【" + info.getVerName() + "】(" + serverVerCode + ")。";
                    long size = pack.getPackageSize();
                    if (size > 0) {
                        String sizeText;
                        // Bytes are shown in megabytes with one decimal only above 1 MB. For
                        // example, 5242880 bytes gives "5.0". Exactly 1048576 bytes gives 1.0,
                        // which is not above 1, so it falls to the under-one text.
                        float sizeMB = size / 1024.0F / 1024.0F;
                        if (sizeMB > 1) {
                            sizeText = String.format("%.1f", sizeMB);
                        } else {
                            sizeText = "小于1";
                        }
                        msg = msg + "安装包" + sizeText + "MB。";
                    }
                    if (!TextUtils.isEmpty(changesLog)) {
                        msg = msg + "\n" + changesLog + "\n\n";
                    }
                    // Tells the user whether the update goes through the store or through a
                    // downloaded file.
                    msg = msg + (useStore ? "将前往商店进行升级。" : "将在文件下载完成后安装，或下次启动时安装。");
                    textView.setText(msg);
                    builder.setView(textView);
                    AppUtils.isOnlineViaWifi(context);
                    // Both buttons record the check time, which restarts the minCheckHours
                    // interval in checkForUpgrade; the second button copies the package URL
                    // instead of downloading.
                    builder.setNegativeButton("立即更新", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppUpgrader.startDownload(context, appName, useStore, serverVerCode, pack, callback, false);
                            AppUtils.saveRecentTime(context, "check_version_time");
                        }
                    });
                    builder.setPositiveButton("下载地址", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppUtils.saveRecentTime(context, "check_version_time");
                            AppUtils.copyToClipboard(context, pack.getPackageUrl(), null);
                        }
                    });
                    builder.show();
                    return;
                }
                callback.onShowDialog(info, new Handler(Looper.getMainLooper()) {
                    public void handleMessage(Message message) {
                        super.handleMessage(message);
                        // Code 2 starts a Wi-Fi-only download and code 3 allows any network. Code
                        // 1 only records the check time, and other codes return without recording
                        // it.
                        switch (message.what) {
                            case 1:
                                break;
                            case 2:
                                AppUpgrader.startDownload(context, appName, useStore, serverVerCode, pack, callback, true);
                                break;
                            case 3:
                                AppUpgrader.startDownload(context, appName, useStore, serverVerCode, pack, callback, false);
                                break;
                            default:
                                return;
                        }
                        AppUtils.saveRecentTime(context, "check_version_time");
                    }
                });
                return;
            }
            // Reached when no newer version is offered, so any stored download bookkeeping is
            // dropped and the check time is saved.
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove("apk_download_id").remove("apk_downloading_app_code").remove("apk_downloaded_app_code").commit();
            AppUtils.saveRecentTime(context, "check_version_time");
            if (!silent) {
                Toast.makeText(context, "您的程序已经是最新版本。", Toast.LENGTH_LONG).show();
            }
        } else if (fromUser && callback == null) {
            Toast.makeText(context, "抱歉，无法获取升级程序信息。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the system installer for the APK and returns false only when an argument is null. From
     * Android N, the file path is wrapped in a FileProvider content URI whose authority is the
     * package name plus ".provider", because plain file URIs cannot be passed to other apps there.
     * If launching fails, the stored app_apk_url (or a default address) is opened in a viewer. If
     * that also fails, the address is copied to the clipboard. These fallbacks still return true.
     */
    private static boolean installApk(Context context, Uri contentUri, String mimeType) {
        if (context == null || contentUri == null || mimeType == null) {
            return false;
        }
        Intent intent;
        String url = AppUtils.getStringPref(context, "app_apk_url");
        if (TextUtils.isEmpty(url)) {
            url = "https://updates.example/etc/b.apk";
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Context appContext = context.getApplicationContext();
                contentUri = FileProvider.getUriForFile(context, appContext.getPackageName() + ".provider", new File(contentUri.getPath()));
            }
            intent = new Intent("android.intent.action.VIEW");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, mimeType);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Toast.makeText(context, R.string.install_failed_try_another, Toast.LENGTH_LONG).show();
            try {
                intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
                return true;
            } catch (Exception e2) {
                Toast.makeText(context, R.string.install_failed_copy_url, Toast.LENGTH_LONG).show();
                AppUtils.copyToClipboard(context, url, null);
                return true;
            }
        }
    }

    /**
     * Acts only when downloadId equals the saved apk_download_id, so other downloads return false.
     * An appVer of 0 falls back to the saved downloading code. That code is then recorded as
     * downloaded, and installation starts only if it is newer than the installed version.
     */
    public static boolean handleDownloadComplete(Context context, DownloadManager downloadManager, long downloadId, int appVer) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (appVer == 0) {
            appVer = prefs.getInt("apk_downloading_app_code", 0);
        }
        if (downloadId == prefs.getLong("apk_download_id", 0)) {
            prefs.edit().putInt("apk_downloaded_app_code", appVer).remove("apk_downloading_app_code").commit();
            if (AppUtils.getVersionCode(context) < appVer) {
                return installApk(context, NasUtility.getDownloadedUri(downloadManager, downloadId), NasUtility.getDownloadMimeType(downloadManager, downloadId));
            }
        }
        return false;
    }

    /**
     * Opens the store's details page for the package, or backupURL when no app can handle the
     * market scheme.
     */
    public static void openStorePage(Context context, String myPackageName, String backupURL) {
        Intent goToMarket = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + myPackageName));
        goToMarket.addCategory("android.intent.category.DEFAULT");
        if (goToMarket.resolveActivity(context.getPackageManager()) == null) {
            goToMarket.setData(Uri.parse(backupURL));
        }
        context.startActivity(goToMarket);
    }

    /**
     * Encodes the tracked download as a number. It returns 0 when no download or version code is
     * stored, and 1 when storage is unusable (after a toast) or the download is still pending. It
     * returns 2 when the download failed or was enqueued longer ago than staleEnqueueHours, and 3
     * when it succeeded. On success, an existing file goes to handleDownloadComplete, and the
     * DownloadManager entry is removed if that does not install it; the bookkeeping is cleared
     * either way.
     */
    private static int getDownloadState(Context context, float staleEnqueueHours) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long downloadId = prefs.getLong("apk_download_id", 0);
        if (downloadId == 0) {
            return 0;
        }
        // The downloading code takes precedence over the downloaded code, and whichever is used
        // must be positive for the download to count.
        int appVer = prefs.getInt("apk_downloading_app_code", prefs.getInt("apk_downloaded_app_code", 0));
        if (appVer <= 0) {
            return 0;
        }
        File apkFile = getApkFile(context, false);
        if (apkFile == null) {
            showStorageError(context);
            return 1;
        }
        DownloadManager downloadManager = (DownloadManager) context.getSystemService("download");
        int stat = NasUtility.getDownloadStatus(downloadManager, downloadId);
        if (stat == DownloadManager.STATUS_SUCCESSFUL) {
            boolean needRemove = apkFile.exists();
            if (needRemove && !handleDownloadComplete(context, downloadManager, downloadId, appVer)) {
                downloadManager.remove(downloadId);
            }
            prefs.edit().remove("apk_download_id").remove("apk_downloading_app_code").remove("apk_downloaded_app_code").commit();
            return 3;
        } else if (stat == DownloadManager.STATUS_FAILED || AppUtils.isOlderThanHours(context, "enqueue_download_time", staleEnqueueHours)) {
            return 2;
        } else {
            return 1;
        }
    }

    private static void showStorageError(Context context) {
        Toast.makeText(context, "存储卡无法使用，请检查后重试。", Toast.LENGTH_LONG).show();
    }

    /**
     * With useAppStore, the store page opens with the package URL as backup and nothing is
     * downloaded. Otherwise, an existing app.apk whose saved downloaded code equals serverVerCode
     * is installed at once, and a file for any other version is deleted first.
     */
    public static void startDownload(Context ctx, final String appName, boolean useAppStore, final int serverVerCode, AppStorePackage pack, final UpgradeCallback callback, boolean wifiOnly) {
        if (useAppStore) {
            openStorePage(ctx, ctx.getPackageName(), pack.getPackageUrl());
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final File apkFile = getApkFile(ctx, true);
        Uri localUri = apkFile != null ? Uri.fromFile(apkFile) : null;
        if (apkFile != null && apkFile.exists()) {
            if (serverVerCode == prefs.getInt("apk_downloaded_app_code", 0)) {
                installApk(ctx, localUri, AppUtils.mimeTypeFromName(apkFile.getAbsolutePath()));
                return;
            } else {
                apkFile.delete();
            }
        }
        String packageUrl = pack.getPackageUrl();
        // The package URL is saved so installApk can offer it if the install intent fails.
        AppUtils.setStringPref(ctx, "app_apk_url", packageUrl);
        Uri uri = Uri.parse(packageUrl);
        if (localUri != null) {
            DownloadManager downloadManager = (DownloadManager) ctx.getSystemService("download");
            // Only one download is tracked, so an earlier entry is removed before the new one
            // replaces its id.
            if (prefs.getLong("apk_download_id", 0) > 0) {
                downloadManager.remove(prefs.getLong("apk_download_id", 0));
            }
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setDestinationUri(localUri);
            request.setMimeType(AppUtils.mimeTypeFromName(localUri.toString()));
            request.setShowRunningNotification(true);
            request.setTitle(appName + " (" + serverVerCode + ")");
            request.setVisibleInDownloadsUi(true);
            int networkTypes;
            if (wifiOnly) {
                networkTypes = DownloadManager.Request.NETWORK_WIFI;
            } else {
                networkTypes = DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI;
            }
            request.setAllowedNetworkTypes(networkTypes);
            final long newDownloadId = downloadManager.enqueue(request);
            AppUtils.setLongPref(ctx, "enqueue_download_time", System.currentTimeMillis());
            // The new id and target version are stored and the downloaded code is cleared, so
            // getDownloadState and handleDownloadComplete follow this download.
            prefs.edit().putLong("apk_download_id", newDownloadId).putInt("apk_downloading_app_code", serverVerCode).remove("apk_downloaded_app_code").commit();
            if (callback != null) {
                callback.onDownloadEnqueued(newDownloadId);
            }
            return;
        } else if (localUri == null) {
            showStorageError(ctx);
            return;
        } else {
            ctx.startActivity(new Intent("android.intent.action.VIEW", uri));
            return;
        }
    }
}
