/*
 * Drives the stream retriever and the player launcher against a StandInServer that serves the rule
 * config and site pages from a temporary folder. The tests cover a rule on a failing page, a
 * captcha answered in BrowserActivity, a config naming more than the page gives, and a browser
 * answer meant for one handler. @Before sets up wifi and a stored request code. @After clears that
 * code and stops the server, so neither carries into the next test. Results are observed through
 * Handlers on the main looper, polled with TestHost.waitFor, and through Robolectric's record of
 * started activities, services and toasts.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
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
import app.util.ViewIds;
import cn.valvonex.common.activity.BrowserActivity;
import cn.valvonex.common.entity.VideoRecord;
import cn.valvonex.common.entity.WebPageResult;
import cn.valvonex.messenger.Utility.PlayerLauncher;
import cn.valvonex.messenger.service.VideoCacheService;
import cn.valvonex.streaminforetriever.StreamRetriever;
import standin.StandInServer;

/** The stream rules J10 rests on: a rule that finds nothing, and a captcha rule answered in the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class StreamRuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stays null until a test starts one, which is why stop() checks it.
     */
    private StandInServer server;
    private Application app;

    @Before
    public void onWifi() throws Exception {
        app = TestHost.loopbackWifi();
        TestHost.connect(app, ConnectivityManager.TYPE_WIFI);
        AppUtils.setRequestCode(1); // the user allowed mobile data before
    }

    @After
    public void stop() {
        // Undoes the request code set in onWifi, so the next test starts without it.
        AppUtils.resetStoredRequestCode();
        if (server != null) server.stop();
    }

    /** Plays the row of video id on the "yk" site and waits for the toast that no stream was found. */
    private static void playAndSeeNoStream(Activity activity, String id, String title) throws Exception {
        // Reset first, so the latest toast checked below can only come from this play.
        ShadowToast.reset();
        VideoRecord video = new VideoRecord();
        // Site s is yk, so the play goes through that site's rule in the served config.
        video.parseFrom(new JSONObject().put("id", id).put("s", "yk").put("t", title), "blv-test");
        List<Integer> seen = new ArrayList<>();
        // The handler records only each message's what, in arrival order.
        PlayerLauncher.playVideoItem(activity, video, new Handler(Looper.getMainLooper(), m -> seen.add(m.what)), false, true);
        // Waits for both the message with what 11 and a toast, and only then compares the toast
        // text.
        assertTrue(TestHost.waitFor(() -> seen.contains(11) && ShadowToast.getTextOfLatestToast() != null));
        assertEquals("无法获取视频地址，视频暂时无法播放。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ruleThatFindsNoStreamShowsFailure() throws Exception {
        File root = folder.getRoot();
        // Adds an flvxzUrl template to the base config; @vid@ takes the video id, so id dead asks
        // for /flv/dead further down.
        PlayVideoTest.serveConfig(root, PlayVideoTest.CONFIG.replace("\"goals\"", "\"flvxzUrl\":\"https://app.videosite.example/flv/@vid@\",\"goals\""));
        TestHost.serve(root, "app.videosite.example/v/gone.html", "<html>This video was removed.</html>");
        server = TestHost.server(root);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        playAndSeeNoStream(activity, "gone", "Episode 2");
        // One fetch of the page means the rule did not retry it. No started activity means
        // nothing, the player included, was launched.
        assertEquals(1, server.requestsTo("/v/gone.html").size());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Another page names a playlist that is not there; the rule's fallback address answers
        // with an error page, not the JSON list of files.
        TestHost.serve(root, "app.videosite.example/v/dead.html", "<html><video src=\"https://app.videosite.example/media/dead.m3u8?f=.mp4\"></video></html>");
        // The fallback answers with HTML, so there is no file list for the rule to read.
        TestHost.serve(root, "app.videosite.example/flv/dead", "<html>Service unavailable</html>");
        playAndSeeNoStream(activity, "dead", "Episode 3");
        // One request to the fallback shows the rule reached it exactly once before reporting
        // failure.
        assertEquals(1, server.requestsTo("/flv/dead").size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void captchaRuleTakesAnswerFromBrowser() throws Exception {
        File root = folder.getRoot();
        // A captcha rule whose goal @su@ comes from the address the browser reports when it
        // matches urlMatchRegex. @sucookie@ comes from the cookie; urlMatchJS sends both through
        // apphost.postInfo.
        PlayVideoTest.serveConfig(root, "{\"ver\":58,\"mConfigs\":{\"ctf\":[{\"goals\":[\"@su@\"],\"sourceCaptchas\":[{"
                + "\"goal\":\"@su@\",\"provides\":{\"@su@\":\"@urlmatched@\",\"@sucookie@\":\"@cookiematched@\"},"
                + "\"url\":\"https://app.videosite.example/file/@vid@\",\"prompt\":\"请点【普通下载】\","
                + "\"urlMatchRegex\":[\"^http.+/down/.+$\"],\"urlMatchJS\":[\"apphost.postInfo(navigator.userAgent,location.href,document.cookie,null,null,null,null);\"]}]}]}}");
        server = TestHost.server(root);
        // The download server answers the stream check's Range request with the first two bytes.
        HttpServer down = TestHost.localServer(ex -> {
            ex.getResponseHeaders().add("Content-Type", "video/mp4");
            ex.getResponseHeaders().add("Content-Range", "bytes 0-1/3000000");
            // Status 206 with a two-byte body agrees with the Content-Range 0-1 header above.
            ex.sendResponseHeaders(206, 2);
            ex.getResponseBody().write(new byte[2]);
            ex.close();
        });
        // The path holds /down/, so this address matches the rule's urlMatchRegex.
        String stream = "http://127.0.0.1:" + down.getAddress().getPort() + "/down/x1.mp4";

        List<Message> results = new ArrayList<>();
        StreamRetriever retriever = StreamRetriever.getInstance();
        retriever.setContext(app);
        // Message.obtain(m) copies each message, because the looper recycles the original once the
        // callback returns.
        Handler handler = new Handler(Looper.getMainLooper(), m -> results.add(Message.obtain(m)));
        // The answer reaches handler only after the browser and the cache service below have run.
        retriever.retrieve("ctf", "x1", "Episode 3", "blv-test", null, null, "0", false, handler);

        // The rule opens its page in the in-app browser with the prompt and the pattern to watch.
        assertTrue(TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        Intent page = shadowOf(app).getNextStartedActivity();
        // @vid@ in the rule's url has become x1.
        assertEquals("https://app.videosite.example/file/x1", page.getDataString());
        assertEquals("请点【普通下载】", page.getStringExtra("prompt"));

        // The page reaches the download address; the injected script answers.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, page).setup().get();
        WebView webView = browser.findViewById(ViewIds.webViewId);
        // Fetches the object registered under the name apphost. Its class is not visible here, so
        // postInfo is found by reflection from its seven String parameters.
        Object apphost = shadowOf(webView).getJavascriptInterface("apphost");
        java.lang.reflect.Method postInfo = apphost.getClass().getMethod("postInfo", String.class, String.class, String.class, String.class, String.class, String.class, String.class);
        postInfo.setAccessible(true); // as the page's JavaScript reaches it
        // Passes the download address as location.href and sid=42 as document.cookie, in the
        // argument order urlMatchJS uses.
        postInfo.invoke(apphost, "Mozilla/5.0", stream, "sid=42", null, null, null, null);
        assertTrue(browser.isFinishing());
        // The browser hands the answer on as a service start. Running that command on the next
        // line is what lets the result below arrive.
        Intent answer = shadowOf(app).getNextStartedService();
        Robolectric.buildService(VideoCacheService.class, answer).create().startCommand(0, 1);

        assertTrue(TestHost.waitFor(() -> !results.isEmpty()));
        WebPageResult result = (WebPageResult) results.get(0).obj;
        // what 1 carries a WebPageResult holding the stream and cookie the browser reported.
        assertEquals(1, results.get(0).what);
        assertEquals(stream, result.getStreamUrl());
        assertEquals("sid=42", result.getStreamUrlCookie());

        // The same video again: the stored answer, whose file is still there, is used without the browser.
        retriever.retrieve("ctf", "x1", "Episode 3", "blv-test", null, null, "0", false, handler);
        assertTrue(TestHost.waitFor(() -> results.size() == 2));
        assertEquals(stream, ((WebPageResult) results.get(1).obj).getStreamUrl());
        // No new activity shows the browser was not opened again.
        assertNull(shadowOf(app).getNextStartedActivity());
        down.stop(0);
    }

    @Test
    public void itemNamingMoreThanItFindsAndConfigThatCannotReload() throws Exception {
        File root = folder.getRoot();
        // The page item also names a referer, which the page does not give.
        TestHost.serve(root, "app.service.example/etc/suconfigverv3.html", "59");
        // The config file carries version 59, matching the version page, and adds @suref@ to what
        // the page item provides.
        TestHost.serve(root, "app.service.example/etc/suconfigv3.js", PlayVideoTest.CONFIG.replace("\"ver\":58", "\"ver\":59")
                .replace("\"provides\":[\"@su@\"]", "\"provides\":[\"@su@\",\"@suref@\"]"));
        TestHost.serve(root, "app.videosite.example/v/abc.html", "<html><video src=\"https://app.videosite.example/media/abc.mp4\"></video></html>");
        server = TestHost.server(root);

        List<Message> results = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper(), m -> results.add(Message.obtain(m)));
        StreamRetriever retriever = StreamRetriever.getInstance();
        retriever.setContext(app);
        retriever.retrieve("yk", "abc", "Episode 1", "blv-test", null, null, "0", false, handler);
        assertTrue(TestHost.waitFor(() -> results.size() == 1));
        assertEquals(1, results.get(0).what);
        // The page gives only a video src, yet the result is still what 1 with that address.
        assertEquals("https://app.videosite.example/media/abc.mp4", ((WebPageResult) results.get(0).obj).getStreamUrl());

        // A site the config lacks, while the server reports a newer config that it cannot give.
        TestHost.serve(root, "app.service.example/etc/suconfigverv3.html", "60");
        // The version page now says 60, but the config file is gone, so no newer config can load;
        // site af is in none, and the result is what 0.
        assertTrue(new File(root, "app.service.example/etc/suconfigv3.js").delete());
        retriever.retrieve("af", "ac1", "Episode 2", "blv-test", null, null, "0", false, handler);
        assertTrue(TestHost.waitFor(() -> results.size() == 2));
        assertEquals(0, results.get(1).what);
    }

    @Test
    public void browserAnswerGoesOnlyToTheHandlerStillWaiting() throws Exception {
        // No server is needed here: openBrowser and notifyHandlers are called directly, and only
        // what each handler receives is counted.
        StreamRetriever retriever = StreamRetriever.getInstance();
        String page = "https://app.videosite.example/file/x2";
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        retriever.openBrowser(app, page, null, "请点【普通下载】", null, null, new Handler(Looper.getMainLooper(), m -> first.add(m.obj)));
        // Answers the first opening of the page.
        retriever.notifyHandlers(new WebPageResult(page, true, "https://app.videosite.example/down/a.mp4", null, null, null));
        // The same page is opened again later; its answer reaches the new handler alone.
        retriever.openBrowser(app, page, null, "请点【普通下载】", null, null, new Handler(Looper.getMainLooper(), m -> second.add(m.obj)));
        retriever.notifyHandlers(new WebPageResult(page, true, "https://app.videosite.example/down/b.mp4", null, null, null));
        // Both answers are delivered only when the paused main looper runs, so the counts come
        // after this.
        shadowOf(Looper.getMainLooper()).idle();
        // One object in each list means the second answer did not also reach the first handler.
        assertEquals(1, first.size());
        assertEquals(1, second.size());
    }

    @Test
    public void m3u8WhoseServerRedirectsNowhereShowsFailure() throws Exception {
        // The page gives an m3u8 address whose server answers with a redirect that names no address.
        List<String> asked = new ArrayList<>();
        // Records every path asked and answers 302 with no Location header and, since the length
        // is -1, no body.
        HttpServer live = TestHost.localServer(ex -> {
            asked.add(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        try {
            File root = folder.getRoot();
            // Every mp4 in the base config becomes m3u8.
            PlayVideoTest.serveConfig(root, PlayVideoTest.CONFIG.replace("mp4", "m3u8"));
            TestHost.serve(root, "app.videosite.example/v/live.html",
                    "<video src=\"http://127.0.0.1:" + live.getAddress().getPort() + "/live.m3u8\"></video>");
            server = TestHost.server(root);

            playAndSeeNoStream(Robolectric.buildActivity(Activity.class).setup().get(), "live", "Episode 4");
            // The playlist was asked for once; with no Location to follow, no further request
            // reached this server.
            assertEquals(List.of("/live.m3u8"), asked);
        } finally {
            // Placed in finally so the port is released even when an assertion fails.
            live.stop(0);
        }
    }
}
