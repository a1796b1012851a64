/*
 * Starts HttpServerService through MainActivity's "Wi-Fi推送服务" item and consent dialog, then makes
 * real HTTP calls to port 58080 to check each route. The routes are the /~messenger/ name and form
 * post, the /m page, cached video files with byte ranges, /~icache/ files and /~proxy/ forwarding
 * to the upstream server. A posted link starts ShowFromWXActivity and saves to history; the
 * notification's Stop action then stops the service and closes the port. The static helpers http,
 * nextServiceStart and withText are also used by WifiPushSendTest.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import app.util.AppUtils;
import cn.valvonex.common.entity.ResultCache;
import cn.valvonex.messenger.Utility.VideoCacheManager;
import cn.valvonex.messenger.service.HttpServerService;
import standin.StandInServer;

/**
 * J15: "Wi-Fi推送服务" in the menu, agreed to, starts HttpServerService in the foreground, whose media
 * web server answers on port 58080; the Stop action of its notification ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPushServerTest {

    static final String BASE = "http://" + System.getProperty("standin.address", "127.0.0.1") + ":58080";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private ServiceController<HttpServerService> service;

    @After
    public void stop() throws InterruptedException {
        // There is no setup method and both fields are set partway through the test, so either can
        // still be null here.
        if (server != null) server.stop();
        if (service != null) {
            // A failed test still frees port 58080: a request without the start key stops the server.
            if (!HttpServerService.serverStopped) {
                service.withIntent(new Intent()).startCommand(0, 99);
                TestHost.waitFor(() -> HttpServerService.serverStopped);
            }
            // destroy runs only after the server is known to have stopped, or after the wait for
            // that has timed out.
            service.destroy();
        }
    }

    /** Status code and body of a GET (or of a form POST when form is not null). */
    static String[] http(String path, String form) throws IOException {
        // The timeouts make a server that is not listening or not replying fail the call within
        // seconds instead of hanging the test.
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        c.setConnectTimeout(3000);
        c.setReadTimeout(5000);
        if (form != null) {
            // Setting output makes HttpURLConnection send a POST carrying the form as a UTF-8
            // urlencoded body.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        // For codes of 400 and above, getInputStream throws, so the error stream is read instead.
        // It may be null, in which case the body is empty: a refused form gives {"400", ""} or the
        // server's error text.
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (in != null) in.transferTo(body);
        c.disconnect();
        return new String[] { String.valueOf(code), body.toString(StandardCharsets.UTF_8) };
    }

    /** The next start request for HttpServerService (MainActivity also starts the cache service). */
    static Intent nextServiceStart(Application app) {
        Intent i;
        // Drains the started-service queue, dropping other services such as the cache service, and
        // returns null once the queue is empty.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (HttpServerService.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    static View withText(View v, String text) {
        // contentEquals requires the whole text to match, not just a part of it.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void serverAnswersUntilStoppedFromNotification() throws Exception {
        Application app = TestHost.loopbackWifi();
        // This is the upstream content that /~proxy/ should fetch, served from the same folder the
        // server reads.
        TestHost.serve(folder.getRoot(), "app.videosite.example/v/clip.mp4", "CLIP-BYTES");
        server = TestHost.server(folder.getRoot());
        // The cached file's name contains '@', and it is later requested as %40, which checks that
        // the server decodes the path before finding the file.
        File cached = new File(VideoCacheManager.resolveDoneRoot(AppUtils.getVideoCacheDir(app)), "XMzA1@youku/s.mp4");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "CACHED".getBytes(StandardCharsets.UTF_8));
        // A file in the app cache directory is served under /~icache/ by its name.
        Files.write(new File(app.getCacheDir(), "poster.jpg").toPath(), "ICON".getBytes(StandardCharsets.UTF_8));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        withText(main.getWindow().getDecorView(), "Wi-Fi推送服务").performClick();
        AlertDialog consent = (AlertDialog) TestHost.dialogTitled("开始发送");
        assertNotNull(consent);
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the consent handler so that its service start is recorded before
        // nextServiceStart reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = nextServiceStart(app);
        assertEquals("actionhttpservicestart", start.getAction());
        // Robolectric does not run started services itself, so the service is built from the
        // captured start intent.
        service = Robolectric.buildService(HttpServerService.class, start).create().startCommand(0, 1);

        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("停止", n.actions[0].title.toString());
        assertEquals("访问", n.actions[1].title.toString());
        assertEquals("http://127.0.0.2:58080/m", shadowOf(n.actions[1].actionIntent).getSavedIntent().getDataString());
        // Until the server is listening, a connection error counts as not ready, and the polling
        // continues.
        assertTrue(TestHost.waitFor(() -> {
            try {
                return "200".equals(http("/~messenger/", null)[0]);
            } catch (IOException e) {
                return false;
            }
        }));
        assertEquals("robolectric", http("/~messenger/", null)[1]);
        assertTrue(http("/m", null)[1].contains("action=\"/~messenger/\""));
        // The path maps into the cache's done root: /XMzA1%40youku/s.mp4 returns the file written
        // above.
        assertEquals("CACHED", http("/XMzA1%40youku/s.mp4", null)[1]);
        // A range whose end passes the file's end gets the bytes up to the last one.
        HttpURLConnection ranged = (HttpURLConnection) new URL(BASE + "/XMzA1%40youku/s.mp4").openConnection();
        ranged.setRequestProperty("Range", "bytes=2-99");
        ranged.setReadTimeout(5000);
        // "CACHED" is 6 bytes. The range 2-99 is cut back to 2-5, so the header is "bytes 2-5/6"
        // and the body is "CHED".
        assertEquals("bytes 2-5/6", ranged.getHeaderField("Content-Range"));
        assertEquals("CHED", new String(ranged.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("ICON", http("/~icache/poster.jpg", null)[1]);
        Map<String, String> params = new HashMap<>();
        params.put("url", "https://app.videosite.example/v/clip.mp4");
        // The proxy finds the upstream "url" by looking up the name after /~proxy/ in
        // ResultCache.cache.
        ResultCache.cache.put("clip.mp4", params);
        assertEquals("CLIP-BYTES", http("/~proxy/clip.mp4", null)[1]);
        // The upstream server saw exactly one request, so the proxy fetched the file once.
        assertEquals(1, server.requestsTo("/v/clip.mp4").size());

        // The link's own title, 周末片单, differs from the posted title 周末, and history saves the
        // link's title.
        String link = "valvonex://show?title=" + Uri.encode("周末片单") + "&json="
                + Uri.encode("{\"us\":[{\"id\":\"https://app.videosite.example/v/clip.mp4\",\"t\":\"第一集\"}]}");
        while (shadowOf(app).getNextStartedActivity() != null) ;
        String[] posted = http("/~messenger/", "title=" + Uri.encode("周末") + "&applink=" + Uri.encode(link));
        assertEquals("200", posted[0]);
        assertTrue(TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(link, shown.getDataString());
        // The posted link is started as a view intent, and it resolves to ShowFromWXActivity.
        assertEquals(ShowFromWXActivity.class.getName(), app.getPackageManager().resolveActivity(shown, 0).activityInfo.name);
        TestHost.chooseStorageCard(app, folder.newFolder("card"));
        Activity screen = MessageLinkTest.open(shown);
        assertTrue(MessageLinkTest.shown(screen, R.id.textViewVideoTitle).contains("第一集"));
        try (Cursor saved = app.getContentResolver().query(MessageHistoryProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, saved.getCount());
            saved.moveToFirst();
            assertEquals("周末片单", saved.getString(saved.getColumnIndex("ZTITLE")));
        }

        // The Stop action only sends a start request, which Robolectric queues; it is delivered
        // below by hand.
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(nextServiceStart(app)).startCommand(0, 2);
        // Stopping happens off the calling thread, so the test polls until the service has stopped
        // itself.
        assertTrue(TestHost.waitFor(() -> shadowOf(service.get()).isStoppedBySelf()));
        // A refused connection shows that port 58080 is closed.
        try {
            http("/~messenger/", null);
            fail("still serving");
        } catch (IOException refused) {
            // stopped
        }
    }
}
