/*
 * Checks that local video files reach Player2Activity by three routes. The first is a VIEW intent
 * handed to MainActivity. The second is the app's own multi-select picker, opened by long-pressing
 * the movies button. The third is a document picker while projecting, which offers a proxy link.
 * Tests find dialogs through Robolectric's record of shown dialogs, tap their buttons or list
 * rows, and then read started intents from the shadow Application. nextPlayer discards other
 * started activities until one targets Player2Activity.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.util.AppUtils;
import app.util.StorageRoots;
import cn.valvonex.player2.Player2Activity;

/** J16: local files opened from another app or from the home screen's pickers play in Player2Activity. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilePlayTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Uri video(String name) throws Exception {
        // Creates a small file with fixed leading bytes in the temporary folder and returns its
        // file URI.
        File f = folder.newFile(name);
        Files.write(f.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        return Uri.fromFile(f);
    }

    /** The shown dialog whose message holds text, or null. */
    static AlertDialog dialogSaying(String text) {
        // The record holds every dialog shown so far, including dismissed ones, so isShowing
        // filters those out.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // List dialogs have no message view, so m is null for them and they are skipped; the
            // first match in show order is returned.
            TextView m = d.findViewById(android.R.id.message);
            if (d.isShowing() && m != null && m.getText().toString().contains(text)) return (AlertDialog) d;
        }
        return null;
    }

    private static Intent nextPlayer(Application app) throws InterruptedException {
        // A one-element array lets the lambda hand the intent back, because locals captured by a
        // lambda must be effectively final.
        Intent[] found = new Intent[1];
        TestHost.waitFor(() -> {
            Intent i;
            // Each call removes an intent from the queue, so intents for other activities are
            // dropped for good while searching.
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && Player2Activity.class.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // Stays null if waitFor gives up before a player intent appears; callers assert non-null.
        return found[0];
    }

    @Test
    public void viewIntentForVideoPlaysInBuiltInPlayer() throws Exception {
        Application app = TestHost.loopbackWifi();
        Uri clip = video("clip.mp4");
        // MainActivity handles the VIEW intent with a video type by showing a dialog that names
        // the file before playing it.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(clip, "video/mp4")).setup();
        TestHost.waitFor(() -> dialogSaying("clip.mp4") != null);
        AlertDialog dialog = dialogSaying("clip.mp4");
        assertNotNull(dialog);
        // The negative button starts the built-in player.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent play = nextPlayer(app);
        assertNotNull(play);
        assertEquals(clip, play.getData());
        // Building the player from the same intent shows it accepts a file URI and does not finish
        // at once.
        Player2Activity player = Robolectric.buildActivity(Player2Activity.class, play).setup().get();
        assertFalse(player.isFinishing());
    }

    /** Checks a row of a shown multi-choice dialog the way a tap does. */
    static void tapRow(AlertDialog d, int row) {
        android.widget.ListView lv = d.getListView();
        // Clicks through the list's own item-click path with a row view made by the adapter, the
        // same route a tap takes, so the row's checked state toggles.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, lv.getItemIdAtPosition(row));
    }

    static AlertDialog dialogWithRow(String label) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only showing AlertDialogs that have a list are searched; message dialogs return no
            // ListView.
            if (!d.isShowing() || !(d instanceof AlertDialog) || ((AlertDialog) d).getListView() == null) continue;
            android.widget.ListAdapter a = ((AlertDialog) d).getListView().getAdapter();
            for (int i = 0; i < a.getCount(); i++) {
                // Matching is by substring of the item's string form, so a label may be part of a
                // longer row text.
                if (String.valueOf(a.getItem(i)).contains(label)) return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void ownPickerPlaysSeveralFilesAsList() throws Exception {
        Application app = TestHost.loopbackWifi();
        // The read permission is granted so the picker can list the storage root.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // No system folder picker on this device: the long-press falls back to the app's own picker.
        shadowOf(app).checkActivities(true);
        // The files go in the first storage root, which the picker lists.
        File dir = new File(StorageRoots.getRootPaths(app)[0]);
        Files.write(new File(dir, "ep1.mp4").toPath(), new byte[] {1});
        Files.write(new File(dir, "ep2.mp4").toPath(), new byte[] {2});
        // The cue file sits beside the two videos so the test can check that it travels in its own
        // extra.
        Files.write(new File(dir, "ep.cue").toPath(), new byte[] {3});
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.buttonMovies).performLongClick();

        assertTrue(TestHost.waitFor(() -> dialogWithRow("\uD83D\uDCE6") != null));
        // Tapping the first row of the long-press dialog leads on to the file list.
        tapRow(dialogWithRow("\uD83D\uDCE6"), 0);
        assertTrue(TestHost.waitFor(() -> dialogWithRow("ep2.mp4") != null));
        // The cue sheet is checked too (media files only are checked at first); it goes with the list.
        AlertDialog files = dialogWithRow("ep2.mp4");
        // The test does not fix row order, so the cue row is found by scanning; the loop expects
        // that row to exist.
        int cueRow = 0;
        while (!String.valueOf(files.getListView().getAdapter().getItem(cueRow)).contains("ep.cue")) cueRow++;
        tapRow(files, cueRow);
        // Idling lets the check-state change settle before the positive button confirms the
        // selection.
        shadowOf(Looper.getMainLooper()).idle();
        files.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent play = nextPlayer(app);
        assertNotNull(play);
        Parcelable[] list = play.getParcelableArrayExtra("uri_list");
        // uri_list holds exactly the two videos, ep1 before ep2.
        assertArrayEquals(new Uri[] {Uri.fromFile(new File(dir, "ep1.mp4")), Uri.fromFile(new File(dir, "ep2.mp4"))}, list);
        // The checked cue file is sent in cue_sheet_list and not in uri_list.
        assertArrayEquals(new Uri[] {Uri.fromFile(new File(dir, "ep.cue"))}, play.getParcelableArrayExtra("cue_sheet_list"));
    }

    @Test
    public void pickedFileOffersProxyLinkWhenProjecting() throws Exception {
        Application app = TestHost.loopbackWifi();
        // With projecting on, the play dialog offers a proxy choice as its positive button.
        AppUtils.setProjecting(app, true);
        Uri clip = video("clip.mkv");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Long-pressing this button starts the document picker, whose result is delivered by hand
        // below.
        main.findViewById(R.id.imageButtonSlideAway).performLongClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // receiveResult hands the picked clip back to the activity as though the picker had
        // finished.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(clip));

        AlertDialog choose = (AlertDialog) TestHost.dialogTitled("即将播放视频...");
        assertNotNull(choose);
        assertEquals("代理", choose.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> TestHost.dialogTitled("代理链接") != null);
        AlertDialog proxy = (AlertDialog) TestHost.dialogTitled("代理链接");
        assertNotNull(proxy);
        assertEquals("复制链接并播放", proxy.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("远程投放", proxy.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Pressing the neutral button puts the proxy link on the clipboard.
        proxy.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the end of the link is pinned: port 58080, the ~proxy path and the file name; the
        // host part is left open.
        assertTrue(cm.getPrimaryClip().getItemAt(0).getText().toString().endsWith(":58080/~proxy/clip.mkv"));
    }
}
