/*
 * Gathers static helpers around the app's storage. It builds SMB paths and credentials from
 * preferences and caches the credentials, and it records in nasReachable the outcome of the latest
 * NAS access. Cache folders are handled through HybridFile, whose underlying object is a File or
 * an SmbFile. Finished folders are copied to the NAS and marked with a .complete file on both
 * sides, the databases and the preferences file are copied to and restored from the backup
 * folders, DownloadManager rows are read for status, file and type, and share links are built as
 * valvonex URLs.
 */
package cn.valvonex.messenger.Utility;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;

import app.util.AppUtils;
import app.util.HttpUtil;
import cn.valvonex.common.entity.MovieInfo;
import cn.valvonex.common.entity.VideoRecord;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFileOutputStream;

/**
 * NAS (SMB) access, the backup of the two databases and the preferences, and DownloadManager
 * look-ups. openInMarketOrBrowser at the end only forwards to AppUpgrader.
 */
public class NasUtility {

    // preference keys (the pref_smb_* and pref_nas_* keys belong to the settings screen)
    static final String PREF_SMB_SERVER_IP = "pref_smb_server_ip";
    static final String PREF_SMB_LOGIN_ID = "pref_smb_login_id";
    static final String PREF_SMB_PASSWORD = "pref_smb_password";
    static final String PREF_SMB_APP_PATH = "pref_smb_app_path";
    static final String PREF_NAS_DIRECT_DOWNLOAD = "pref_nas_direct_download";
    static final String PREF_BACKUP_POLICY = "backup_policy";

    // a finished folder holding this file is complete on the NAS (checked over HTTP by PlayerLauncher)
    static final String COMPLETE_MARK = ".complete";
    static final String MEDIA_INFO_FILE = "info.json";
    static final String FILE_SIZE_FILE = "size.txt";

    /**
     * Database names looked up with getDatabasePath; each is backed up together with its -wal
     * file.
     */
    static final String[] BACKUP_DATABASES = {"VALVONEX", "BLAPPV"};

    /** TRUE when a backup is waiting to be restored but storage cannot be read yet. */
    public static Boolean restoreFailed = null;

    /**
     * When non-null, these win over the stored preferences in getSmbAuth.
     */
    private static String smbLoginId, smbPassword;
    /**
     * Cached credentials; either setter clears it, so the next getSmbAuth rebuilds it from the new
     * values.
     */
    private static NtlmPasswordAuthentication smbAuth;
    /**
     * volatile because the background threads below write it while other threads read it.
     */
    private static volatile boolean nasReachable = false;

    // ---- SMB login and paths ----

    public static void setSmbLoginId(Context context, String loginId) {
        smbLoginId = loginId;
        smbAuth = null;
    }

    public static void setSmbPassword(Context context, String password) {
        smbPassword = password;
        smbAuth = null;
    }

    /**
     * An empty login id logs in as GUEST.
     */
    public static NtlmPasswordAuthentication getSmbAuth(Context context) {
        if (smbAuth == null) {
            // A null field means nothing was set in memory, so the stored preference is used; an
            // empty id set through the setter does not fall back and logs in as GUEST.
            String id = smbLoginId != null ? smbLoginId : AppUtils.getStringPref(context, PREF_SMB_LOGIN_ID);
            String pw = smbPassword != null ? smbPassword : AppUtils.getStringPref(context, PREF_SMB_PASSWORD);
            if (TextUtils.isEmpty(id)) {
                smbAuth = new NtlmPasswordAuthentication(null, "GUEST", "");
            } else {
                // A null password becomes an empty one.
                smbAuth = new NtlmPasswordAuthentication(null, id, pw == null ? "" : pw);
            }
        }
        return smbAuth;
    }

    public static boolean isNasEnabled(Context context) {
        // Only a non-empty server ip enables the NAS; the login and the path are optional.
        return context != null && !TextUtils.isEmpty(AppUtils.getStringPref(context, PREF_SMB_SERVER_IP));
    }

    /**
     * Whether recordings go straight to the NAS instead of the local card (off unless set).
     */
    public static boolean isNasDirectDownload(Context context) {
        return isNasEnabled(context) && AppUtils.getBooleanPref(context, PREF_NAS_DIRECT_DOWNLOAD, false);
    }

