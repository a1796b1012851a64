/*
 * Tests the update check. Each test serves an appver.js carrying a version code and one package
 * URL, starts MainActivity on loopback Wi-Fi and waits until the server has seen the request. The
 * tests treat 203 as the installed code: the app offers 204 in a titled dialog and stays quiet for
 * 203. The install test presses the dialog's button and plays the download manager by hand,
 * writing the file, setting the status and sending the completion broadcast. It then checks the
 * install intent the app starts. A menu test triggers the same check from options item 2 and
 * expects a toast instead of a dialog.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** J24: at start (and from menu item 2) the app asks the update server for appver.js, offers a newer version and installs it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    /**
     * A fresh folder per test serves as the server's file root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set once a test starts the server; the null check in stop() keeps a test that failed earlier
     * from hiding its failure behind a NullPointerException.
     */
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * verName is set to the same number as verCode. The single package is 3145728 bytes, which is
     * 3 MiB.
     */
    private void startWithServerVersion(int verCode) throws Exception {
        TestHost.loopbackWifi();
        File root = folder.getRoot();
        TestHost.serve(root, "updates.example/etc/appver.js", "{\"verCode\":" + verCode + ",\"verName\":\"" + verCode
                + "\",\"changesLog\":\"fixes\",\"packages\":[{\"packageUrl\":\"https://updates.example/etc/b.apk\",\"packageSize\":3145728}]}");
        server = TestHost.server(root);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The request must arrive, or the test fails here rather than on a missing dialog.
        assertTrue(TestHost.waitFor(() -> !server.requestsTo("/etc/appver.js").isEmpty()));
        // The result is ignored: in the same-version case no dialog comes, and this simply runs
        // out after up to 10 s.
        TestHost.waitFor(() -> TestHost.dialogTitled("发现程序更新，请升级") != null);
    }

    @Test
    public void newerVersionIsOffered() throws Exception {
        startWithServerVersion(204);
        assertNotNull(TestHost.dialogTitled("发现程序更新，请升级"));
        // The server records the host each request named, so this shows the app addressed
        // updates.example even though the server answers on loopback.
        assertEquals("updates.example", server.requestsTo("/etc/appver.js").get(0).host);
    }

    @Test
    public void sameVersionOffersNothing() throws Exception {
        startWithServerVersion(203);
        assertNull(TestHost.dialogTitled("发现程序更新，请升级"));
    }

    /** A device's DownloadManager also reports the media type of a finished download; Robolectric's lacks that column. */
    @Implements(DownloadManager.class)
    public static class DeviceDownloadManager extends ShadowDownloadManager {
        /**
         * Returns the MIME type that the app set on its own request. The completion path can then
         * read the type as it would on a device.
         */
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) {
            return shadowOf(getRequest(id)).getMimeType().toString();
        }
    }

    @Test
    @Config(shadows = DeviceDownloadManager.class)
    public void updateNowDownloadsTheApkAndInstallsItThroughTheFileProvider() throws Exception {
        // The newer version 204 makes the dialog appear, so the button below exists.
        startWithServerVersion(204);
        Application app = RuntimeEnvironment.getApplication();
        // Storage is mounted and permissions are granted before the click, so both hold when the
        // click handler runs.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((AlertDialog) TestHost.dialogTitled("发现程序更新，请升级")).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs what the click posted to the main looper, including the enqueueing of the download.
        ShadowLooper.idleMainLooper();

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The app records its download id under "apk_download_id". The request for that id must
        // target the package URL from appver.js.
        long id = PreferenceManager.getDefaultSharedPreferences(app).getLong("apk_download_id", 0);
        DownloadManager.Request request = shadowOf(dm).getRequest(id);
        assertEquals("https://updates.example/etc/b.apk", shadowOf(request).getUri().toString());
        // The download manager fetches the file from the update server and reports it done.
        Files.write(new File(shadowOf(request).getDestination().getPath()).toPath(), new byte[]{'P', 'K'});
        // The status must read successful before the broadcast, since the completion handler looks
        // it up by the id in the extra.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();

        // The expected result is a VIEW intent with the package-archive type. Its content URI
        // comes from the app's provider authority and ends in /app.apk, and it carries a read
        // grant so the installer can open it.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString(), install.getDataString().startsWith("content://cn.valvonex.messenger.provider/"));
        assertTrue(install.getDataString(), install.getDataString().endsWith("/app.apk"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /**
     * A same-version check started from the menu reports through a toast rather than a dialog.
     */
    @Test
    public void menuCheckOfTheSameVersionSaysSo() throws Exception {
        TestHost.loopbackWifi();
        File root = folder.getRoot();
        // Only app.videonews.example serves an appver.js here, so the toast shows that the menu
        // check read this file. The start-up check gets nothing from updates.example.
        TestHost.serve(root, "app.videonews.example/etc/appver.js", "{\"verCode\":203,\"verName\":\"203\",\"packages\":[{\"packageUrl\":\"https://updates.example/etc/b.apk\"}]}");
        server = TestHost.server(root);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // RoboMenu is filled through onCreatePanelMenu, just as the options panel would fill it.
        // Item id 2 is the update check, and selecting it returns true when handled.
        Menu menu = new RoboMenu(a);
        a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertTrue(a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(2)));
        // The toast is posted after the background request, so it is polled for.
        assertTrue(TestHost.waitFor(() -> "您的程序已经是最新版本。".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(TestHost.dialogTitled("发现程序更新，请升级"));
    }
}
