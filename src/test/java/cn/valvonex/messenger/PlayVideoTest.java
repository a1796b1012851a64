/*
 * Plays a saved video end to end: a movie with one video of site yk is inserted through
 * VideoCacheDao and opened, the config server supplies a rule that fetches the video page and
 * pulls a .mp4 address out of it with a regex, and a tap on the row starts Player2Activity with
 * that address. The setup before each test puts the device on Wi-Fi, resets the stored request
 * code and picks a card folder, and every tap then answers the mobile-data question first. The
 * first test also runs the player and hands its result back to save the resume point; the second
 * plays an address with no path, then a cached copy.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.VideoView;

import android.os.Looper;

import java.io.File;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.util.AppUtils;
import cn.valvonex.common.entity.MovieInfo;
import cn.valvonex.common.entity.VideoRecord;
import cn.valvonex.messenger.Utility.VideoCacheDao;
import cn.valvonex.messenger.Utility.VideoCacheManager;
import cn.valvonex.player2.Player2Activity;
import standin.StandInServer;

/** J10: a row of the videos tab plays its stream, resolved online by a rule from the config server, in the built-in player. */
@RunWith(RobolectricTestRunner.class)
public class PlayVideoTest {

    /** A server config (ver 58) whose rule for site "yk" reads the stream address out of the video page. */
    static final String CONFIG = "{\"ver\":58,\"mPlayerUAs\":{},\"mConfigs\":{\"yk\":[{\"goals\":[\"@su@\"],"
            + "\"sourceHttps\":[{\"goal\":\"@html@\",\"provides\":{\"@html@\":\"@\"},\"url\":\"https://app.videosite.example/v/@vid@.html\",\"followRedirects\":true}],"
            + "\"parseItems\":[{\"goal\":\"@su@\",\"provides\":[\"@su@\"],\"parseType\":\"regex\",\"source\":\"@html@\",\"query\":\"src=\\\"([^\\\"]+\\\\.mp4)\\\"\",\"params\":[\"1\",\"1\"]}]}]}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;

