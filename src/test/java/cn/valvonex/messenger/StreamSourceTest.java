/*
 * Checks which address a tapped video row hands to Player2Activity for each place its stream can
 * come from. The sources covered are a file cached by VideoCacheService, a copy on the SMB NAS,
 * the NAS's web server, a plain url row, and the stored address when the site rule finds nothing.
 * Each test stores one movie with one row through VideoCacheDao, opens ShowFromWXActivity by the
 * REVIEW_MOVIE action and taps the row. @Before grants storage permissions, points the storage
 * card at a temporary folder and starts a StandInServer on the same root; @After stops it.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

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
import cn.valvonex.common.entity.MovieInfo;
import cn.valvonex.common.entity.VideoRecord;
import cn.valvonex.messenger.Utility.NasUtility;
import cn.valvonex.messenger.Utility.VideoCacheDao;
import cn.valvonex.messenger.service.VideoCacheService;
import cn.valvonex.player2.Player2Activity;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import standin.StandInServer;

/** J10, the other ways a tapped videos-tab row finds its stream: the local cache, the NAS copy, a plain `url` row. */
@RunWith(RobolectricTestRunner.class)
public class StreamSourceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private Application app;

    @Before
    public void onWifi() throws Exception {
        app = TestHost.loopbackWifi();
        TestHost.connect(app, ConnectivityManager.TYPE_WIFI);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppUtils.setRequestCode(1); // the user allowed mobile data before
        TestHost.chooseStorageCard(app, folder.newFolder("card"));
        // TestHost.serve writes each test's pages under this same temporary root.
        server = TestHost.server(folder.getRoot());
    }

    @After
    public void stop() {
        AppUtils.resetStoredRequestCode();
        server.stop();
    }

    /** Saves a movie with the one video row and opens it (REVIEW_MOVIE) in ShowFromWXActivity. */
    private VideoRecord saveRow(String json) throws Exception {
        MovieInfo movie = new MovieInfo();
        // The movie id blv-src ties this movie to the row below and to the intent in tapRow.
        movie.parseShortJson(new JSONObject("{\"m\":\"blv-src\",\"t\":\"Source Test\"}"));
        VideoCacheDao.insertMovie(app, movie);
        VideoRecord video = new VideoRecord();
        video.parseFrom(new JSONObject(json), "blv-src");
        // The row is stored under blv-src, keyed by its id and site; for example, id c1 with site
        // url is looked up later as c1 and url.
        VideoCacheDao.insertVideos(app, "blv-src", new VideoRecord[]{video}, false);
        return video;
    }

    /** Opens the movie page, taps its video row and returns the intent the player is started with. */
    private Intent tapRow() throws Exception {
        Intent open = new Intent("cn.valvonex.messenger.REVIEW_MOVIE").putExtra("movieid", "blv-src");
        ShowFromWXActivity activity = Robolectric.buildActivity(ShowFromWXActivity.class, open).setup().get();
        PlayVideoTest.tapVideoRow(activity);
        // The player may start only after background work, so the started activity is polled for
        // before it is taken.
        assertTrue(TestHost.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        Intent play = shadowOf(activity).getNextStartedActivity();
        // Fails if the tap started any activity other than the player.
        assertEquals(Player2Activity.class.getName(), play.getComponent().getClassName());
        return play;
    }

    @Test
    public void cachedVideoPlaysFromLocalServer() throws Exception {
        TestHost.serve(folder.getRoot(), "app.videosite.example/v/c1.mp4", "cached video");
        VideoRecord rec = saveRow("{\"id\":\"c1\",\"s\":\"url\",\"t\":\"Episode 1\",\"su\":\"http://app.videosite.example/v/c1.mp4\"}");
        // Queues a cache request; the next line starts the service by hand with the intent that
        // was recorded.
        VideoCacheService.startCaching(app, rec, "requestcache");
        Robolectric.buildService(VideoCacheService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits until a cursor for movie blv-src, id c1 and site url holds one row.
        assertTrue(TestHost.waitFor(() -> VideoCacheDao.getVideoByKey(app.getContentResolver(), "blv-src", "c1", "url").getCount() == 1));

        // The cached copy plays through a local address whose path is the key c1@url, with @
        // escaped as %40, then s.mp4.
        assertEquals("http://127.0.0.2:58080/c1%40url/s.mp4", tapRow().getDataString());
    }

    /** Sets the SMB NAS in the settings, syncs a copy of the row there as the app does, and starts the cache service. */
    private SmbFile nasHolds(String key) throws Exception {
        // nanoTime gives every call its own folder on the NAS.
        String nasPath = "nas/play" + System.nanoTime() + "/";
        AppUtils.setStringPref(app, "pref_smb_server_ip", VideoCacheTest.NAS);
        AppUtils.setStringPref(app, "pref_smb_app_path", nasPath);
        File copy = folder.newFolder(key);
        Files.write(new File(copy, "s.mp4").toPath(), "nas video".getBytes());
        // Exports the folder under vs/<key>/ in the app path, the same layout the returned SmbFile
        // points at.
        assertTrue(NasUtility.exportToNas(app, copy, "vs/" + key + "/"));
        // The app starts its cache service on start, which looks at the NAS.
        VideoCacheService.startService(app);
        Robolectric.buildService(VideoCacheService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Returns only once the service has connected to the NAS, so the tap that follows can find
        // the copy.
        assertTrue(TestHost.waitFor(NasUtility::isNasConnected));
        // The folder is opened as user GUEST with an empty password.
        return new SmbFile("smb://" + VideoCacheTest.NAS + "/" + nasPath + "vs/" + key + "/", new NtlmPasswordAuthentication(null, "GUEST", ""));
    }

    @Test
    public void nasCopyPlaysThroughLocalServer() throws Exception {
        saveRow("{\"id\":\"n1\",\"s\":\"yk\",\"t\":\"Episode 1\"}");
        nasHolds("n1@yk");
        // A NAS copy plays through the local server under ~nas, escaped as %7E, then the key n1@yk
        // and s.mp4.
        assertEquals("http://127.0.0.2:58080/%7Enas/n1%40yk/s.mp4", tapRow().getDataString());
        assertTrue(TestHost.waitFor(() -> "NAS播放".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void nasWebServerCopyPlaysDirectly() throws Exception {
        saveRow("{\"id\":\"n2\",\"s\":\"yk\",\"t\":\"Episode 1\"}");
        // The NAS's web server serves the share's folder.
        for (SmbFile f : nasHolds("n2@yk").listFiles()) {
            try (InputStream in = f.getInputStream()) {
                TestHost.serve(folder.getRoot(), "app.videosite.example/nas/n2@yk/" + f.getName(), new String(in.readAllBytes()));
            }
        }
        // With this preference set, the NAS web address is played directly instead of the local
        // server path, and a different toast is shown.
        AppUtils.setStringPref(app, "pref_nas_video_http_url", "http://app.videosite.example/nas/");
        assertEquals("http://app.videosite.example/nas/n2%40yk/s.mp4", tapRow().getDataString());
        assertTrue(TestHost.waitFor(() -> "NAS HTTP播放".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void urlRowPlaysItsAddress() throws Exception {
        saveRow("{\"id\":\"u1\",\"s\":\"url\",\"t\":\"Episode 1\",\"su\":\"https://app.videosite.example/media/u1.mp4\"}");
        // A url row plays its su address unchanged.
        assertEquals("https://app.videosite.example/media/u1.mp4", tapRow().getDataString());
    }

    @Test
    public void siteRowWhoseRuleFindsNothingPlaysItsStoredAddress() throws Exception {
        PlayVideoTest.serveConfig(folder.getRoot(), PlayVideoTest.CONFIG);
        TestHost.serve(folder.getRoot(), "app.videosite.example/v/gone.html", "<html>This video was removed.</html>");
        saveRow("{\"id\":\"gone\",\"s\":\"yk\",\"t\":\"Episode 1\",\"su\":\"https://app.videosite.example/media/kept.mp4\"}");
        // The page yields no stream, so the row's stored su address is played.
        assertEquals("https://app.videosite.example/media/kept.mp4", tapRow().getDataString());
        // One page fetch shows the rule was tried once before the stored address was used.
        assertEquals(1, server.requestsTo("/v/gone.html").size());
    }
}
