package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** J24: at start, AppUpdateActivity asks the update server for appver.js and offers a newer version. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    private void startWithServerVersion(int verCode) throws Exception {
        TestHost.loopbackWifi();
        File root = folder.getRoot();
        TestHost.serve(root, "updates.example/etc/appver.js", "{\"verCode\":" + verCode + ",\"verName\":\"" + verCode
                + "\",\"changesLog\":\"fixes\",\"packages\":[{\"packageUrl\":\"https://updates.example/etc/b.apk\",\"packageSize\":3145728}]}");
        server = TestHost.server(root);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(TestHost.waitFor(() -> !server.requestsTo("/etc/appver.js").isEmpty()));
        TestHost.waitFor(() -> TestHost.dialogTitled("发现程序更新，请升级") != null);
    }

    @Test
    public void newerVersionIsOffered() throws Exception {
        startWithServerVersion(204);
        assertNotNull(TestHost.dialogTitled("发现程序更新，请升级"));
        assertEquals("updates.example", server.requestsTo("/etc/appver.js").get(0).host);
    }

    @Test
    public void sameVersionOffersNothing() throws Exception {
        startWithServerVersion(203);
        assertNull(TestHost.dialogTitled("发现程序更新，请升级"));
    }
}