    /**
     * The card folder comes from the temporary folder, so every test starts with an empty card.
     */
    @Before
    public void onWifi() throws Exception {
        TestHost.loopbackWifi();
        AppUtils.resetStoredRequestCode();
        TestHost.connect(RuntimeEnvironment.getApplication(), ConnectivityManager.TYPE_WIFI);
        TestHost.chooseStorageCard(RuntimeEnvironment.getApplication(), folder.newFolder("card"));
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * Serves version 58 next to the config, so the app fetches it; CONFIG itself also carries ver
     * 58.
     */
    static void serveConfig(File root, String config) throws Exception {
        TestHost.serve(root, "app.service.example/etc/suconfigverv3.html", "58");
        TestHost.serve(root, "app.service.example/etc/suconfigv3.js", config);
    }

    /** Saves a movie with one video of site "yk" and opens it (REVIEW_MOVIE) in ShowFromWXActivity. */
    static ShowFromWXActivity openMovie(String source, String videoId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MovieInfo movie = new MovieInfo();
        movie.parseShortJson(new JSONObject("{\"m\":\"blv-test\",\"t\":\"Test Movie\"}"));
        VideoCacheDao.insertMovie(app, movie);
        VideoRecord video = new VideoRecord();
        // The video's id and source are taken from the arguments, its title is Episode 1, and it
        // belongs to movie blv-test.
        video.parseFrom(new JSONObject("{\"id\":\"" + videoId + "\",\"s\":\"" + source + "\",\"t\":\"Episode 1\"}"), "blv-test");
        VideoCacheDao.insertVideos(app, "blv-test", new VideoRecord[]{video}, false);
        // Stores a watch position of 120000 ms, so the player is expected to start at 2:00.
        VideoCacheDao.updateWatchProgress(app, videoId, source, 120000, System.currentTimeMillis());
        Intent intent = new Intent("cn.valvonex.messenger.REVIEW_MOVIE");
        intent.putExtra("movieid", "blv-test");
        return Robolectric.buildActivity(ShowFromWXActivity.class, intent).setup().get();
    }

    /** The device makes the VideoView's surface once the window shows; Robolectric is told to. */
    /** Waits for the movie page of the activity and returns the view of its first video row. */
    static View videoRow(ShowFromWXActivity activity) throws InterruptedException {
        assertTrue(TestHost.waitFor(() -> activity.getCurrentFragment() instanceof MovieDetailFragment
                && ((MovieDetailFragment) activity.getCurrentFragment()).getView() != null));
        ListView list = ((MovieDetailFragment) activity.getCurrentFragment()).getListView();
        // Walks past leading rows that are not VideoRecord; the child index is that adapter
        // position minus the first visible position.
        int row = 0;
        while (!(list.getItemAtPosition(row) instanceof VideoRecord)) row++;
        return list.getChildAt(row - list.getFirstVisiblePosition());
    }

    /** Taps the first video row of the movie page, as the user plays it. */
    static void tapVideoRow(ShowFromWXActivity activity) throws InterruptedException {
        View row = videoRow(activity);
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        // Clicks through the list with the row's own position and id, as a user tap would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Answers the question asked before playing on Wi-Fi while mobile data is on: go ahead. */
    static void allowMobileData() throws InterruptedException {
        assertTrue(TestHost.waitFor(() -> TestHost.dialogTitled("存在手机网络数据连接") != null));
        ((AlertDialog) TestHost.dialogTitled("存在手机网络数据连接")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Finds the player's VideoView in its window and calls surfaceCreated on every callback of the
     * fake holder, then idles the main looper so work posted from those callbacks runs.
     */
    static VideoView surfaceReady(Activity player) {
        VideoView view = find(player.getWindow().getDecorView());
        SurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /**
     * Depth-first search of the view tree; returns null when no VideoView is found.
     */
    private static VideoView find(View v) {
        if (v instanceof VideoView) return (VideoView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                VideoView found = find(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** Serves the rules and the page of video "abc" naming src, taps its row and waits for the player to start. */
    private ShowFromWXActivity tapRowOfPageWithVideo(String src) throws Exception {
        File root = folder.getRoot();
        serveConfig(root, CONFIG);
        // The page holds a video tag whose src the rule's regex captures, since it ends in .mp4.
        TestHost.serve(root, "app.videosite.example/v/abc.html", "<html><video src=\"" + src + "\"></video></html>");
        server = TestHost.server(root);
        ShowFromWXActivity activity = openMovie("yk", "abc");
        tapVideoRow(activity);
        // Wi-Fi with mobile data on: the app asks first.
        allowMobileData();
        // peek leaves the started intent queued for the caller to read.
        assertTrue(TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return activity;
    }

    @Test
    public void rowPlaysStreamFoundByOnlineRuleAndSavesPosition() throws Exception {
        ShowFromWXActivity activity = tapRowOfPageWithVideo("https://app.videosite.example/media/abc.mp4");
        // The player was started for a result, which is how the watch position comes back to this
        // screen.
        Intent play = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Player2Activity.class.getName(), play.getComponent().getClassName());
        assertEquals("https://app.videosite.example/media/abc.mp4", play.getDataString());
        // The page was fetched at the rule's url with @vid@ replaced by abc.
        assertEquals("/v/abc.html", server.requestsTo("/v/abc.html").get(0).path);

        // The row was last left at 2:00, so the player starts there; the user leaves it again.
        assertEquals(120000, play.getIntExtra("position", 0));
        // Builds the player from the very intent the movie screen started.
        ActivityController<Player2Activity> controller = Robolectric.buildActivity(Player2Activity.class, play).setup();
        Player2Activity player = controller.get();
        surfaceReady(player);
        player.finish(); // what Back does to a player that is not its task's root
        controller.pause().stop().destroy();
        // The player's result code and intent are handed to the movie screen by hand.
        shadowOf(activity).receiveResult(play, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertEquals("已保存下次续播点", ShadowToast.getTextOfLatestToast());
        // Read back by movie, video id and site; 120000 & ~0xFF is 119808, since 120000 is 0x1D4C0
        // and clearing its low byte drops 0xC0, that is 192.
        VideoRecord saved = VideoCacheDao.getVideoByKey(activity.getContentResolver(), "blv-test", "abc", "yk");
        // The playlist index (0) sits in the low byte of the saved position.
        assertEquals(120000 & ~0xFF, saved.initialPlaybackTime);
    }

    @Test
    public void addressWithoutPathPlaysAndCachedCopyAnswersOnTheMainThread() throws Exception {
        // The address has only a query and no path, yet reaches the player unchanged.
        ShowFromWXActivity activity = tapRowOfPageWithVideo("https://app.videosite.example?v=abc.mp4");
        assertEquals("https://app.videosite.example?v=abc.mp4", shadowOf(activity).getNextStartedActivityForResult().intent.getDataString());

        // Cached on the card, the row plays the local copy; with casting on and no casting app the user is told so.
        Context app = RuntimeEnvironment.getApplication();
        // Configures the cache manager on the card's cache dir, then creates an empty s.mp4 in the
        // done folder keyed by video abc and site yk, which is what marks the row as cached.
        VideoCacheManager.getInstance().configure(app, AppUtils.getVideoCacheDir(app));
        File copy = new File(VideoCacheManager.resolveDoneRoot(AppUtils.getVideoCacheDir(app)) + VideoCacheManager.buildKey("abc", "yk"), "s.mp4");
        assertTrue(copy.getParentFile().mkdirs() && copy.createNewFile());
        // With projecting on and no app registered for video URLs, the tap ends in a toast instead
        // of starting a player.
        AppUtils.setProjecting(app, true);
        tapVideoRow(activity);
        assertTrue(TestHost.waitFor(() -> "未找到视频播放器app".equals(ShadowToast.getTextOfLatestToast())));
    }
}
