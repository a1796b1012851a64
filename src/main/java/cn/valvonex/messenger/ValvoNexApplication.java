package cn.valvonex.messenger;

import app.util.NetworkConstants;
import app.util.PreferenceHelper;
import cn.valvonex.messenger.Utility.HeaderMapConnector;
import cn.valvonex.messenger.Utility.NasUtility;
import cn.valvonex.messenger.service.HttpServerService;

import t3.d_2;
import t3.e_2;

/**
 * Class: 自定义的 Application 类
 */
public class ValvoNexApplication extends w1.b_2 {

    public static boolean appStarted;

    @Override
    public void onCreate() {
        super.onCreate();

        // The two jcifs.smb.client keys get the NetworkConstants millisecond values as strings,
        // before any service below is started.
        d4.a_2.j("jcifs.smb.client.attrExpirationPeriod", String.valueOf(NetworkConstants.delayMillis));
        d4.a_2.j("jcifs.smb.client.responseTimeout", String.valueOf(NetworkConstants.timeoutMillis));

        e_2 cis = new e_2.b_2(this)
                .u(new HeaderMapConnector(this))
                .t();
        d_2.i().j(cis);

        // The Wi-Fi push server starts only when the user has enabled it. The preference defaults
        // to off.
        if (NasUtility.getBooleanPreference(this, "pref_accept_wifi_push", false)) {
            HttpServerService.start(this);
        }

        PreferenceHelper.registerKeys(this, new String[] {
                "key_use_mix"
        }, new String[] {
                "pref_assrt_token"
        });
    }

    @Override
    public void onTerminate() {

        // onTerminate runs only in emulated processes, so this stop request is not sent on real
        // devices.
        HttpServerService.sendStopIntent(this);
        super.onTerminate();
    }
}
