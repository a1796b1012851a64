/*
 * Opens help from the main screen and checks that the in-app browser receives the help address. It
 * then drives the browser's options menu item by item against the loaded page. A second test swaps
 * in a WebView shadow whose original URL differs from its current one, as after a redirect. It
 * checks that each homepage button saves the address its label names. The local server started by
 * each test is stopped afterwards.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.util.AppUtils;
import cn.valvonex.common.activity.BrowserActivity;
import standin.StandInServer;

/** J26: the help page opens in the in-app browser, whose menu sets the homepage, copies the URL, clears cookies, hands the page to another browser. */
@RunWith(RobolectricTestRunner.class)
public class HelpBrowserTest {

    static final String HELP = "https://app.videonews.example/help/index.html";
    /**
     * NEWS is the page the tests load in place of the help page, so the homepage, clipboard,
     * cookie and other-browser checks all see it.
     */
    static final String NEWS = "https://homepage.example/news.html";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    private static Intent openHelp(Application app) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        main.findViewById(R.id.imageViewHelp).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    private static void select(BrowserActivity b, Menu menu, int id) {
        // onMenuItemSelected must report the item as handled. The looper is then idled so any
        // dialog or toast it posted is showing.
        assertTrue(b.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id)));
        ShadowLooper.idleMainLooper();
    }

    private static void press(String title, int button) {
        ((AlertDialog) TestHost.dialogTitled(title)).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void helpPageMenuSetsHomepageCopiesUrlClearsCookiesAndOpensAnotherBrowser() throws Exception {
        Application app = TestHost.loopbackWifi();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "Tom").putString("subscription", "a").commit();
        server = TestHost.server(folder.getRoot());
        Intent help = openHelp(app);
        assertEquals(BrowserActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(HELP, help.getDataString());

        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, help).setup().get();
        WebView web = b.findViewById(R.id.wall_animation);
        assertEquals(HELP, web.getUrl());
        Menu menu = new RoboMenu(b);
        assertTrue(b.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        // Of the six items, the tests use 1 (copy), 3 (clear cookies), 4 (other browser) and 5
        // (homepage).
        assertEquals(6, menu.size());

        // A link on the help page leads to the news page, which becomes the homepage that help opens.
        web.loadUrl(NEWS);
        select(b, menu, 5);
        // On a page without a redirect, the positive button saves the current address, and help
        // then opens it.
        press("设置首页网址", AlertDialog.BUTTON_POSITIVE);
        assertEquals(NEWS, openHelp(app).getDataString());

        select(b, menu, 1);
        // The positive button of the address dialog copies the current URL to the clipboard.
        press("网址", AlertDialog.BUTTON_POSITIVE);
        assertEquals(NEWS, ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        CookieManager.getInstance().setCookie(NEWS, "sid=1");
        select(b, menu, 3);
        // Item 3 removes the cookie set just before and confirms with a toast.
        assertNull(CookieManager.getInstance().getCookie(NEWS));
        assertEquals("Cookie清除完毕，需要的话请重新加载页面", ShadowToast.getTextOfLatestToast());

        // Registers an activity in another package for VIEW of NEWS, so item 4 has a browser to
        // hand the page to. The started intent names that activity and carries NEWS.
        ResolveInfo chrome = new ResolveInfo();
        chrome.activityInfo = new ActivityInfo();
        chrome.activityInfo.packageName = "com.android.chrome";
        chrome.activityInfo.name = "com.google.android.apps.chrome.Main";
        chrome.activityInfo.applicationInfo = new ApplicationInfo();
        chrome.activityInfo.applicationInfo.packageName = "com.android.chrome";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(NEWS)), chrome);
        select(b, menu, 4);
        Intent other = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.apps.chrome.Main", other.getComponent().getClassName());
        assertEquals(NEWS, other.getDataString());
    }

    static final String START = "https://homepage.example/start.html";

    /** The WebView of a page reached through a redirect: its original address is START. */
    @Implements(WebView.class)
    public static class RedirectedWebView extends DeviceWebView {
        @Implementation
        @Override
        protected String getOriginalUrl() {
            return START;
        }
    }

    @Test
    @Config(shadows = RedirectedWebView.class)
    public void homepageDialogOnARedirectedPageSavesTheAddressThatEachButtonNames() throws Exception {
        Application app = TestHost.loopbackWifi();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "Tom").putString("subscription", "a").commit();
        server = TestHost.server(folder.getRoot());
        BrowserActivity b = Robolectric.buildActivity(BrowserActivity.class, openHelp(app)).setup().get();
        ((WebView) b.findViewById(R.id.wall_animation)).loadUrl(NEWS);
        Menu menu = new RoboMenu(b);
        assertTrue(b.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        // Each pair is a button label and the address it must save: START for the original
        // address, NEWS for the current one.
        for (String[] labelAndAddress : new String[][] {{"最初网址当首页", START}, {"当前网址当首页", NEWS}}) {
            select(b, menu, 5);
            AlertDialog dialog = (AlertDialog) TestHost.dialogTitled("设置首页网址");
            boolean pressed = false;
            // The label is searched for on both the positive and neutral buttons, so the test does
            // not depend on which button carries which label.
            for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) {
                if (labelAndAddress[0].contentEquals(dialog.getButton(button).getText())) {
                    dialog.getButton(button).performClick();
                    ShadowLooper.idleMainLooper();
                    pressed = true;
                }
            }
            // Fails, with the label as the message, if neither button carried it.
            assertTrue(labelAndAddress[0], pressed);
            // Reads the saved homepage back with a null default.
            assertEquals(labelAndAddress[1], AppUtils.getBrowserHomepage(app, null));
        }
    }
}
