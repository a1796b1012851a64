/*
 * A second MediaWebServer on port 58080, at the address from the standin.address property, plays
 * the receiving device while MainActivity drives the clipboard push. The clipboard text goes into
 * the "编辑消息" dialog. Confirming it opens "选择推送目标设备", which is filled by a scan, and picking an
 * entry posts the link to that server. The receiver runs in the same process, so its
 * NOTIFY_PUSH_MESSAGE_ACTION broadcast and the activity it starts are visible through the
 * application shadow. The started-activity queue is emptied before each step so the intent checked
 * afterwards belongs to that step.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.valvonex.messenger.Utility.MediaWebServer;

/**
 * J14: "推送剪贴板" edits the clipboard link, scans the loopback /24 for devices on port 58080 and posts
 * the link to the chosen one; "本机播放" plays it here. The other device is a second instance of the
 * app's own server on the stand-in address.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPushSendTest {

    /**
     * One link serves as the clipboard text, the expected "applink" extra and the data of the
     * local play intent.
     */
    static final String LINK = "https://app.videosite.example/v/clip.mp4";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Application app;
    private MediaWebServer otherDevice;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = TestHost.loopbackWifi();
        otherDevice = new MediaWebServer(System.getProperty("standin.address", "127.0.0.1"), 58080,
                folder.newFolder("www"), null, folder.newFolder("icache"), folder.newFolder("tmp"), app);
        otherDevice.setOnline(true);
        otherDevice.start();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stopping the server frees port 58080 for the next test and for WifiPushServerTest.
        otherDevice.stop();
    }

    /** Puts text on the clipboard, clicks "推送剪贴板" and returns the "编辑消息" dialog's text field. */
    private EditText editClipboard(String text) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
        // The button is found by its exact visible text anywhere in the activity's view tree.
        WifiPushServerTest.withText(main.getWindow().getDecorView(), "推送剪贴板").performClick();
        AlertDialog edit = (AlertDialog) TestHost.dialogTitled("编辑消息");
        assertNotNull(edit);
        return editText(edit.getWindow().getDecorView());
    }

    /**
     * Searches depth-first and returns the first EditText, or null when the tree has none; a view
     * that is not a ViewGroup ends the loop at once.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void linkIsPushedToFoundDeviceOrPlayedHere() throws Exception {
        editClipboard(LINK);
        ((AlertDialog) TestHost.dialogTitled("编辑消息")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog change posted by the OK click happen before the target dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog targets = (AlertDialog) TestHost.dialogTitled("选择推送目标设备");
        assertNotNull(targets);
        ListView list = targets.getListView();
        // The scan fills the list after the dialog shows, so the test waits for at least one
        // entry.
        assertTrue(TestHost.waitFor(() -> list.getAdapter().getCount() > 0));
        // Each entry reads "name@address"; "robolectric" is the name the server gives on GET
        // /~messenger/.
        assertEquals("robolectric@" + System.getProperty("standin.address", "127.0.0.1"), list.getAdapter().getItem(0));

        while (shadowOf(app).getNextStartedActivity() != null) ;
        shadowOf(list).performItemClick(0);
        // The toast confirms that the receiver accepted the post, and only after it does the test
        // look for the broadcast.
        assertTrue(TestHost.waitFor(() -> "对方已接收".equals(ShadowToast.getTextOfLatestToast())));
        Intent received = null;
        // The last matching broadcast is kept; if none matches, received stays null and the next
        // line fails.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("cn.valvonex.messenger.NOTIFY_PUSH_MESSAGE_ACTION".equals(i.getAction())) received = i;
        }
        assertEquals(LINK, received.getStringExtra("applink"));
        // The pushed message always arrives titled "Command message", whatever the link is.
        assertEquals("Command message", received.getStringExtra("title"));

        // The other device plays what it got (the same process here), then "本机播放" plays it here.
        assertTrue(TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // On the target dialog, the positive button plays the link on this device instead of
        // pushing it.
        targets.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null));
        // The play intent is taken from MainActivity's for-result queue, because it is started for
        // a result.
        Intent play = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(LINK, play.getDataString());
        // The play intent names the player activity explicitly rather than letting the system
        // choose.
        assertEquals("cn.valvonex.player2.Player2Activity", play.getComponent().getClassName());
    }

    @Test
    public void emptyLinkIsNotPushed() throws Exception {
        editClipboard(LINK).setText("");
        ((AlertDialog) TestHost.dialogTitled("编辑消息")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty link after editing opens no target dialog, so no scan or push takes place.
        assertNull(TestHost.dialogTitled("选择推送目标设备"));

        // A device that is sent a title without a link refuses it and tells the app nothing.
        assertEquals("400", WifiPushServerTest.http("/~messenger/", "title=t&applink=")[0]);
        // The refused post reaches the second server in this process, and no broadcast from it may
        // appear.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            assertNotEquals("cn.valvonex.messenger.NOTIFY_PUSH_MESSAGE_ACTION", i.getAction());
        }
    }
}
