package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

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
import cn.valvonex.common.activity.BrowserActivity;
import standin.StandInServer;

/** J4: a valvonex:// link, a pushed message or a history row opens ShowFromWXActivity with the message's videos. */
@RunWith(RobolectricTestRunner.class)
public class MessageLinkTest {

    /**
     * Other tests build variants by replacing the movie id, movie title or episode title in this
     * string.
     */
    static final String MESSAGE = "{\"ms\":[{\"m\":\"blv-test\",\"t\":\"Test Movie\",\"v\":[{\"id\":\"v1\",\"s\":\"yk\",\"t\":\"Episode One\"}]}]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private StandInServer server;

    @Before
    public void start() throws Exception {
        app = TestHost.loopbackWifi();
        server = TestHost.server(folder.newFolder("standin"));
        TestHost.chooseStorageCard(app, folder.newFolder("cache"));
        // sharedState is static, so it is replaced here to keep one test's movie out of the next.
        ShowFromWXActivity.sharedState = new AppState();
    }

    @After
    public void stop() {
        server.stop();
    }

    static Activity open(Intent intent) {
        // setup runs the full create, start and resume sequence and lays out the views.
        return Robolectric.buildActivity(ShowFromWXActivity.class, intent).setup().get();
    }

    /** An activity that finishes in onCreate goes no further on Android (never started, never laid out). */
    static Activity openFinishing(Intent intent) {
        return Robolectric.buildActivity(ShowFromWXActivity.class, intent).create().get();
    }

    static Intent link(String query) {
        // The query is appended unchanged, so callers must encode values themselves, for example
        // with Uri.encode.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("valvonex://show?" + query));
    }

    /** Texts of the shown views with that id (the pager keeps the next page laid out too). */
    static List<String> shown(Activity activity, int id) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, texts);
        return texts;
    }

    private static void collect(View v, int id, List<String> texts) {
        // Hidden subtrees are skipped whole, since isShown is false for every view under a hidden
        // parent.
        if (!v.isShown()) return;
        // Any view carrying the id is expected to be a TextView.
        if (v.getId() == id) texts.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collect(((android.view.ViewGroup) v).getChildAt(i), id, texts);
            }
        }
    }

    private int savedMessages() {
        try (Cursor c = app.getContentResolver().query(MessageHistoryProvider.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void linkShowsTheVideosAndTheHistoryListsIt() throws Exception {
        // A NAS is set, and the cache service has not run in this process yet.
        AppUtils.setStringPref(app, "pref_smb_server_ip", VideoCacheTest.NAS);
        // The title becomes the history row's first line; json is URL-encoded so its quotes and
        // braces survive in the query.
        Activity activity = open(link("title=Hello&json=" + Uri.encode(MESSAGE)));

        // A message link selects the message tab.
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.radio_message)).isChecked());
        assertTrue(shown(activity, R.id.textViewVideoTitle).contains("Episode One"));
        // startsWith is used because the movie title view may add text after the title.
        assertTrue(shown(activity, R.id.textViewMovieTitle).get(0).startsWith("Test Movie"));

        Activity history = Robolectric.buildActivity(MessageHistoryActivity.class).setup().get();
        // The history screen loads its rows asynchronously, so it is polled for the single saved
        // row.
        assertTrue(TestHost.waitFor(() -> shown(history, R.id.rowFirstLine).equals(List.of("Hello"))));
    }

    @Test
    public void json64LinkOfTheSameMessageKeepsOneHistoryRow() throws Exception {
        open(link("title=Hello&json=" + Uri.encode(MESSAGE)));
        // This is URL-safe, unpadded, unwrapped Base64 of the same bytes. The app must decode it
        // to the same message and keep a single history row.
        String json64 = Base64.encodeToString(MESSAGE.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        Activity activity = open(link("title=Hello&json64=" + json64));

        assertTrue(shown(activity, R.id.textViewVideoTitle).contains("Episode One"));
        assertEquals(1, savedMessages());
    }

    @Test
    public void secondLinkWhileOpenShowsItsVideos() throws Exception {
        org.robolectric.android.controller.ActivityController<ShowFromWXActivity> screen =
                Robolectric.buildActivity(ShowFromWXActivity.class, link("title=Hello&json=" + Uri.encode(MESSAGE))).setup();
        // newIntent delivers the second link to the running activity instead of building another
        // one.
        screen.newIntent(link("title=Other&json=" + Uri.encode(MESSAGE.replace("blv-test", "blv-other")
                .replace("Test Movie", "Other Movie").replace("Episode One", "Episode Two"))));
        // Idling the main looper lets the new intent's handling run.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        assertTrue(TestHost.waitFor(() -> shown(screen.get(), R.id.textViewVideoTitle).contains("Episode Two")));
        assertFalse(shown(screen.get(), R.id.textViewVideoTitle).contains("Episode One"));
        // Different content gives a second history row, unlike sending the same message twice.
        assertEquals(2, savedMessages());
    }

    @Test
    public void emptyOrBrokenJsonIsRefused() throws Exception {
        // A movie list whose first or a later entry is no object, and a url list that is null, are broken too.
        for (String json : new String[] { "", "%7Boops", Uri.encode("{\"ms\":[1]}"),
                Uri.encode("{\"ms\":[{\"m\":\"blv-1\",\"t\":\"A Movie\"},2]}"), Uri.encode("{\"us\":null}") }) {
            // Each of these finishes in onCreate, so only create is run.
            Activity activity = openFinishing(link("title=Hello&json=" + json));
            // Every case shows the same toast and finishes.
            assertEquals("无法识别消息内容。", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        }
        // None of the refused links may leave a history row.
        assertEquals(0, savedMessages());
    }

    @Test
    public void historyRowThatIsGoneSaysSo() throws Exception {
        // Row 7 was never inserted, so the lookup finds nothing.
        Intent intent = new Intent("cn.valvonex.messenger.REVIEW_MESSAGE", Uri.parse("content://cn.valvonex.message/7"));
        Activity activity = openFinishing(intent);
        assertEquals("消息已经不复存在。", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void weeklyMessageWithOneLinkOpensItInTheBrowser() throws Exception {
        // DISPLAY_MESSAGE_ACTION carries the title and JSON as extras rather than in a URI.
        Intent intent = new Intent("cn.valvonex.messenger.DISPLAY_MESSAGE_ACTION")
                .putExtra("showmsg_title", "This week")
                .putExtra("showmsg_message", "{\"us\":[{\"id\":\"https://homepage.example/week\",\"t\":\"Week\"}]}");
        Activity activity = open(intent);

        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://homepage.example/week", browser.getDataString());
        // After handing the link to the browser the activity finishes, so nothing of its own is
        // shown.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void yearInTheFirstEpisodeTitleIsTaken() throws Exception {
        // The expected values show the parenthesised year cut from "Film (1999)": the title keeps
        // its trailing space as "Film ", and the year is read as the int 1999.
        open(link("title=Year&json=" + Uri.encode(
                "{\"ms\":[{\"m\":\"film-y\",\"v\":[{\"id\":\"v9\",\"s\":\"yk\",\"t\":\"Film (1999)\"}]}]}")));
        assertEquals("Film ", ShowFromWXActivity.sharedState.currentMovie.title);
        assertEquals(1999, ShowFromWXActivity.sharedState.currentMovie.year);
    }
}
