/*
 * Opens ShowFromWXActivity with the REVIEW_MOVIE action for a saved movie that has one video, and
 * checks its tabs, its video list, and the movie-info refresh. The refresh fetches from a local
 * server started for each test from files under the temporary folder, writes the answer back into
 * the movie row and, for numeric ids, reports it. savedMovie and video build the provider rows,
 * open starts the screen, and stored reads back a column. The last test checks the provider alone:
 * the URI an insert returns can be queried back.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import app.util.AppUtils;
import cn.valvonex.common.entity.VideoRecord;
import cn.valvonex.messenger.Utility.MovieInfoLoader;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** J8: the movie detail screen (REVIEW_MOVIE) with its four tabs, video list and movie-info refresh. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class MovieDetailTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * Sets the cache path, then saves a movie titled Old Title with a poster URL and one video v1;
     * that title is what each refresh is expected to replace.
     */
    static Application savedMovie(String guid) throws Exception {
        Application app = TestHost.loopbackWifi();
        AppUtils.setVideoCachePath(app, app.getExternalFilesDir(null).getPath());
        ContentValues m = new ContentValues();
        m.put("ZMOVIEGUID", guid);
        m.put("ZTITLE", "Old Title");
        m.put("ZIMAGEURL", "https://app.video-portal.example/p.jpg");
        app.getContentResolver().insert(VideoDataProvider.MOVIE_URI, m);
        app.getContentResolver().insert(VideoDataProvider.VIDEO_URI, video(guid, "v1", "Trailer one", 0L));
        return app;
    }

    /** The columns of a url-source video row of the movie guid, as the provider inserts them. */
    private static ContentValues video(String guid, String videoId, String title, long dateWatched) {
        ContentValues v = new ContentValues();
        v.put("ZMOVIEGUID", guid);
        v.put("ZVIDEOID", videoId);
        v.put("ZSOURCE", "url");
        v.put("ZTITLE", title);
        v.put("ZFROMSYNC", false);
        // The remaining numeric columns are all 0, so rows differ only in guid, video id, title
        // and watch date.
        for (String k : new String[] {"ZEPISODE", "ZFRAMENT", "ZFEATURE", "ZFLAG", "ZDISPLAYORDER", "ZLASTPOSITION",
                "ZLENGTH", "ZWIDTH", "ZHEIGHT"}) v.put(k, 0);
        v.put("ZDATEWATCHED", dateWatched);
        return v;
    }

    /**
     * Builds and sets up the activity synchronously; anything it loads in the background has to be
     * polled by the caller.
     */
    static ShowFromWXActivity open(Application app, String guid) {
        Intent it = new Intent(app, ShowFromWXActivity.class).setAction("cn.valvonex.messenger.REVIEW_MOVIE")
                .putExtra("movieid", guid);
        return Robolectric.buildActivity(ShowFromWXActivity.class, it).setup().get();
    }

    @Test
    public void movieOpensWithFourTabsVideosAndRefreshedInfo() throws Exception {
        Application app = savedMovie("tt0000001");
        File root = folder.getRoot();
        // The info answer for id tt0000001 carries a new title, plot, year and country.
        TestHost.serve(root, "www.omdbapi.com/index.html", "{\"title\":\"New Title\",\"imdb_id\":\"tt0000001\","
                + "\"plot\":\"A plot.\",\"year\":1999,\"country\":[\"美国\"]}");
        server = TestHost.server(root);
        ShowFromWXActivity activity = open(app, "tt0000001");
        ViewPager pager = activity.findViewById(R.id.pager);
        MainPagerAdapter tabs = (MainPagerAdapter) pager.getAdapter();
        // The pager opens on index 2, the third tab, which holds the video list.
        assertEquals(2, pager.getCurrentItem());
        // Joining the first three tab titles checks all of them in one assertion.
        assertEquals("聚影视", "" + tabs.getPageTitle(0) + tabs.getPageTitle(1) + tabs.getPageTitle(2));
        assertTrue(tabs.getFragment(2) instanceof MovieVideoListFragment);
        MovieVideoListFragment videos = (MovieVideoListFragment) tabs.getFragment(2);
        // The list loads off the main thread, so its count is polled until the single saved video
        // shows.
        assertTrue(TestHost.waitFor(() -> videos.getListAdapter().getCount() == 1));
        assertEquals("Trailer one", ((VideoRecord) videos.getListAdapter().getItem(0)).title);
        assertTrue(TestHost.waitFor(() -> !server.requestsTo("/").isEmpty()));
        // The info request names the movie by its id in query parameter i.
        assertTrue(server.requestsTo("/").get(0).query.contains("i=tt0000001"));
        // The answer's title replaces Old Title in the stored row, and the list header then shows
        // it.
        assertTrue(TestHost.waitFor(() -> "New Title".equals(stored(app, "ZTITLE"))));
        TextView header = videos.getView().findViewById(R.id.textViewMovieTitle);
        assertTrue(TestHost.waitFor(() -> header.getText().toString().contains("New Title")));
    }

    @Test
    public void doubanMovieInfoComesThroughTheServerRuleAndIsReported() throws Exception {
        Application app = savedMovie("1234567");
        File root = folder.getRoot();
        // Version 99 is served next to a config with the same ver, so the app fetches the rules;
        // the douban entry holds two rules, the first with a @suref@ constant and the second
        // without.
        TestHost.serve(root, "app.service.example/etc/suconfigverv3.html", "99");
        TestHost.serve(root, "app.service.example/etc/suconfigv3.js", "{\"ver\":99,\"mPlayerUAs\":{},\"mConfigs\":"
                + "{\"douban\":[{\"sourceConsts\":{\"@su@\":\"https://frodo.douban.com/api/v2/movie/@mid@\","
                + "\"@suref@\":\"https://m.douban.com/movie/subject/@mid@/\"}},"
                + "{\"sourceConsts\":{\"@su@\":\"https://frodo.douban.com/api/v2/subject/@mid@\"}}]}}");
        TestHost.serve(root, "frodo.douban.com/api/v2/movie/1234567", "{\"title\":\"豆瓣片名\",\"original_title\":"
                + "\"Douban Title\",\"id\":\"1234567\",\"image\":\"https://app.video-portal.example/view/small/p1.jpg\",\"summary\":\""
                + new String(new char[120]).replace('\0', 's') + "\"}");
        server = TestHost.server(root);
        open(app, "1234567");
        // The original_title of the answer, not its title, is what gets stored.
        assertTrue(TestHost.waitFor(() -> "Douban Title".equals(stored(app, "ZTITLE"))));
        // The small image is kept as the thumb, and the large one is the photo.
        assertEquals("https://app.video-portal.example/view/thumb/p1.jpg\nhttps://app.video-portal.example/view/photo/p1.jpg",
                stored(app, "ZIMAGEURL"));
        // The first rule's @suref@, with @mid@ filled in, is sent as the Referer of the info
        // request.
        assertEquals("https://m.douban.com/movie/subject/1234567/",
                server.requestsTo("/api/v2/movie/1234567").get(0).headers.get("Referer").get(0));
        // After storing, the info is posted to /push/api.php on service.example, with cmd,
        // movie_id and hash in the body.
        assertTrue(TestHost.waitFor(() -> !server.requestsTo("/push/api.php").isEmpty()));
        assertEquals("service.example", server.requestsTo("/push/api.php").get(0).host);
        String report = server.requestsTo("/push/api.php").get(0).bodyText();
        assertTrue(report, report.contains("cmd=movieInfo") && report.contains("movie_id=1234567") && report.contains("hash="));
        assertFalse("the source's headers stay with the source", server.requestsTo("/push/api.php").get(0).headers.containsKey("Referer"));

        // A movie the first rule has no page for: the second rule, which sets no headers, asks without the first one's.
        MovieInfoLoader.getInstance().loadMovieInfo("7654321", new Handler(Looper.getMainLooper()));
        assertTrue(TestHost.waitFor(() -> !server.requestsTo("/api/v2/subject/7654321").isEmpty()));
        assertFalse(server.requestsTo("/api/v2/subject/7654321").get(0).headers.containsKey("Referer"));
    }

    @Test
    public void doubanInfoRedirectedToAnotherHostGoesThereWithoutTheRuleCookie() throws Exception {
        Application app = savedMovie("7654321"); // an id of its own, as the loader keeps the last answer
        File root = folder.getRoot();
        // The rule's http address sends the request on to the API over https.
        HttpServer redirect = TestHost.localServer(ex -> {
            // Answers 302 toward the same path on the https host, with -1 meaning no response
            // body.
            ex.getResponseHeaders().set("Location", "https://frodo.douban.com" + ex.getRequestURI().getPath());
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        try {
            TestHost.serve(root, "app.service.example/etc/suconfigverv3.html", "99");
            // The rule points at the local redirect server over http and adds a Cookie through
            // @sucookie@ as well as a Referer.
            TestHost.serve(root, "app.service.example/etc/suconfigv3.js", "{\"ver\":99,\"mPlayerUAs\":{},\"mConfigs\":"
                    + "{\"douban\":[{\"sourceConsts\":{\"@su@\":\"http://127.0.0.1:" + redirect.getAddress().getPort()
                    + "/api/v2/movie/@mid@\",\"@sucookie@\":\"bid=1\",\"@suref@\":\"https://m.douban.com/movie/subject/@mid@/\"}}]}}");
            TestHost.serve(root, "frodo.douban.com/api/v2/movie/7654321", "{\"title\":\"豆瓣片名\",\"original_title\":"
                    + "\"Douban Title\",\"id\":\"7654321\"}");
            server = TestHost.server(root);
            open(app, "7654321");
            assertTrue(TestHost.waitFor(() -> "Douban Title".equals(stored(app, "ZTITLE"))));
            StandInServer.Request api = server.requestsTo("/api/v2/movie/7654321").get(0);
            // After the redirect to another host, the request arrives without the rule's Cookie
            // while the Referer is still sent.
            assertNull(api.headers.get("Cookie"));
            assertEquals("https://m.douban.com/movie/subject/7654321/", api.headers.get("Referer").get(0));
        } finally {
            // Stopped in finally, so the redirect server does not outlive a failed assertion.
            redirect.stop(0);
        }
    }

    /**
     * Reads a column of the first movie row; each test saves one movie, so that is the one opened.
     */
    private static String stored(Application app, String column) {
        Cursor c = app.getContentResolver().query(VideoDataProvider.MOVIE_URI, null, null, null, null);
        c.moveToFirst();
        String v = c.getString(c.getColumnIndex(column));
        c.close();
        return v;
    }

    @Test
    public void insertedVideoIsReadBackThroughTheUriItsInsertReturns() throws Exception {
        Application app = savedMovie("tt0000003");
        // Inserts a second video with a long watch date and queries the URI insert returns; the
        // row read back must be v2 with the date unchanged.
        android.net.Uri uri = app.getContentResolver().insert(VideoDataProvider.VIDEO_URI,
                video("tt0000003", "v2", "Trailer two", 1700000000123L));
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("v2", c.getString(c.getColumnIndex("ZVIDEOID")));
            assertEquals(1700000000123L, c.getLong(c.getColumnIndex("ZDATEWATCHED")));
        }
    }
}
