package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import cn.valvonex.common.entity.VideoRecord;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import cn.sharesdk.framework.Platform;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** J12 (share the videos of a movie) and J13 (like a video), from the video tab of the movie screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWebView.class)
public class ShareAndLikeTest {

    /**
     * A small PNG served as the poster so the image view gets a real drawable; shares carry the
     * poster as image data.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set by openMovie; stop checks for null because a test may fail before the server starts.
     */
    private StandInServer server;
    private ShowFromWXActivity activity;
    private MovieVideoListFragment videos;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** The movie screen on its video tab, once the movie info and the poster have come in. */
    private Application openMovie(boolean likeAccepted) throws Exception {
        // Starts from the movie saved by MovieDetailTest's helper under the id tt0000003.
        Application app = MovieDetailTest.savedMovie("tt0000003");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        File root = folder.getRoot();
        TestHost.serve(root, "www.omdbapi.com/index.html", "{\"title\":\"Shared Movie\",\"imdb_id\":\"tt0000003\","
                + "\"plot\":\"P.\",\"year\":2001}");
        if (likeAccepted) TestHost.serve(root, "push.example/push/api.php", "ok");
        // The host directory must exist before the poster file can be written into it.
        new File(root, "app.video-portal.example").mkdirs();
        Files.write(new File(root, "app.video-portal.example/p.jpg").toPath(), PNG);
        server = TestHost.server(root);
        activity = MovieDetailTest.open(app, "tt0000003");
        ViewPager pager = activity.findViewById(R.id.pager);
        // Page 2 of the pager is the video tab; the fragment is taken from the pager's adapter.
        videos = (MovieVideoListFragment) ((MainPagerAdapter) pager.getAdapter()).getFragment(2);
        // Waits until the movie info load is over and the one video is listed, so the later taps
        // find their rows.
        assertTrue(TestHost.waitFor(() -> !ShowFromWXActivity.sharedState.loadingMovieInfo
                && videos.getListAdapter().getCount() == 1));
        ImageView poster = activity.findViewById(R.id.imageViewPoster);
        // The poster must have loaded too, since the shared message carries image data.
        assertTrue(TestHost.waitFor(() -> poster.getDrawable() != null));
        return app;
    }

    private View rowOfFirstVideo() {
        ListView list = videos.getListView();
        // The ListView's adapter counts one row before the first video, so position 1 there is the
        // video that position 0 of the fragment's adapter holds.
        return list.getAdapter().getView(1, null, list);
    }

    @Test
    public void shareToWeChatSendsTheVideoLink() throws Exception {
        openMovie(true);
        shareTo(0);
        // Exactly one share must have been sent, and to the platform at target position 0.
        assertEquals(1, Platform.shared.size());
        Platform.ShareParams sent = Platform.shared.get(0);
        assertEquals("Wechat", sent.platform);
        assertEquals("Trailer one", sent.title);
        assertNotNull(sent.imageData);
        // The link must start with the share page followed by #uri=valvonex, the app link the next
        // test decodes.
        assertTrue(sent.url, sent.url.startsWith("https://app.video-portal.example/douban.com/s/share.html#uri=valvonex"));
    }

    /** Shares the movie's one video through the two dialogs, to the target at that place. */
    private void shareTo(int target) throws Exception {
        // Cleared first so the size checks count only this share.
        Platform.shared.clear();
        clickShare();
        AlertDialog choose = (AlertDialog) TestHost.dialogTitled(activity.getString(R.string.title_videos_to_choose));
        // The positive button accepts the video dialog as it opens, with the one video.
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String targetsTitle = activity.getString(R.string.title_targets_to_choose);
        assertTrue(TestHost.waitFor(() -> TestHost.dialogTitled(targetsTitle) != null));
        ((AlertDialog) TestHost.dialogTitled(targetsTitle)).getListView().performItemClick(null, target, target);
        // The wait's result is ignored because some targets never send a share; callers check the
        // size themselves.
        TestHost.waitFor(() -> Platform.shared.size() == 1);
    }