    /**
     * smb://ip/app path/, or null when no NAS ip is set.
     */
    public static SmbFile getNasRootFile(Context context) throws MalformedURLException {
        String ip = AppUtils.getStringPref(context, PREF_SMB_SERVER_IP);
        if (TextUtils.isEmpty(ip)) {
            return null;
        }
        ip = ip.trim();
        if (ip.startsWith("smb://")) {
            ip = ip.substring(6);
        }
        while (ip.endsWith("/")) {
            ip = ip.substring(0, ip.length() - 1);
        }
        String path = AppUtils.getStringPref(context, PREF_SMB_APP_PATH);
        path = path == null ? "" : path.trim();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        // The trailing slash makes jcifs treat the path as a folder, which child SmbFiles built
        // from it rely on.
        if (path.length() > 0 && !path.endsWith("/")) {
            path += "/";
        }
        return new SmbFile("smb://" + ip + "/" + path, getSmbAuth(context));
    }

    private static SmbFile getNasDoneDir(Context context) throws IOException {
        SmbFile root = getNasRootFile(context);
        // The subfolder name comes from VideoCacheManager.getRemoteSubdir; the result is null when
        // no NAS ip is set.
        return root == null ? null : new SmbFile(root, VideoCacheManager.getRemoteSubdir());
    }

    /**
     * Result of the last NAS access.
     */
    public static boolean isNasConnected() {
        return nasReachable;
    }

    public static boolean isNasReachable() {
        return nasReachable;
    }

