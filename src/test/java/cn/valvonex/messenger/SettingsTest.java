package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.util.AppUtils;
import cn.valvonex.messenger.service.HttpServerService;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import standin.StandInServer;

/** J22: the settings screen, its NAS tests (samba on 127.0.0.1:4450, the stand-in for HTTP) and the Wi-Fi push switch. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestHost.loopbackWifi();
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Clicks the row of the preference in the settings list, as a tap does. */
    private static void click(SettingsActivity activity, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        // The row is matched by identity with this preference object, since the root adapter's
        // positions cover every row of the screen; a key with no row ends the test with an
        // AssertionError instead of silently doing nothing.
        Preference pref = screen.findPreference(key);
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == pref) {
                // onItemClick at the found position runs the same handling as a tap, including the
                // preference's click listener and the toggling of a switch.
                screen.onItemClick(activity.getListView(), null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static String toastAfterClick(SettingsActivity activity, String key) throws InterruptedException {
        // Clearing earlier toasts first means the wait ends only on a toast this click produced.
        ShadowToast.reset();
        click(activity, key);
        // The wait's result is not checked; a missing toast shows up in the caller's comparison.
        TestHost.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void nasTestWritesToTheShareInTheSettings() throws Exception {
        // nanoTime gives each run a new folder name, so the isDirectory check at the end can only
        // pass if this run created the folder.
        String path = "nas/settings" + System.nanoTime() + "/";
        AppUtils.setStringPref(app, "pref_smb_server_ip", VideoCacheTest.NAS);
        AppUtils.setStringPref(app, "pref_smb_app_path", path);
        SettingsActivity activity = open();
        assertEquals(VideoCacheTest.NAS, activity.getPreferenceScreen().findPreference("pref_smb_server_ip").getSummary());
        // With no login id stored, the summary shows the guest hint.
        assertEquals("留空将使用GUEST账号登录", activity.getPreferenceScreen().findPreference("pref_smb_login_id").getSummary());

        assertEquals("NAS访问测试成功", toastAfterClick(activity, "nas_test"));
        // Connects as GUEST with an empty password, the account the summary says an empty login
        // falls back to.
        assertTrue(new SmbFile("smb://" + VideoCacheTest.NAS + "/" + path, new NtlmPasswordAuthentication(null, "GUEST", "")).isDirectory());
    }

    @Test
    public void nasTestWithoutAddressSaysSo() throws Exception {
        SettingsActivity activity = open();
        // No address is stored, so the test reports the missing address.
        assertEquals("NAS的IP地址尚未设置", toastAfterClick(activity, "nas_test"));
    }

    @Test
    public void nasTestOnAMissingShareFails() throws Exception {
        AppUtils.setStringPref(app, "pref_smb_server_ip", VideoCacheTest.NAS);
        // A share the NAS does not have; only the prefix of the message is checked, as the rest
        // carries the error text.
        AppUtils.setStringPref(app, "pref_smb_app_path", "noshare/x/");
        String text = toastAfterClick(open(), "nas_test");
        assertTrue(text, text.startsWith("NAS访问失败："));
    }

    @Test
    public void nasHttpTestAsksTheNasWebServer() throws Exception {
        // the stand-in answers the folder URL /nas/ with the file ROOT/HOST/nas
        TestHost.serve(folder.getRoot(), "app.videosite.example/nas", "<html>nas</html>");
        server = TestHost.server(folder.getRoot());
        AppUtils.setStringPref(app, "pref_nas_video_http_url", "app.videosite.example/nas");
        SettingsActivity activity = open();
        assertEquals("NAS HTTP访问测试成功", toastAfterClick(activity, "pref_button_nas_http_test"));
        // The reachability test is a HEAD request to the folder URL, so the served body is never
        // fetched.
        assertEquals("HEAD", server.requestsTo("/nas/").get(0).method);
        assertEquals("http://app.videosite.example/nas/", AppUtils.getStringPref(app, "pref_nas_video_http_url"));

        AppUtils.setStringPref(app, "pref_nas_video_http_url", "http://app.videosite.example/gone/");
        assertEquals("无法访问 http://app.videosite.example/gone/", toastAfterClick(activity, "pref_button_nas_http_test"));

        // A web server whose http and https addresses send the folder to each other is not reachable either.
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(StandInServer.httpsConfigurator());
        String secure = "https://127.0.0.1:" + https.getAddress().getPort() + "/loop/";
        // Every request to the plain server is redirected to the https address, and the https
        // server sends it back, so following redirects never reaches a successful answer.
        HttpServer http = TestHost.localServer(ex -> { ex.getResponseHeaders().set("Location", secure); ex.sendResponseHeaders(302, -1); ex.close(); });
        String plain = "http://127.0.0.1:" + http.getAddress().getPort() + "/loop/";
        // The https handler is added only now because its redirect names the plain server's port,
        // which exists only after that server is created.
        https.createContext("/", ex -> { ex.getResponseHeaders().set("Location", plain); ex.sendResponseHeaders(302, -1); ex.close(); });
        https.start();
        try {
            AppUtils.setStringPref(app, "pref_nas_video_http_url", plain);
            assertEquals("无法访问 " + plain, toastAfterClick(activity, "pref_button_nas_http_test"));
        } finally {
            // Stopped in finally so a failed assertion does not leave either server running.
            http.stop(0);
            https.stop(0);
        }
    }

    @Test
    public void wifiPushSwitchStartsAndStopsTheServer() throws Exception {
        SettingsActivity activity = open();
        // getNextStartedService removes what it returns, so this empty loop drains the queue and
        // the next read is the click's own start.
        while (shadowOf(app).getNextStartedService() != null) {
            // drop what opening the screen started
        }
        click(activity, "pref_accept_wifi_push");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HttpServerService.class.getName(), started.getComponent().getClassName());
        assertEquals("actionhttpservicestart", started.getAction());
        assertTrue(AppUtils.getBooleanPref(app, "pref_accept_wifi_push", false));

        // The second click turns the switch off again, which must send the stop action and store
        // false.
        click(activity, "pref_accept_wifi_push");
        assertEquals("actionhttpservicestop", shadowOf(app).getNextStartedService().getAction());
        assertTrue(!AppUtils.getBooleanPref(app, "pref_accept_wifi_push", true));
    }
}
