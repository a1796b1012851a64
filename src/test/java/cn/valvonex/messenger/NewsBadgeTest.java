/*
 * Sends ACTION_POWER_CONNECTED to the application and checks the whole chain: a request to the
 * news endpoint on the test server with the saved quit time, user and action, a badge count of 3
 * stored in badger_number, one notification, and the unread dot on MainActivity. The preferences
 * are written before the broadcast, since the request is built from them.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import app.util.AppUtils;
import standin.StandInServer;

/** J27: plugging in the power asks the news server for new items and shows the unread badge. */
@RunWith(RobolectricTestRunner.class)
public class NewsBadgeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    @Test
    public void powerConnectedShowsNewsBadge() throws Exception {
        Application app = TestHost.loopbackWifi();
        ShadowBuild.setManufacturer("Xiaomi");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("last_date_quit_app", 1700000000123L).putString("user_id", "u42").commit();
        // The answer's second element lists three items, which is why the stored badge count is
        // "3".
        TestHost.serve(folder.getRoot(), "messenger-api.example/douban.com/news/getnews.php", "[0, [\"a\", \"b\", \"c\"]]");
        server = TestHost.server(folder.getRoot());

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(TestHost.waitFor(() -> "3".equals(AppUtils.getStringPref(app, "badger_number"))));

        String sent = server.requestsTo("/douban.com/news/getnews.php").get(0).bodyText();
        // The stored quit time of 1700000000123 ms is sent in seconds, 1700000000, with the
        // milliseconds dropped.
        assertTrue(sent, sent.contains("newstime=1700000000") && sent.contains("user=u42")
                && sent.contains("action=android.intent.action.ACTION_POWER_CONNECTED") && sent.contains("&hash="));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());

        // A MainActivity built after the count is stored shows the unread dot.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.unreadDot).getVisibility());
    }
}
