/*
 * Builds MainActivity with a user name and subscription already saved, an update manifest on the
 * test server, and one app registered to play video URLs, then selects each of the five
 * options-menu items in turn. select dismisses open dialogs and drains started activities before
 * each item, so every check sees only what that item opened. Dialogs are found by their title and
 * the settings screen by its class name.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** The options menu of the home screen: each item opens its dialog or screen. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void eachItemOpensItsDialogOrScreen() throws Exception {
        Application app = TestHost.loopbackWifi();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "Tom").putString("subscription", "a").commit();
        File root = folder.getRoot();
        // The manifest served at start-up; with verCode 204 the update item is expected to show
        // its update dialog.
        TestHost.serve(root, "app.videonews.example/etc/appver.js", "{\"verCode\":204,\"verName\":\"204\",\"packages\":[{\"packageUrl\":\"https://updates.example/etc/b.apk\",\"packageSize\":1}]}");
        server = TestHost.server(root);
        // One app that can play a video URL, for the cast chooser.
        ResolveInfo player = new ResolveInfo();
        player.nonLocalizedLabel = "AllCast";
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "com.koushikdutta.cast";
        player.activityInfo.name = "com.koushikdutta.cast.Main";
        player.activityInfo.applicationInfo = new ApplicationInfo();
        player.activityInfo.applicationInfo.packageName = "com.koushikdutta.cast";
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://localhost/1.mp4"), "video/*");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, player);

        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the start-up manifest request, then clears the record, so the later check for
        // item 2 only sees the request made from the menu.
        TestHost.waitFor(() -> !server.requestsTo("/etc/appver.js").isEmpty());
        server.requests.clear();
        Menu menu = new RoboMenu(a);
        // The menu is filled through onCreatePanelMenu, as the platform would do, and holds five
        // items with ids 1 to 5.
        assertTrue(a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        assertEquals(5, menu.size());

        select(a, menu, 1);
        assertNotNull(TestHost.dialogTitled("请随意输入一个昵称"));

        select(a, menu, 2);
        assertTrue(TestHost.waitFor(() -> TestHost.dialogTitled("发现程序更新，请升级") != null));
        assertEquals("app.videonews.example", server.requestsTo("/etc/appver.js").get(0).host);

        select(a, menu, 3);
        assertNotNull(TestHost.dialogTitled("备份及策略选项 (需要存储权限)"));

        select(a, menu, 4);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Before item 5 is selected, its title is the enable_projecting string.
        assertEquals(a.getString(R.string.enable_projecting), menu.findItem(5).getTitle().toString());
        select(a, menu, 5);
        assertNotNull(TestHost.dialogTitled("请选择投屏app (如: AllCast)"));
    }

    private static void select(MainActivity a, Menu menu, int id) {
        // Dismisses every shown dialog, then empties the started-activity queue
        // (getNextStartedActivity removes one entry per call, so the empty loop runs until it
        // returns null), selects the item, and idles the main looper so dialogs it posts get
        // shown.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        while (shadowOf(a.getApplication()).getNextStartedActivity() != null) ;
        assertTrue(a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
