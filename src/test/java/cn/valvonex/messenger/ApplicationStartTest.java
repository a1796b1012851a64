/*
 * Starts the application under Robolectric and checks what onCreate set up. It then changes the
 * preferences and calls onCreate again, to see that the Wi-Fi push service starts and that saved
 * values reach AppSettings. AppSettings is static and outlives a test, so the keys written here
 * are put back afterwards.
 */
package cn.valvonex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.AppSettings;
import cn.valvonex.messenger.service.HttpServerService;

/** ValvoNexApplication.onCreate: jcifs settings, image loader, Wi-Fi push server only when enabled, saved keys loaded. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    /**
     * Restores the defaults this test changes (key_use_mix true, no token), so later tests in the
     * same process see neither change.
     */
    @After
    public void resetSettings() {
        AppSettings.putBoolean("key_use_mix", true);
        AppSettings.putString("pref_assrt_token", null);
    }

    @Test
    public void onCreateSetsUpAndStartsWifiPushOnlyWhenEnabled() throws Exception {
        Application app = TestHost.loopbackWifi();
        assertTrue(app instanceof ValvoNexApplication);
        assertEquals("20000", jcifs.Config.getProperty("jcifs.smb.client.responseTimeout"));
        assertEquals("1000", jcifs.Config.getProperty("jcifs.smb.client.attrExpirationPeriod"));
        assertTrue(ImageLoader.getInstance().isInited());
        // The preference is off by default, so no push server was started.
        assertNull(shadowOf(app).getNextStartedService());

        // commit writes synchronously, so the second onCreate reads the new values.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_accept_wifi_push", true)
                .putBoolean("key_use_mix", false).putString("pref_assrt_token", "tok").commit();
        app.onCreate();
        // getNextStartedService returns the oldest queued start. The first onCreate queued none,
        // so this is the one from the second call.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HttpServerService.class.getName(), started.getComponent().getClassName());
        assertEquals("actionhttpservicestart", started.getAction());
        assertFalse(AppSettings.getBoolean("key_use_mix", true));
        assertEquals("tok", AppSettings.getString("pref_assrt_token", null));
    }
}
