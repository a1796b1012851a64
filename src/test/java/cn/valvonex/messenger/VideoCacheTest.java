/*
 * Tests the video cache service. Each test saves a movie with one video row, sends that row's
 * cache command to VideoCacheService and waits on the main looper for the results. It checks the
 * cached files under streamcache/done, the row's count field, the "cachenotification" events
 * broadcast to rows, and the files StandInServer was asked for. setUp gives every test a loopback
 * Wi-Fi connection, storage permissions and a server. A test then serves the streams it needs and,
 * for the NAS, sets the SMB preferences. The service is built once through Robolectric with start
 * id 1. Later commands reach that same instance through onStartCommand with start id 2.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageButton;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AppUtils;
import cn.valvonex.common.entity.MovieInfo;
import cn.valvonex.common.entity.VideoRecord;
import cn.valvonex.messenger.Utility.VideoCacheDao;
import cn.valvonex.messenger.Utility.VideoCacheManager;
import cn.valvonex.messenger.service.VideoCacheService;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbFile;
import standin.StandInServer;

/**
 * J11: the cache command of a video row starts VideoCacheService, which downloads the stream from the video site
 * into the cache folder, marks the row cached, and copies the folder to the SMB NAS (samba on 127.0.0.1:4450,
 * started by .ci/run).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCacheTest {

    /**
     * Host and port used both in the "pref_smb_server_ip" preference and in the SMB URL the test
     * reads back.
     */
    static final String NAS = "127.0.0.1:4450";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    private Application app;

    /**
     * Every test starts connected on Wi-Fi; a test that needs mobile data calls connect again.
     */
    @Before
    public void setUp() throws Exception {
        app = TestHost.loopbackWifi();
        TestHost.connect(app, ConnectivityManager.TYPE_WIFI);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server = TestHost.server(folder.getRoot());
    }

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /** The service started by the row's cache command. */
    private VideoCacheService service;

    /** The cache events broadcast to the rows, in order. */
    private String events() {
        // Joins the "cachenotification" extras with single spaces, for example "cachepercentage
        // cachepercentage cachecompleted", so endsWith checks the latest event.
        StringBuilder sb = new StringBuilder();
        // A copy, taken under the list's lock: the service's threads keep broadcasting.
        for (Intent b : new ArrayList<>(shadowOf(app).getBroadcastIntents())) {
            if ("cachenotification".equals(b.getAction())) sb.append(sb.length() > 0 ? " " : "").append(b.getStringExtra("cachenotification"));
        }
        return sb.toString();
    }

    /** The intent the app sent to start the service with that action (skipping the service's own toasts and stops). */
    private Intent started(String action) {
        // Started-service intents are consumed as they are read. Intents with another
        // "cacheaction" are dropped and will not be returned later.
        Intent i = shadowOf(app).getNextStartedService();
        while (!action.equals(i.getStringExtra("cacheaction"))) {
            i = shadowOf(app).getNextStartedService();
        }
        return i;
    }

    /** Saves a movie with the one video row, as the movie page does. */
    private VideoRecord saveRow(String videoId, String streamUrl) {
        // The row's guid, video id and source id are the key that cacheCount and doneFile use
        // later. The movie is inserted before its videos.
        VideoRecord rec = new VideoRecord();
        rec.movieGuid = "blv-cachetest";
        rec.sourceId = "url";
        rec.videoId = videoId;
        rec.title = "Ep " + videoId;
        rec.streamUrl = VideoRecord.joinWithSpace(null, streamUrl);
        MovieInfo movie = new MovieInfo();
        movie.guid = rec.movieGuid;
        movie.title = "Cache test";
        VideoCacheDao.insertMovie(app, movie);
        VideoCacheDao.insertVideos(app, rec.movieGuid, new VideoRecord[] { rec }, false);
        return rec;
    }

    /** Starts the service with the cache command sent for the row. */
    private void startService() {
        // create() and startCommand(0, 1) run the service's start-up with start id 1, and get()
        // keeps the instance for later commands.
        service = Robolectric.buildService(VideoCacheService.class, started("requestcache")).create().startCommand(0, 1).get();
    }

    /** Saves the row and sends its cache command straight to the service. */
    private VideoRecord cache(String videoId, String streamUrl) {
        // startCaching queues a start intent with the given action; startService then takes that
        // intent and runs it.
        VideoRecord rec = saveRow(videoId, streamUrl);
        VideoCacheService.startCaching(app, rec, "requestcache");
        startService();
        return rec;
    }

    /**
     * Gives <cache dir>/streamcache/done/<key>/<name>. For v1 from "url" the first test expects
     * the key "v1@url". An empty name gives the row's folder.
     */
    private File doneFile(VideoRecord rec, String name) {
        return new File(AppUtils.getVideoCacheDir(app) + "/streamcache/done/"
                + VideoCacheManager.buildKey(rec.videoId, rec.sourceId) + "/" + name);
    }

    /**
     * Returns -1 when the row is missing. The tests read the count as the cache state: 1 cached, 8
     * queued off Wi-Fi, 4 failed, 0 cleared.
     */
    private static int cacheCount(Application app, VideoRecord rec) {
        VideoRecord row = VideoCacheDao.getVideoByKey(app.getContentResolver(), rec.movieGuid, rec.videoId, rec.sourceId);
        return row == null ? -1 : row.getCount();
    }

    @Test
    public void mp4IsCachedAndCopiedToNas() throws Exception {
        // A new folder each run, so a copy left on the NAS by an earlier run cannot satisfy the
        // length check.
        String nasPath = "nas/cache" + System.nanoTime() + "/";
        AppUtils.setStringPref(app, "pref_smb_server_ip", NAS);
        AppUtils.setStringPref(app, "pref_smb_app_path", nasPath);
        TestHost.chooseStorageCard(app, folder.newFolder("card"));
        // Each byte is the low eight bits of i*7 (i = 37 gives 259, stored as 3), so a shifted or
        // truncated copy fails the byte comparison.
        byte[] video = new byte[300000];
        for (int i = 0; i < video.length; i++) video[i] = (byte) (i * 7);
        File src = new File(folder.getRoot(), "app.videosite.example/v/film.mp4");
        src.getParentFile().mkdirs();
        Files.write(src.toPath(), video);

        // The row is saved first with the same guid and video id that the message link below
        // carries, so the click refers to this row.
        VideoRecord rec = saveRow("v1", "http://app.videosite.example/v/film.mp4");
        // The app's start runs the cache service (MainActivity does), then the user opens a message of the
        // movie and taps the cache button of its video row.
        VideoCacheService.startService(app);
        // Takes the intent that startService queued and runs the service from it, as the app's
        // start does.
        service = Robolectric.buildService(VideoCacheService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        ShowFromWXActivity activity = (ShowFromWXActivity) MessageLinkTest.open(MessageLinkTest.link("title=Cache&json=" + Uri.encode(
                "{\"ms\":[{\"m\":\"blv-cachetest\",\"t\":\"Cache test\",\"v\":[{\"id\":\"v1\",\"s\":\"url\",\"t\":\"Ep v1\","
                + "\"su\":\"http://app.videosite.example/v/film.mp4\"}]}]}")));
        View cacheButton = PlayVideoTest.videoRow(activity).findViewById(R.id.imageButtonCache);
        assertTrue(cacheButton.isShown());
        cacheButton.performClick();
        // The click queued a "requestcache" start, which is handed to the running service with
        // start id 2.
        service.onStartCommand(started("requestcache"), 0, 2);

        File local = doneFile(rec, "s.mp4");
        // The row is marked cached just before the event is sent.
        assertTrue("no cached file", TestHost.waitFor(() -> local.isFile() && cacheCount(app, rec) == 1 && events().endsWith("cachecompleted")));
        assertArrayEquals(video, Files.readAllBytes(local.toPath()));
        // After caching, the row's primary stream points at the relative cached file <key>/s.mp4
        // instead of the site URL.
        assertEquals("v1@url/s.mp4", VideoCacheDao.getVideoByKey(app.getContentResolver(), rec.movieGuid, "v1", "url").getPrimaryStreamUrl());
        // The service runs in the foreground while caching, and this is the title of its
        // notification.
        assertEquals("正在缓存视频", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        assertTrue(events().contains("cachepercentage"));
        // The view is looked up again, and its drawable is polled because the icon changes after
        // the event reaches the open page.
        ImageButton icon = PlayVideoTest.videoRow(activity).findViewById(R.id.imageButtonCache);
        assertTrue("the open page's row shows the cached icon",
                TestHost.waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_filmcached));

        // The NAS copy lands under <app path>vs/<key>/s.mp4. Access is as user GUEST with a null
        // domain and an empty password.
        SmbFile onNas = new SmbFile("smb://" + NAS + "/" + nasPath + "vs/v1@url/s.mp4", new NtlmPasswordAuthentication(null, "GUEST", ""));
        assertTrue("not copied to the NAS", TestHost.waitFor(() -> {
            try {
                // Lookup errors while the copy is still on its way count as not yet copied, so
                // polling goes on.
                return onNas.exists() && onNas.length() == video.length;
            } catch (Exception e) {
                return false;
            }
        }));
        try (InputStream in = onNas.getInputStream()) {
            assertArrayEquals(video, in.readAllBytes());
        }
    }

    @Test
    public void queuedOffWifiContinuesWhenWifiReturns() throws Exception {
        // The network is mobile before the command is sent, so the job waits instead of
        // downloading.
        TestHost.connect(app, ConnectivityManager.TYPE_MOBILE);
        TestHost.serve(folder.getRoot(), "app.videosite.example/v/later.mp4", "later video");

        VideoRecord rec = cache("v3", "http://app.videosite.example/v/later.mp4");
        // Count 8 marks the row as queued. The job is saved as a file under streamcache/work/jobs,
        // holding the stream URL, and nothing has been fetched yet.
        assertTrue(TestHost.waitFor(() -> cacheCount(app, rec) == 8));
        File jobs = new File(AppUtils.getVideoCacheDir(app) + "/streamcache/work/jobs");
        File[] saved = jobs.listFiles();
        assertEquals(1, saved.length);
        assertTrue(new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8).contains("later.mp4"));
        assertTrue(server.requestsTo("/v/later.mp4").isEmpty());

        TestHost.connect(app, ConnectivityManager.TYPE_WIFI);
        // Wi-Fi is made the active network before the supplicant-connected broadcast, so the
        // service sees Wi-Fi when it reacts and resumes the saved job.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, true));
        assertTrue(TestHost.waitFor(() -> doneFile(rec, "s.mp4").isFile() && cacheCount(app, rec) == 1));
        assertTrue("job file left", TestHost.waitFor(() -> jobs.listFiles().length == 0));
    }

    /** Sends the row's clear command ("清除", or "忽略NAS" when forced) to the service. */
    private void command(VideoRecord rec, String action) {
        // Like cache(), but the command goes to the already running service with start id 2.
        VideoCacheService.startCaching(app, rec, action);
        service.onStartCommand(started(action), 0, 2);
    }

    @Test
    public void clearKeepsACopyTheNasHasNotGotUnlessForced() throws Exception {
        AppUtils.setStringPref(app, "pref_smb_server_ip", NAS);
        AppUtils.setStringPref(app, "pref_smb_app_path", "noshare/"); // the NAS has no such share
        TestHost.serve(folder.getRoot(), "app.videosite.example/v/short.mp4", "short video");
        VideoRecord rec = cache("v4", "http://app.videosite.example/v/short.mp4");
        File dir = doneFile(rec, "");
        // The user clears once the job is over: the manager asks the service to stop when no job is left.
        // A finished job still in the queue counts as idle, so an earlier clear would start it again.
        assertTrue(TestHost.waitFor(() -> cacheCount(app, rec) == 1 && shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> "stopcacheservice".equals(i.getStringExtra("cacheaction")))));

        // With the share unreachable, a plain clear keeps the folder. The service reports this
        // through a toast intent passed to startService under "cacheservicetoast", so queued
        // starts are drained until that text shows up.
        command(rec, "clearcache");
        assertTrue(TestHost.waitFor(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if ("请确保NAS可用，然后再尝试删除。".equals(i.getStringExtra("cacheservicetoast"))) return true;
            }
            return false;
        }));
        assertTrue(dir.isDirectory());
        assertEquals(1, cacheCount(app, rec));

        // The forced clear removes the folder even though no NAS copy exists. It resets the count
        // to 0 and ends with a "cachecleared" event.
        command(rec, "clear_cache_force");
        assertTrue(events(), TestHost.waitFor(() -> !dir.exists() && cacheCount(app, rec) == 0 && events().endsWith("cachecleared")));
    }

    @Test
    public void missingStreamIsTriedThreeTimesThenMarkedFailed() throws Exception {
        // Nothing is served at this path, so every try fails.
        VideoRecord rec = cache("v5", "http://app.videosite.example/v/gone.mp4");
        // The failed state is stored just before its event is sent.
        BooleanSupplier failed = () -> cacheCount(app, rec) == 4 && events().endsWith("cacheflawed");
        // Three tries can take longer than one 10 s window; the second waitFor runs only if the
        // first gave up, allowing up to 20 s.
        assertTrue(TestHost.waitFor(failed) || TestHost.waitFor(failed));
        // The last broadcast is the failure event, and it carries the error text in
        // "errordescription".
        Intent flawed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("无法获取视频流内容类型(fail_get_content_type)。", flawed.getStringExtra("errordescription"));
        int probes = 0;
        for (StandInServer.Request r : server.requestsTo("/v/gone.mp4")) {
            // Each try starts with a two-byte range request for bytes 0 to 1, so counting those
            // counts the tries.
            if ("bytes=0-1".equals(r.headers.get("Range").get(0))) probes++;
        }
        assertEquals(3, probes);
        // A failed job leaves no done folder behind.
        assertTrue(!doneFile(rec, "").exists());
    }

    @Test
    public void playlistSegmentsAreCachedWithRewrittenPlaylist() throws Exception {
        // The playlist lists two relative segments under the same folder as the playlist.
        TestHost.serve(folder.getRoot(), "app.videosite.example/hls/index.m3u8",
                "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\na.ts\n#EXTINF:10,\nb.ts\n#EXT-X-ENDLIST\n");
        TestHost.serve(folder.getRoot(), "app.videosite.example/hls/a.ts", "segment-a");
        TestHost.serve(folder.getRoot(), "app.videosite.example/hls/b.ts", "segment-b");

        VideoRecord rec = cache("v2", "http://app.videosite.example/hls/index.m3u8");

        File playlist = doneFile(rec, "s.m3u8");
        assertTrue("no cached playlist", TestHost.waitFor(() -> playlist.isFile() && cacheCount(app, rec) == 1));
        // Segments are stored under their position in the playlist (0.ts, 1.ts), not their
        // original names.
        assertEquals("segment-a", new String(Files.readAllBytes(doneFile(rec, "0.ts").toPath()), StandardCharsets.UTF_8));
        assertEquals("segment-b", new String(Files.readAllBytes(doneFile(rec, "1.ts").toPath()), StandardCharsets.UTF_8));
        String text = new String(Files.readAllBytes(playlist.toPath()), StandardCharsets.UTF_8);
        // The stored playlist uses CRLF line ends and names only the local segment files, with no
        // remote URL left.
        assertTrue(text, text.contains("\r\n0.ts\r\n") && text.contains("\r\n1.ts\r\n") && !text.contains("http"));
    }

    @Test
    public void httpsAndLengthlessSegmentsAreCached() throws Exception {
        // The relative entry of an https playlist resolves to https; the second segment comes chunked, with no length.
        TestHost.serve(folder.getRoot(), "app.videosite.example/hls2/a.ts", "segment-a");
        // A response length of 0 makes the HttpServer send the body with chunked transfer
        // encoding, so the client gets no content length.
        HttpServer chunked = TestHost.localServer(ex -> {
            ex.sendResponseHeaders(200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write("segment-bb".getBytes(StandardCharsets.UTF_8));
            }
        });
        try {
            TestHost.serve(folder.getRoot(), "app.videosite.example/hls2/index.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\na.ts\n#EXTINF:10,\nhttp://"
                    + System.getProperty("standin.address", "127.0.0.1") + ":" + chunked.getAddress().getPort() + "/b.ts\n#EXT-X-ENDLIST\n");
            VideoRecord rec = cache("v6", "https://app.videosite.example/hls2/index.m3u8");

            File playlist = doneFile(rec, "s.m3u8");
            assertTrue("no cached playlist", TestHost.waitFor(() -> playlist.isFile() && cacheCount(app, rec) == 1));
            assertEquals("segment-a", new String(Files.readAllBytes(doneFile(rec, "0.ts").toPath()), StandardCharsets.UTF_8));
            assertEquals("segment-bb", new String(Files.readAllBytes(doneFile(rec, "1.ts").toPath()), StandardCharsets.UTF_8));
            String text = new String(Files.readAllBytes(playlist.toPath()), StandardCharsets.UTF_8);
            assertTrue(text, text.contains("\r\n0.ts\r\n") && text.contains("\r\n1.ts\r\n") && !text.contains("http"));
        } finally {
            // Stopped in finally, so the port is freed even when an assertion fails.
            chunked.stop(0);
        }
    }
}
