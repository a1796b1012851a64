/*
 * Tests VideoImporterActivity, which turns a shared video page link into a video row under a
 * movie. setUp serves a config with a movie rule and a "yk" stream rule, two movie records and one
 * video page, then starts StandInServer. Tests build the importer from a shared text intent or
 * with no intent at all. They then pick the movie by id or through the in-app browser, and pick
 * the video the same way. They check the labels the importer shows, the player result it reads
 * back and the row stored when its message link is opened. A last test runs several link forms and
 * gathers every mismatch before asserting.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.util.AppUtils;
import cn.valvonex.player2.Player2Activity;
import standin.StandInServer;

/** J25: a video page link shared to the app is imported under a Douban movie through VideoImporterActivity. */
@RunWith(RobolectricTestRunner.class)
public class VideoImporterTest {

    /** The douban rule of MovieDetailTest and the "yk" stream rule of PlayVideoTest in one server config. */
    static final String CONFIG = "{\"ver\":58,\"mPlayerUAs\":{},\"mConfigs\":{\"douban\":[{\"sourceConsts\":"
            + "{\"@su@\":\"https://frodo.douban.com/api/v2/movie/@mid@\"}}],\"yk\":[{\"goals\":[\"@su@\"],"
            + "\"sourceHttps\":[{\"goal\":\"@html@\",\"provides\":{\"@html@\":\"@\"},\"url\":\"https://app.videosite.example/v/@vid@.html\",\"followRedirects\":true}],"
            + "\"parseItems\":[{\"goal\":\"@su@\",\"provides\":[\"@su@\"],\"parseType\":\"regex\",\"source\":\"@html@\",\"query\":\"src=\\\"([^\\\"]+\\\\.mp4)\\\"\",\"params\":[\"1\",\"1\"]}]}]}}";

