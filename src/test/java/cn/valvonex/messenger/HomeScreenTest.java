/*
 * Drives MainActivity under Robolectric as a returning user and checks the home screen. It covers
 * the version title and the unread dot shown once, and the cover photo fetched from a local HTTP
 * server, with a fallback to the marked movie's covers list. It also covers the long-press lock
 * toggle, taps that open the marked movie, and the news web pane reached by a leftward swipe. Each
 * test seeds default shared preferences through returningUser before building the activity. Image
 * files are written under the temporary folder, which TestHost.server then takes as its root.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** J1 (home screen: cover photo, photo lock, marked movie, unread dot, version title) and J2 (news pane). */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * The URL the news WebView is expected to load on start; the same string is passed to
     * onPageFinished, so the handler sees the URL it loaded.
     */
    private static final String NEWS = "https://app.videonews.example/douban.com/news/s1.html";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Only the tests that fetch images create a server; in the others it stays null, which stop
     * checks before stopping it.
     */
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** A returning user (name and subscription stored), so no first-run dialog. */
    private static Application returningUser(String... more) throws Exception {
        Application app = TestHost.loopbackWifi();
        // These three values are what the news page later receives. user_id reaches it only as a
        // SHA-1 hex digest, and the apostrophe in the name lets a test check how it is escaped
        // inside the injected script.
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("username", "Tom's").putString("subscription", "a,b").putString("user_id", "u123");
        // Extra arguments are read as key, value pairs, so they must come in twos; for example
        // ("a", "1", "b", "2") writes a=1 and b=2.
        for (int i = 0; i < more.length; i += 2) e.putString(more[i], more[i + 1]);
        // commit writes synchronously, unlike apply, so every value is stored before the activity
        // reads it.
        e.commit();
        return app;
    }

    @Test
    public void homeShowsStoredCoverAndOpensMarkedMovie() throws Exception {
        String cover = "https://movie.douban.com/view/photo/raw/p1.png";
        // home_image_url is the stored cover, movie_id_marked is the movie a tap opens, and a
        // nonzero badger_number makes the unread dot appear.
        Application app = returningUser("home_image_url", cover, "movie_id_marked", "1292052", "badger_number", "3");
        // The PNG is written under the host/path layout that the server maps the cover URL to.
        servePng("movie.douban.com/view/photo/raw/p1.png");
        server = TestHost.server(folder.getRoot());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The version title and the unread dot (shown once, then the stored count is cleared).
        assertEquals("ValvoNex 影视聚短讯版  #203", ((TextView) a.findViewById(R.id.textViewIntroTitle)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.unreadDot).getVisibility());
        // Reading null shows the count was removed once the dot was shown, so a later launch would
        // not show the dot again.
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("badger_number", null));

        // The cover comes through the image loader, with the Referer header of the douban raw photos.
        ImageView photo = a.findViewById(R.id.photo);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.homePanel).getVisibility());
        // The cover arrives asynchronously, so the test polls until a decoded BitmapDrawable is
        // set on the view.
        assertTrue(TestHost.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable));
        // The server records each request; the first request for the cover path must carry the
        // site root as its Referer.
        assertEquals("https://movie.douban.com/", server.requestsTo("/view/photo/raw/p1.png").get(0).headers.get("Referer").get(0));

        // Long-press locks the photo, a second long-press unlocks it.
        assertTrue(photo.performLongClick());
        // Idling the main looper lets the toast posted by the long-press appear before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lock_home_image", false));
        assertEquals(a.getString(R.string.message_home_photo_locked), ShadowToast.getTextOfLatestToast());
        photo.performLongClick();
        // The default here is true, so the check fails if the key were missing rather than set to
        // false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("lock_home_image", true));

        // With the menu open a tap only closes it; a later tap (not within 400 ms of that) opens the marked movie.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        a.openMenu(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_menu).getVisibility());
        photo.performClick();
        assertEquals(View.GONE, a.findViewById(R.id.layout_menu).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Advances the clock by one second, past the 400 ms window after the menu-closing tap, so
        // the next tap counts as a fresh one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        photo.performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        // The marked movie opens in ShowFromWXActivity with the REVIEW_MOVIE action and the stored
        // id in the movieid extra.
        assertEquals(ShowFromWXActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("cn.valvonex.messenger.REVIEW_MOVIE", next.getAction());
        assertEquals("1292052", next.getStringExtra("movieid"));
    }

    @Test
    public void failedStoredCoverFallsBackToMarkedMovieCover() throws Exception {
        // No file exists on the server for the stored cover path, so that load fails and the code
        // turns to the marked movie's covers list.
        Application app = returningUser("home_image_url", "https://movie.douban.com/view/photo/raw/gone.png", "movie_id_marked", "1291546");
        String large = "https://movie.douban.com/view/photo/raw/p2.png";
        // The covers response lists one photo with small and large sizes; only the large URL is
        // served and expected.
        TestHost.serve(folder.getRoot(), "frodo.douban.com/api/v2/movie/1291546/covers", "{\"start\":0,\"total\":1,\"photos\":"
                + "[{\"image\":{\"small\":{\"url\":\"https://movie.douban.com/s.png\"},\"large\":{\"url\":\"" + large + "\"}}}]}");
        servePng("movie.douban.com/view/photo/raw/p2.png");
        server = TestHost.server(folder.getRoot());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView photo = a.findViewById(R.id.photo);
        assertTrue(TestHost.waitFor(() -> photo.getDrawable() instanceof BitmapDrawable));
        // After the fallback, the large cover URL replaces the failed one in home_image_url.
        assertEquals(large, PreferenceManager.getDefaultSharedPreferences(app).getString("home_image_url", null));
        // The covers list request must carry this fixed User-agent header.
        assertEquals("com.douban.frodo", server.requestsTo("/api/v2/movie/1291546/covers").get(0).headers.get("User-agent").get(0));
    }

    @Test
    public void swipeOpensNewsPaneWhosePageGetsTheUser() throws Exception {
        // A count of 1 shows the unread dot at start, so the GONE check after the swipe proves the
        // swipe hid it.
        returningUser("badger_number", "1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = a.findViewById(R.id.webView);
        assertEquals(NEWS, shadowOf(web).getLastLoadedUrl());

        // The page finishing (no browser engine here, so its callback is called) runs init2 with the user.
        shadowOf(web).getWebViewClient().onPageFinished(web, NEWS);
        // The page gets the user through loadUrl of a javascript: URL, so the last loaded URL is
        // that script.
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:"));
        // In the script, a is the SHA-1 of user_id, b is the name inside single quotes with its
        // apostrophe backslash-escaped, and c is the subscription list. The Java literal \\'
        // stands for a backslash followed by a quote.
        assertTrue(js, js.contains("var a = '" + sha1("u123") + "'; var b = 'Tom\\'s'; var c = 'a,b';"));
        assertTrue(js, js.contains("init2(a, b, c, d)"));

        // A swipe to the left slides the home pane away and shows the news pane.
        long t = SystemClock.uptimeMillis();
        // The events trace a 100-pixel move to the left at y=300: down at x=300, a move through
        // 250 and then 200, and up at 200.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 300, 0));
        MotionEvent move = MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, 300, 0);
        // addBatch adds a second position to the same move event, so the gesture code sees two
        // samples in one event.
        move.addBatch(t + 20, 200, 300, 1, 1, 0);
        a.dispatchTouchEvent(move);
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 200, 300, 0));
        // The paused main looper must run for the slide animation and visibility changes to
        // finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.messengerlayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.unreadDot).getVisibility());
        // Showing the news pane calls getNews in the page through another javascript: load.
        assertEquals("javascript:getNews();", shadowOf(web).getLastLoadedUrl());

        // Back (no web history) brings the home pane back.
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.messengerlayout).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
    }

    /** A 1x1 PNG at ROOT/HOST/PATH. */
    private void servePng(String hostAndPath) throws Exception {
        // The file path mirrors host then path under the folder, which is the layout the server
        // serves from.
        File png = new File(folder.getRoot(), hostAndPath);
        // The host and path folders must exist before the write, which would fail without them.
        png.getParentFile().mkdirs();
        Files.write(png.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
    }

    private static String sha1(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        // Hashes the ISO-8859-1 bytes and prints each byte as two lower-case hex digits (byte 0x0a
        // gives "0a"), which is the form the expected script string uses.
        for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes("ISO-8859-1"))) b.append(String.format("%02x", x));
        return b.toString();
    }
}