    /**
     * NAS enabled and its root exists (or could be created). Must run off the main thread.
     */
    public static boolean connectNas(Context context) {
        boolean ok = false;
        try {
            SmbFile root = getNasRootFile(context);
            if (root != null) {
                // A missing root is created first, and success is judged by exists afterwards, not
                // by mkdirs.
                if (!root.exists()) {
                    root.mkdirs();
                }
                ok = root.exists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, including a missing ip, stores false.
        nasReachable = ok;
        return ok;
    }

    /**
     * Names of the finished folders on the NAS, null when it cannot be read.
     */
    public static String[] listNasEntries(Context context) {
        String[] names = null;
        try {
            SmbFile dir = getNasDoneDir(context);
            // With no NAS configured, names stays null and nasReachable is left unchanged.
            if (dir != null) {
                if (dir.exists()) {
                    names = dir.list();
                    for (int i = 0; names != null && i < names.length; i++) {
                        // Folder names can come back with a trailing slash, which is cut, so that
                        // "abc/" becomes "abc".
                        if (names[i].endsWith("/")) {
                            names[i] = names[i].substring(0, names[i].length() - 1);
                        }
                    }
                } else {
                    // A missing folder counts as reachable with no entries, unlike the null
                    // returned after a failed read.
                    names = new String[0];
                }
                nasReachable = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            nasReachable = false;
        }
        return names;
    }

    /**
     * Runs in the background. Replies what=1 on success, otherwise what=0 with the error text in
     * obj. With writeTest a file is created and deleted in the app folder.
     */
    public static void testNasConnection(final Context context, final boolean writeTest, final Handler handler) {
        new Thread(new Runnable() {
            public void run() {
                String error = null;
                try {
                    SmbFile root = getNasRootFile(context);
                    if (root == null) {
                        error = "NAS的IP地址尚未设置";
                    } else {
                        if (!root.exists()) {
                            root.mkdirs();
                        }
                        // list makes the test actually read the folder, so a root that exists but
                        // cannot be listed fails here.
                        root.list();
                        if (writeTest) {
                            // The write test creates a fixed-name file and deletes it right away,
                            // leaving the folder as it was.
                            SmbFile test = new SmbFile(root, ".valvonex_test");
                            if (!test.exists()) {
                                test.createNewFile();
                            }
                            test.delete();
                        }
                    }
                } catch (Exception e) {
                    error = "NAS访问失败：" + e.getMessage();
                }
                // A missing ip also leaves nasReachable false.
                nasReachable = error == null;
                if (handler != null) {
                    // what is 1 with a null obj on success, or 0 with the error text; the message
                    // is handled on the Handler's thread.
                    handler.obtainMessage(error == null ? 1 : 0, error).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Runs in the background, replies like testNasConnection.
     */
    public static void checkNasHttpUrl(final Context context, final Handler handler) {
        // The URL is read on the calling thread before the worker starts; this check never touches
        // nasReachable.
        final String url = AppUtils.getNasVideoUrl(context);
        new Thread(new Runnable() {
            public void run() {
                String error = null;
                if (TextUtils.isEmpty(url)) {
                    error = "NAS视频HTTP地址尚未设置或未启用";
                } else if (!HttpUtil.isAvailable(url)) {
                    error = "无法访问 " + url;
                }
                if (handler != null) {
                    handler.obtainMessage(error == null ? 1 : 0, error).sendToTarget();
                }
            }
        }).start();
    }

    // ---- cache folders (local or SMB) ----

    /**
     * Makes sure the folder exists.
     */
    public static boolean ensureDirectoryAt(String dirPath, Context context) throws MalformedURLException {
        if (dirPath == null) {
            return false;
        }
        return ensureDirectory(new HybridFile(dirPath, context));
    }

    public static boolean ensureDirectory(HybridFile dir) {
        // An existing folder returns true without calling mkdirs.
        return dir.exists() || dir.mkdirs();
    }

    /**
     * Deletes a file or a whole folder.
     */
    public static void deleteRemoteFile(HybridFile file) throws SmbException {
        // Any underlying object that is neither a File nor an SmbFile is left untouched.
        Object o = file.getUnderlyingObject();
        if (o instanceof File) {
            AppUtils.deleteRecursively((File) o);
        } else if (o instanceof SmbFile) {
            ((SmbFile) o).delete();
        }
    }

    public static boolean writeTextFile(HybridFile file, String text) {
        OutputStream out = null;
        try {
            out = file.openOutputStream(false);
            if (out == null) {
                return false;
            }
            // Written as UTF-8; the finally block closes the stream even after a failed write.
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Writes info.json (videoId, sourceId, title, movieGuid) into the cache folder, so the folder
     * can be matched to its video again.
     */
    public static boolean writeMediaInfo(String dirPath, String videoId, String sourceId, String title,
                                         String movieGuid, Context context) {
        try {
            JSONObject jo = new JSONObject();
            // putOpt leaves out a null value, so a missing field is absent from info.json rather
            // than null.
            jo.putOpt("videoId", videoId);
            jo.putOpt("sourceId", sourceId);
            jo.putOpt("title", title);
            jo.putOpt("movieGuid", movieGuid);
            return writeTextFile(new HybridFile(dirPath, MEDIA_INFO_FILE, context), jo.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The total size saved at the first attempt of a download, 0 when none.
     */
    public static long readFileSize(String cacheDir, Context context) {
        InputStream in = null;
        try {
            HybridFile f = new HybridFile(cacheDir, FILE_SIZE_FILE, context);
            if (!f.exists()) {
                return 0;
            }
            in = f.openInputStream();
            // 32 bytes hold any long in decimal (at most 20 characters); text that does not parse,
            // such as "12a", throws and gives 0.
            byte[] b = new byte[32];
            int n = in.read(b);
            return n > 0 ? Long.parseLong(new String(b, 0, n, "UTF-8").trim()) : 0;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            closeQuietly(in);
        }
    }

    public static boolean writeFileSize(String cacheDir, long size, Context context) {
        try {
            // Stores the size as plain decimal text, the form that readFileSize parses.
            return writeTextFile(new HybridFile(cacheDir, FILE_SIZE_FILE, context), String.valueOf(size));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Drops the saved total size (size unknown or download finished). Returns whether one was there.
     */
    public static boolean deleteFileSize(String cacheDir, Context context) {
        try {
            HybridFile f = new HybridFile(cacheDir, FILE_SIZE_FILE, context);
            // A missing file returns false without attempting a delete.
            return f.exists() && f.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // ---- NAS sync ----

    public static void markNasComplete(SmbFile dir) {
        try {
            SmbFile mark = new SmbFile(dir, COMPLETE_MARK);
            // The mark is only created when missing, so an earlier mark and its content are kept.
            if (!mark.exists()) {
                // not empty: PlayerLauncher's check of it over NAS HTTP needs a positive length
                OutputStream out = new SmbFileOutputStream(mark, false);
                out.write('1');
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A local finished folder already copied to the NAS.
     */
    public static boolean isNasMarkedDirectory(File dir) {
        // Only the local mark is checked; the NAS side is not consulted.
        return new File(dir, COMPLETE_MARK).exists();
    }

    /**
     * Copies the files of a local finished folder to NAS root + remotePath, then marks both sides.
     */
    public static boolean exportToNas(Context context, File localDir, String remotePath) {
        try {
            SmbFile root = getNasRootFile(context);
            if (root == null) {
                return false;
            }
            SmbFile dest = new SmbFile(root, remotePath);
            if (!dest.exists()) {
                dest.mkdirs();
            }
            File[] files = localDir.listFiles();
            if (files != null) {
                for (File f : files) {
                    // Subfolders are not copied, and the local mark is left out, so the NAS mark
                    // is written only after every file has arrived.
                    if (f.isDirectory() || COMPLETE_MARK.equals(f.getName())) {
                        continue;
                    }
                    // Each file is streamed in 64 KB blocks; the finally block closes both
                    // streams, and a failed copy aborts the whole export before either mark.
                    InputStream in = new FileInputStream(f);
                    OutputStream out = null;
                    try {
                        out = new SmbFileOutputStream(new SmbFile(dest, f.getName()), false);
                        byte[] buffer = new byte[65536];
                        int n;
                        while ((n = in.read(buffer)) >= 0) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        closeQuietly(in);
                        closeQuietly(out);
                    }
                }
            }
            // Both marks come after the copy loop, so the local mark is created only once every
            // file was copied.
            markNasComplete(dest);
            new File(localDir, COMPLETE_MARK).createNewFile();
            nasReachable = true;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A finished copy of the video on the NAS. Must run off the main thread.
     */
    public static boolean isDownloadComplete(Context context, String videoId, String sourceId) {
        try {
            SmbFile dir = getNasDoneDir(context);
            // The folder is named by VideoCacheManager.buildKey of the ids, and only the mark
            // decides completeness; any error counts as not complete.
            return dir != null && new SmbFile(dir, VideoCacheManager.buildKey(videoId, sourceId) + "/" + COMPLETE_MARK).exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * s.mp4 when the NAS folder has it, otherwise s.m3u8.
     */
    public static String findStreamFile(Context context, String videoId, String sourceId) {
        try {
            SmbFile dir = getNasDoneDir(context);
            // With no NAS or after any failure, "s.m3u8" is returned without checking that it
            // exists.
            if (dir != null && new SmbFile(dir, VideoCacheManager.buildKey(videoId, sourceId) + "/s.mp4").exists()) {
                return "s.mp4";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "s.m3u8";
    }

    // ---- backup: policy 0 weekly reminder, 1 automatic, 2 none, -1 not chosen yet ----

    public static int getBackupPolicy(Context context) {
        // The preference is stored one higher than the policy, so a stored 0 reads as -1 (not
        // chosen yet), and automatic (1) is saved as 2.
        return (int) AppUtils.getLongPref(context, PREF_BACKUP_POLICY) - 1;
    }

    public static void setBackupPolicy(Context context, int policy) {
        AppUtils.setLongPref(context, PREF_BACKUP_POLICY, policy + 1);
    }

    private static File getPrefsFile(Context context) {
        // The default SharedPreferences file: shared_prefs/<package>_preferences.xml in the app's
        // data folder.
        return new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"),
                context.getPackageName() + "_preferences.xml");
    }

    private static File findBackup(String name) {
        // Backup folders are searched in getBackupPaths order, and the first hit wins.
        for (String dir : AppUtils.getBackupPaths()) {
            File f = new File(dir, name);
            if (f.exists()) {
                return f;
            }
        }
        return null;
    }

    /**
     * Copies both databases and the preferences to the backup folder.
     */
    public static boolean backupData(Context context, boolean showResult) {
        String[] dirs = AppUtils.getBackupPaths();
        // Backups are always written to the last backup folder, while findBackup returns the first
        // folder holding the file.
        File dir = new File(dirs[dirs.length - 1]);
        boolean ok = AppUtils.hasStoragePermission(context);
        if (ok) {
            try {
                for (String name : BACKUP_DATABASES) {
                    File db = context.getDatabasePath(name);
                    if (db.exists()) {
                        AppUtils.copyFile(db, new File(dir, name));
                        File wal = new File(db.getPath() + "-wal");
                        File walBackup = new File(dir, name + "-wal");
                        // The -wal file travels with the database because SQLite may still hold
                        // recent writes in it; a stale backup -wal is deleted when none exists
                        // now, so it cannot be applied to the newer copy.
                        if (wal.exists()) {
                            AppUtils.copyFile(wal, walBackup);
                        } else if (walBackup.exists()) {
                            walBackup.delete();
                        }
                    }
                }
                File prefs = getPrefsFile(context);
                if (prefs.exists()) {
                    // Saved under the fixed name preferences.xml, which restoreDatabaseAndPrefs
                    // looks for.
                    AppUtils.copyFile(prefs, new File(dir, "preferences.xml"));
                }
                // Reached only when every copy succeeded.
                AppUtils.saveRecentTime(context, "recentbackuptime");
            } catch (IOException e) {
                e.printStackTrace();
                ok = false;
            }
        }
        if (showResult) {
            AppUtils.showToastAsync(context, ok ? "备份完成：" + dir.getPath() : "备份失败，请检查存储权限", false);
        }
        return ok;
    }

    /**
     * At start-up: a database that is missing locally is copied back from the backup. Without
     * storage permission restoreFailed is set, and the caller asks for it and calls again.
     */
    public static boolean restoreDatabase(Context context, String name) {
        File db = context.getDatabasePath(name);
        // An existing database is never overwritten; a restore only fills in a missing one.
        if (db.exists()) {
            return false;
        }
        File backup = findBackup(name);
        if (backup == null) {
            return false;
        }
        if (!AppUtils.hasStoragePermission(context)) {
            // the user gave the restore up (MainActivity's permission dialog): start empty
            if (AppUtils.getBooleanPref(context, "pref_ignore_restoration", false)) {
                return false;
            }
            // Returning false with restoreFailed TRUE lets a caller tell waiting for permission
            // apart from nothing to restore.
            restoreFailed = Boolean.TRUE;
            return false;
        }
        try {
            // If a copy fails, the partly written database file is deleted, so at the next start
            // it still counts as missing and the restore is tried again.
            AppUtils.copyFile(backup, db);
            File wal = new File(backup.getPath() + "-wal");
            if (wal.exists()) {
                AppUtils.copyFile(wal, new File(db.getPath() + "-wal"));
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            db.delete();
            return false;
        }
    }

    /**
     * Restores the database like restoreDatabase and, on a fresh install, the preferences too.
     */
    public static boolean restoreDatabaseAndPrefs(Context context, String name) {
        // The result is ignored: the preferences are considered even when no database was
        // restored, but not while a restore waits for permission.
        restoreDatabase(context, name);
        if (restoreFailed != null && restoreFailed) {
            return false;
        }
        File prefs = getPrefsFile(context);
        File backup = findBackup("preferences.xml");
        // Preferences are restored only when no preferences file exists yet.
        if (!prefs.exists() && backup != null && AppUtils.hasStoragePermission(context)) {
            try {
                AppUtils.copyFile(backup, prefs);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public static void clearBackups(Context context) {
        // Every backup folder is cleared, not only the one backupData writes to; deleting a
        // missing file just returns false.
        for (String dir : AppUtils.getBackupPaths()) {
            for (String name : BACKUP_DATABASES) {
                new File(dir, name).delete();
                new File(dir, name + "-wal").delete();
            }
            new File(dir, "preferences.xml").delete();
        }
        // Toast.makeText needs a thread with a Looper, so this is meant for the main thread.
        Toast.makeText(context, "备份已清除", Toast.LENGTH_SHORT).show();
    }

    // ---- DownloadManager ----

    /**
     * DownloadManager.STATUS_* of the download, 0 when it is unknown.
     */
    public static int getDownloadStatus(DownloadManager dm, long downloadId) {
        Cursor c = dm.query(new DownloadManager.Query().setFilterById(downloadId));
        if (c == null) {
            return 0;
        }
        try {
            // A missing row gives 0, which no DownloadManager STATUS_ constant uses.
            return c.moveToFirst() ? c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) : 0;
        } finally {
            c.close();
        }
    }

    // The file the download was written to (file://), which installApk hands out through the FileProvider.
    public static Uri getDownloadedUri(DownloadManager dm, long downloadId) {
        Cursor c = dm.query(new DownloadManager.Query().setFilterById(downloadId));
        if (c == null) {
            return null;
        }
        try {
            String local = c.moveToFirst() ? c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)) : null;
            // A missing row, or one without a local URI, gives null.
            return local == null ? null : Uri.parse(local);
        } finally {
            c.close();
        }
    }

    public static String getDownloadMimeType(DownloadManager dm, long downloadId) {
        return dm.getMimeTypeForDownloadedFile(downloadId);
    }

    // ---- sharing ----

    /**
     * valvonex:// link carrying the movie and the chosen videos as json64 (read back by
     * ShowFromWXActivity.handleIntent).
     */
    public static String buildShareLink(MovieInfo movie, VideoRecord[] videos, String title, boolean minimal) {
        JSONObject jo = new JSONObject();
        try {
            JSONArray ms = new JSONArray();
            // Wraps the movie in a one-element "ms" array; if building it fails, the link carries
            // whatever was added so far.
            ms.put(movie.toJson(null, videos, minimal));
            jo.put("ms", ms);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The JSON is Base64url-encoded and then URL-encoded; a null title becomes empty.
        return "valvonex://show?title=" + AppUtils.urlEncode(title == null ? "" : title)
                + "&json64=" + AppUtils.urlEncode(AppUtils.encodeBase64Url(jo.toString()));
    }

    public static void openInMarketOrBrowser(Context context, String packageName, String url) {
        AppUpgrader.openStorePage(context, packageName, url);
    }

    private static void closeQuietly(java.io.Closeable c) {
        // Null is accepted so callers can pass streams that were never opened; close errors are
        // dropped.
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