    /**
     * Holds both the storage card folder and the server's file root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private Application app;

    /**
     * The video page holds one <video src="...mp4">, which the yk rule's regex picks out as the
     * stream URL.
     */
    @Before
    public void start() throws Exception {
        app = TestHost.loopbackWifi();
        // Clears a stored mobile-data answer, so each test starts with no choice made.
        AppUtils.resetStoredRequestCode(); // no mobile-data answer kept from an earlier test
        TestHost.connect(app, ConnectivityManager.TYPE_WIFI);
        TestHost.chooseStorageCard(app, folder.newFolder("card"));
        File root = folder.newFolder("standin");
        PlayVideoTest.serveConfig(root, CONFIG);
        TestHost.serve(root, "frodo.douban.com/api/v2/movie/2000001", movieJson("2000001", "Imported Movie"));
        TestHost.serve(root, "frodo.douban.com/api/v2/movie/2000002", movieJson("2000002", "Searched Movie"));
        TestHost.serve(root, "app.videosite.example/v/XMTI1.html", "<video src=\"https://app.videosite.example/media/XMTI1.mp4\"></video>");
        server = TestHost.server(root);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * The summary is 120 's' characters, made by replacing the NULs of a fresh 120-char array.
     */
    private static String movieJson(String id, String title) {
        return "{\"title\":\"" + title + "\",\"original_title\":\"" + title + "\",\"id\":\"" + id + "\",\"year\":\"2001\",\"summary\":\""
                + new String(new char[120]).replace('\0', 's') + "\"}";
    }

    /**
     * Builds the importer through setup(), which creates, starts and resumes it, from a text/plain
     * ACTION_SEND aimed at the app's package.
     */
    static Activity share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setPackage("cn.valvonex.messenger");
        return Robolectric.buildActivity(VideoImporterActivity.class, send).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void sharedLinkIsTriedAndImportedUnderTheMovieGivenById() throws Exception {
        // The link sits inside other text, and the importer finds it there: id_XMTI1.html gives
        // video id XMTI1.
        Activity a = share("看看这个 http://v.youku.com/v_show/id_XMTI1.html 好看");
        assertTrue(TestHost.waitFor(() -> a.findViewById(R.id.video_info_container).isShown()));
        assertEquals("视频编号：优酷 (yk), XMTI1", text(a, R.id.text_video_source));

        a.findViewById(R.id.btn_specify_movie_by_id).performClick();
        // The dialog's text field is found by walking its decor view, since the test has no id for
        // it.
        AlertDialog idDialog = (AlertDialog) TestHost.dialogTitled("请输入豆瓣电影编号");
        findEdit(idDialog.getWindow().getDecorView()).setText("2000001");
        idDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.waitFor(() -> a.findViewById(R.id.movie_poster_container).isShown()));
        assertTrue(text(a, R.id.textViewMovieTitle).contains("Imported Movie"));
        assertTrue(text(a, R.id.text_video_title).startsWith("视频标题：Imported Movie"));

        // Trial play: the stream comes through the site rule, the player tells the length back.
        a.findViewById(R.id.btn_play).performClick();
        // Called after the play click, before waiting for the player to start.
        PlayVideoTest.allowMobileData();
        assertTrue(TestHost.waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult play = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Player2Activity.class.getName(), play.intent.getComponent().getClassName());
        assertEquals("https://app.videosite.example/media/XMTI1.mp4", play.intent.getDataString());
        // Duration 5400000 ms is 5400 s, or 90 minutes, which the importer shows as 1:30:00. The
        // position and end reason go back to it too.
        Intent result = new Intent(Player2Activity.RESULT_ACTION).setData(play.intent.getData())
                .putExtra("resume_index", 0).putExtra("end_by", "user").putExtra("position", 60000).putExtra("duration", 5400000);
        shadowOf(a).receiveResult(play.intent, Activity.RESULT_OK, result);
        assertEquals("视频长度：1:30:00", text(a, R.id.text_video_duration));

        // Import opens the message link, which the app itself takes in and keeps with the movie.
        a.findViewById(R.id.btn_import).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(link.getDataString(), link.getDataString().startsWith("valvonex://show?"));
        // Opening that link in ShowFromWXActivity stores the row. The query then finds it under
        // movie 2000001 with source "yk".
        Robolectric.buildActivity(ShowFromWXActivity.class, link).setup();
        try (Cursor c = app.getContentResolver().query(VideoDataProvider.VIDEO_URI, new String[]{"ZMOVIEGUID", "ZSOURCE", "ZTITLE"},
                "ZVIDEOID=?", new String[]{"XMTI1"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("2000001", c.getString(0));
            assertEquals("yk", c.getString(1));
            assertTrue(c.getString(2).startsWith("Imported Movie"));
        }
    }

    @Test
    public void movieAndVideoArePickedInTheInAppBrowser() throws Exception {
        // Built with no intent, so both the movie and the video are picked by hand.
        Activity a = Robolectric.buildActivity(VideoImporterActivity.class).setup().get();
        a.findViewById(R.id.btn_specify_movie_by_searching).performClick();
        ShadowActivity.IntentForResult search = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ChooseMovieActivity.class.getName(), search.intent.getComponent().getClassName());
        pick(a, search, ChooseMovieActivity.class, "https://m.douban.com/movie/subject/2000002/");
        assertTrue(TestHost.waitFor(() -> a.findViewById(R.id.movie_poster_container).isShown()));
        assertTrue(text(a, R.id.textViewMovieTitle).contains("Searched Movie"));

        a.findViewById(R.id.btn_specify_video).performClick();
        AlertDialog sites = (AlertDialog) TestHost.dialogTitled("请选择视频来源站点");
        android.widget.ListView list = sites.getListView();
        // Finds the site's position by its label instead of relying on the list order.
        int youku = 0;
        while (!"优酷".equals(list.getItemAtPosition(youku).toString())) youku++;
        // The click selects the item; the positive button then confirms the choice and starts the
        // browser.
        list.performItemClick(null, youku, youku);
        sites.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult site = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ChooseVideoActivity.class.getName(), site.intent.getComponent().getClassName());
        pick(a, site, ChooseVideoActivity.class, "http://v.youku.com/v_show/id_XMTI2.html");
        assertTrue(TestHost.waitFor(() -> a.findViewById(R.id.video_info_container).isShown()));
        assertEquals("视频编号：优酷 (yk), XMTI2", text(a, R.id.text_video_source));
        assertTrue(text(a, R.id.text_video_title).startsWith("视频标题：Searched Movie"));
    }