    @Test
    public void sharedLinkOpensTheMovieAndItsVideo() throws Exception {
        Application app = openMovie(true);
        shareTo(2);
        assertEquals("QQ", Platform.shared.get(0).platform);
        // The app link follows #uri= in the share URL, URL-encoded; adding 5 skips those five
        // characters before decoding.
        String link = Uri.decode(Platform.shared.get(0).url.substring(Platform.shared.get(0).url.indexOf("#uri=") + 5));
        // The first screen is finished so the new one is built from the link alone.
        activity.finish();
        ShowFromWXActivity shown = Robolectric.buildActivity(ShowFromWXActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        assertEquals("tt0000003", ShowFromWXActivity.sharedState.currentMovie.guid);
        ViewPager pager = shown.findViewById(R.id.pager);
        // Page 3 lists the videos that came with the message, filled from the link.
        ListFragment messageVideos = (ListFragment) ((MainPagerAdapter) pager.getAdapter()).getFragment(3);
        assertTrue(TestHost.waitFor(() -> messageVideos.getListAdapter().getCount() == 1));
        assertEquals("Trailer one", ((VideoRecord) messageVideos.getListAdapter().getItem(0)).title);
    }

    @Test
    public void tooLongLinkAsksFirstAndWifiPushGoesToThePushDialog() throws Exception {
        Application app = openMovie(true);
        ContentValues longTitle = new ContentValues();
        // new char[2100] is 2100 NUL characters, each replaced by x, giving a title long enough to
        // make the share link too long.
        longTitle.put("ZTITLE", new String(new char[2100]).replace('\0', 'x'));
        // The title is changed through the content provider; the wait below confirms the list
        // picked up the new row.
        app.getContentResolver().update(VideoDataProvider.VIDEO_URI, longTitle, "ZVIDEOID=?", new String[] {"v1"});
        assertTrue(TestHost.waitFor(() -> ((VideoRecord) videos.getListAdapter().getItem(0)).title.length() == 2100));
        shareTo(0);
        // Nothing is sent while the too-long dialog shows; its negative button shares anyway, as
        // the size reaching 1 confirms.
        assertEquals(0, Platform.shared.size());
        AlertDialog tooLong = (AlertDialog) TestHost.dialogTitled("分享出现问题");
        tooLong.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(TestHost.waitFor(() -> Platform.shared.size() == 1));
        // Target 3 is expected to open the Wi-Fi push target dialog instead of sending a share.
        shareTo(3);
        assertNotNull(TestHost.dialogTitled(activity.getString(R.string.title_wifi_push_targets_to_choose)));
        assertEquals(0, Platform.shared.size());
    }

    @Test
    public void likeRefusedByTheServerKeepsTheLikeButton() throws Exception {
        Application app = openMovie(false);
        // The like button is found in the row view built for the first video.
        View like = rowOfFirstVideo().findViewById(R.id.imageButtonLike);
        like.performClick();
        assertTrue(TestHost.waitFor(() -> !server.requestsTo("/push/api.php").isEmpty()));
        Thread.sleep(1000); // the refused post comes back to the main looper
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, like.getVisibility());
    }

    @Test
    public void likePostsTheVideoToThePushServer() throws Exception {
        Application app = openMovie(true);
        ContentValues length = new ContentValues();
        // 1500 is later expected as the l field of the post body.
        length.put("ZLENGTH", 1500);
        app.getContentResolver().update(VideoDataProvider.VIDEO_URI, length, "ZVIDEOID=?", new String[] {"v1"});
        assertTrue(TestHost.waitFor(() -> ((VideoRecord) videos.getListAdapter().getItem(0)).length == 1500));
        View row = rowOfFirstVideo();
        View like = row.findViewById(R.id.imageButtonLike);
        like.performClick();
        // An accepted like hides the button, so GONE marks that the server's answer came back.
        assertTrue(TestHost.waitFor(() -> like.getVisibility() == View.GONE));
        StandInServer.Request post = server.requestsTo("/push/api.php").get(0);
        assertEquals("POST", post.method);
        assertEquals("push.example", post.host);
        // Wrapping the form body in & lets each field be matched as &name=value& wherever it sits,
        // without one name matching inside another.
        String body = "&" + post.bodyText() + "&";
        assertTrue(body, body.contains("&cmd=share&") && body.contains("&id=v1&"));
        // n=0 because the liked video is the first and only one in display order.
        assertTrue("l is the length, n the display order: " + body, body.contains("&l=1500&") && body.contains("&n=0&"));
    }

    private void clickShare() {
        ListView list = videos.getListView();
        // The footer is the last row of the list adapter; its touchables are searched for the
        // button labelled with the share string.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        for (View b : footer.getTouchables()) {
            if (b instanceof Button && activity.getString(R.string.share_it).contentEquals(((Button) b).getText())) {
                b.performClick();
                return;
            }
        }
        throw new AssertionError("no share button");
    }
}
