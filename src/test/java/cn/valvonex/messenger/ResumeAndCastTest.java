package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import cn.valvonex.messenger.Utility.PlayerLauncher;
import cn.valvonex.player2.Player2Activity;
import standin.StandInServer;

/** J20 (cast: later plays go to the chosen player app) and J21 (the 续播 button resumes the last playback). */
@RunWith(RobolectricTestRunner.class)
public class ResumeAndCastTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;

    /** An empty stand-in answers the start-up checks at once (404). */
    @Before
    public void emptyServer() throws Exception {
        TestHost.loopbackWifi();
        server = TestHost.server(folder.getRoot());
    }

    @After
    public void stop() {
        // Runs after every test, passed or failed, so no server outlives its test.
        server.stop();
    }

    /**
     * One address for both tests: the resume test compares it with the relaunch intent's data, and
     * the cast test with the cast intent's data.
     */
    private static final String VIDEO = "https://app.videosite.example/media/abc.mp4";

    /**
     * Depth-first search of the view tree for the first Button whose text equals the given text
     * exactly; returns null when nothing matches, so a changed label surfaces as a
     * NullPointerException at the click.
     */
    private static Button buttonWithText(View v, String text) {
        // contentEquals compares the String with any CharSequence, so a styled button label still
        // matches plain text.
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = buttonWithText(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        return null;
    }

    @Test
    public void tbcButtonResumesLastPlayback() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button tbc = buttonWithText(main.getWindow().getDecorView(), "续播");
        // With no playback recorded yet, the click is expected to show only the no-record toast.
        tbc.performClick();
        assertTrue(ShadowToast.showedToast("目前还没有记录"));

        // A video played at 2:00 in the built-in player, then left.
        PlayerLauncher.playUrl(main, VIDEO, "Episode 1", 120000, false);
        // playUrl's start is only recorded, so the player is built from the captured intent, which
        // carries the 120000 ms start position.
        Intent play = shadowOf(main).getNextStartedActivity();
        ActivityController<Player2Activity> first = Robolectric.buildActivity(Player2Activity.class, play).setup();
        // The first player goes through the same ready-surface-then-finish sequence as the second
        // player below.
        PlayVideoTest.surfaceReady(first.get());
        first.get().finish();
        // finish() alone does not drive the lifecycle in Robolectric, so pause, stop and destroy
        // are run explicitly to leave the player as a user would.
        first.pause().stop().destroy();

        tbc.performClick();
        // The relaunch is not read at once: the test polls until the shadow holds a started
        // activity.
        assertTrue(TestHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent resume = shadowOf(main).getNextStartedActivity();
        // The resume must target the built-in player with the same video URL, not a cast app.
        assertEquals(Player2Activity.class.getName(), resume.getComponent().getClassName());
        assertEquals(VIDEO, resume.getDataString());
        // The player goes on at 2:00: leaving it at once answers that position.
        Player2Activity second = Robolectric.buildActivity(Player2Activity.class, resume).setup().get();
        PlayVideoTest.surfaceReady(second);
        second.finish();
        // Finishing straight after the surface is ready leaves the position where the player
        // started, so the result must carry the 120000 ms recorded by the first run; the default 0
        // would fail this check.
        assertEquals(120000, shadowOf(second).getResultIntent().getIntExtra("position", 0));
    }

    @Test
    public void chosenCastAppPlaysLaterVideos() throws Exception {
        // A fake player is registered with an intent filter for http and https video, so it is an
        // app the cast chooser can list.
        ComponentName cast = new ComponentName("com.koushikdutta.cast", "com.koushikdutta.cast.Player");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cast);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        filter.addDataType("video/*");
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cast, filter);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Selecting the item with id 5 is expected to open the cast chooser looked up next.
        main.onOptionsItemSelected(new RoboMenuItem(5));
        AlertDialog chooser = (AlertDialog) TestHost.dialogTitled("请选择投屏app (如: AllCast)");
        assertNotNull(chooser);
        // Position 0 is the registered fake player; selecting it and confirming stores it as the
        // cast target.
        chooser.getListView().performItemClick(null, 0, 0);
        chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the confirm click, including the toast
        // checked next.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("投屏已开启，下次播放时生效。"));

        PlayerLauncher.playUrl(main, VIDEO, "Episode 1", 0, false);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals("com.koushikdutta.cast", play.getPackage());
        assertEquals(Uri.parse(VIDEO), play.getData());
        assertEquals("video/*", play.getType());
    }
}