    @Test
    public void linkThatNoRuleMatchesIsReportedAsNotRecognised() throws Exception {
        // No config rule matches this URL, so the importer shows the empty view with its message
        // and hides the main view.
        Activity a = share("https://video.example/v/1");
        assertTrue(TestHost.waitFor(() -> a.findViewById(android.R.id.empty).isShown()));
        assertEquals("未能识别分享的视频链接", text(a, android.R.id.empty));
        assertTrue(!a.findViewById(R.id.main).isShown());
    }

    @Test
    public void longPressOnHelpOpensTheImporterOnlyForASubscriptionWithOne() throws Exception {
        // The subscription is the only setting that changes between rounds. "ab" leads to no
        // started activity and "a1" starts the importer.
        for (String subscription : new String[]{"ab", "a1"}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", "Tom")
                    .putString("subscription", subscription).commit();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            while (shadowOf(app).getNextStartedActivity() != null) ;
            assertTrue(main.findViewById(R.id.imageViewHelp).performLongClick());
            Intent next = shadowOf(app).getNextStartedActivity();
            if (subscription.equals("ab")) assertNull(next);
            else assertEquals(VideoImporterActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    /** Opens the browser the importer started, follows a link to the page and adds it; the importer gets the result. */
    private static void pick(Activity importer, ShadowActivity.IntentForResult started, Class<? extends Activity> browser, String page) {
        // The browser's WebView must first show the "extra_url" it was given. The Add button stays
        // disabled on that start page and becomes usable on the chosen page. Clicking it finishes
        // the browser, and its result code and intent are handed to the importer as the reply.
        Activity b = Robolectric.buildActivity(browser, started.intent).setup().get();
        WebView web = b.findViewById(R.id.wall_animation);
        assertEquals(started.intent.getStringExtra("extra_url"), web.getUrl());
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl(started.intent.getStringExtra("extra_url"));
        ShadowLooper.idleMainLooper();
        assertTrue(!b.findViewById(R.id.buttonAdd).isEnabled());
        web.loadUrl(page);
        ShadowLooper.idleMainLooper();
        b.findViewById(R.id.buttonAdd).performClick();
        assertTrue(b.isFinishing());
        shadowOf(importer).receiveResult(started.intent, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
    }

    private static EditText findEdit(View v) {
        // Depth-first: returns the first EditText found under v, or null if there is none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    @Test
    public void qqBilibiliAndDoubanLinksGiveTheVidTheirPageRulesAccept() throws Exception {
        // Each entry pairs a link with a regex for the shown source text, with its parentheses
        // escaped. The third allows "urlj" or "urlS" as the source id.
        String[][] links = {{"http://v.qq.com/x/page.html?vid=x123&ptag=2", "QQ视频 \\(qq\\), x123"},
                {"http://www.bilibili.com/video/av123/", "Bilibili \\(bb\\), 123"},
                {"https://m.douban.com/movie/subject/2000001/", ".+ \\(url[jS]\\), 2000001"}};
        // Mismatches are collected so that one run reports every link that went wrong, as the text
        // of the final assertEquals.
        StringBuilder wrong = new StringBuilder();
        for (String[] link : links) {
            Activity a = share(link[0]);
            assertTrue(link[0], TestHost.waitFor(() -> a.findViewById(R.id.video_info_container).isShown()
                    || a.findViewById(android.R.id.empty).isShown()));
            // Reads whichever view appeared: the video info when a rule matched, or the empty
            // view's message otherwise.
            String shown = a.findViewById(R.id.video_info_container).isShown() ? text(a, R.id.text_video_source) : text(a, android.R.id.empty);
            if (!shown.matches("视频编号：" + link[1])) wrong.append(link[0]).append(" gave ").append(shown).append('\n');
        }
        assertEquals("", wrong.toString());
    }
}
