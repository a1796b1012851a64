/*
 * Drives backup and restore through the app. Data is written into the video and message databases
 * and backed up to a folder on external storage. The databases are then deleted and their
 * providers created anew, and the test checks what the restore did. NasUtility.restoreFailed is
 * the flag the restore leaves when storage permission is missing; it is static, so it is cleared
 * before and after every test. Backup policies 0, 1 and 2 decide what a start does once
 * recentbackuptime is eight days back.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AppUtils;
import cn.valvonex.common.entity.VideoRecord;
import cn.valvonex.messenger.Utility.NasUtility;
import cn.valvonex.messenger.Utility.VideoCacheDao;

/** J23: backup from menu item 3, the backup policy, and the restore of the databases at the next start. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.loopbackWifi();
        NasUtility.restoreFailed = null;
        AppUtils.setStringPref(app, "username", "tester");
    }

    @After
    public void tearDown() {
        NasUtility.restoreFailed = null; // a static of the app's process, which lives on between tests here
    }

    private void grantStorage() {
        // Writing the backup needs both storage permissions. Tests of the missing-permission path
        // deny them again after backing up.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void addVideo(String videoId) {
        VideoRecord rec = new VideoRecord();
        rec.movieGuid = "blv-backup";
        rec.sourceId = "url";
        rec.videoId = videoId;
        rec.title = "Ep " + videoId;
        VideoCacheDao.insertVideos(app, rec.movieGuid, new VideoRecord[] { rec }, false);
        // The cursor is closed unread; only the query's effect on the message-history provider
        // matters before a backup is taken.
        app.getContentResolver().query(MessageHistoryProvider.CONTENT_URI, null, null, null, null).close();
    }

    private int videoRows() {
        Cursor c = app.getContentResolver().query(VideoDataProvider.VIDEO_URI, null, null, null, null);
        // -1 marks a null cursor, so a failed query cannot pass for an empty table.
        int n = c == null ? -1 : c.getCount();
        if (c != null) c.close();
        return n;
    }

    private static File backup(String name) {
        // Backups live in backup/cn.valvonex under the primary external storage. The files checked
        // are BLAPPV, VALVONEX and preferences.xml.
        return new File(Environment.getExternalStorageDirectory(), "backup/cn.valvonex/" + name);
    }

    /** The app's data is gone, as after a reinstall; the providers start again. */
    private void freshInstall() {
        app.deleteDatabase("BLAPPV");
        app.deleteDatabase("VALVONEX");
        // The tests expect creating the providers again to trigger the restore. Afterwards either
        // the rows are back, or restoreFailed is set when permission is missing.
        Robolectric.buildContentProvider(VideoDataProvider.class).create();
        Robolectric.buildContentProvider(MessageHistoryProvider.class).create();
    }

    private MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the click posted before the test looks at its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog backupDialog() throws InterruptedException {
        // The dialog may appear only after the menu click returns, so the test waits until a
        // dialog with this title exists.
        TestHost.waitFor(() -> TestHost.dialogTitled("备份及策略选项") != null);
        return (AlertDialog) TestHost.dialogTitled("备份及策略选项");
    }

    @Test
    public void backupFromTheMenuIsRestoredAfterReinstall() throws Exception {
        grantStorage();
        addVideo("v1");
        addVideo("v2");
        MainActivity main = startMain();
        // Menu item 3 opens the backup dialog, and its positive button backs up at once.
        shadowOf(main).clickMenuItem(3);
        press(backupDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(backup("BLAPPV").isFile() && backup("VALVONEX").isFile() && backup("preferences.xml").isFile());

        freshInstall();
        assertEquals(2, videoRows());
        assertNull(NasUtility.restoreFailed);
    }

    @Test
    public void restoreWithoutPermissionAsksForItAtStart() throws Exception {
        grantStorage();
        addVideo("v1");
        // Backs up directly, without the dialog, before permission is taken away.
        NasUtility.backupData(app, false);
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        freshInstall();
        // Without permission the restore leaves TRUE in restoreFailed. The next MainActivity start
        // answers that with a permission dialog.
        assertEquals(Boolean.TRUE, NasUtility.restoreFailed);
        startMain();
        assertNotNull(TestHost.dialogTitled("需要存储权限以恢复数据"));
    }

    @Test
    public void givenUpRestoreIsNotOfferedAgain() throws Exception {
        grantStorage();
        NasUtility.backupData(app, false);
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Marks the restore as given up. After that, restoreFailed stays null and MainActivity
        // asks nothing, even without permission.
        AppUtils.setIgnoreRestoration(app);

        freshInstall();
        assertNull(NasUtility.restoreFailed);
        startMain();
        assertNull(TestHost.dialogTitled("需要存储权限以恢复数据"));
    }

    @Test
    public void policyChosenInTheDialogDecidesTheWeeklyReminder() throws Exception {
        grantStorage();
        addVideo("v1");
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(3);
        AlertDialog dialog = backupDialog();
        // The neutral button saves the chosen list item as the policy, here item 1, policy 1.
        shadowOf(dialog.getListView()).performItemClick(1); // 自动备份
        press(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(1, NasUtility.getBackupPolicy(app));

        // a week later the next start backs up by itself
        AppUtils.setLongPref(app, "recentbackuptime", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        startMain();
        assertTrue(backup("BLAPPV").isFile());
        assertFalse(AppUtils.isOlderThanHours(app, "recentbackuptime", 1));

        // with the weekly reminder it asks instead, and "清除备份" removes the backups
        NasUtility.setBackupPolicy(app, 0);
        AppUtils.setLongPref(app, "recentbackuptime", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        startMain();
        AlertDialog reminder = (AlertDialog) TestHost.dialogTitled("是时候备份视频信息了");
        assertNotNull(reminder);
        // The reminder's negative button deletes the existing backups instead of taking one.
        press(reminder, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(backup("BLAPPV").exists());

        // "不要备份" never reminds
        NasUtility.setBackupPolicy(app, 2);
        AppUtils.setLongPref(app, "recentbackuptime", System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        // The earlier reminder is still showing. Without dismissing it, dialogTitled would find
        // it, and the check below could not tell a new reminder from the old one.
        reminder.dismiss();
        startMain();
        assertNull(TestHost.dialogTitled("是时候备份视频信息了"));
    }

    @Test
    public void interruptedPermissionRequestOfTheBackupDialogIsIgnored() throws Exception {
        AppUtils.setVideoCachePath(app, app.getExternalFilesDir(null).getPath());
        ShowFromWXActivity page = (ShowFromWXActivity) MessageLinkTest.open(MessageLinkTest.link("title=Hello&json="
                + android.net.Uri.encode(MessageLinkTest.MESSAGE)));
        // Without storage permission the backup dialog's title says permission is needed. Its
        // neutral button starts the permission request.
        page.onClickBackUp(null);
        press((AlertDialog) TestHost.dialogTitled("备份及策略选项 (需要存储权限)"), DialogInterface.BUTTON_NEUTRAL);
        // Rotated while the system asked: the answer comes with empty arrays.
        page.onRequestPermissionsResult(112, new String[0], new int[0]);
        // Request code 112 comes back with empty arrays. No explanation dialog appears, so that
        // answer was ignored rather than taken as a refusal.
        assertNull(TestHost.dialogTitled("授权说明"));
    }
}
