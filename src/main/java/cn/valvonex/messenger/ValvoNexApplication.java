/*
 * Process-wide setup run when the application is created: jcifs SMB timing, the image loader with
 * a downloader built from HeaderMapConnector, the optional HTTP server service, and registration
 * of preference keys. The server starts only when pref_accept_wifi_push is true, and it defaults
 * to false. onTerminate sends the server a stop intent.
 */
package cn.valvonex.messenger;

import android.app.Application;

import app.util.AppUtils;
import app.util.NetworkConstants;
import app.util.PreferenceHelper;
import cn.valvonex.messenger.Utility.HeaderMapConnector;
import cn.valvonex.messenger.service.HttpServerService;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Class: 自定义的 Application 类
 */
public class ValvoNexApplication extends Application {

    public static boolean appStarted;

    @Override
    public void onCreate() {
        super.onCreate();

        // The SMB attribute cache period and the response timeout come from NetworkConstants and
        // are passed as strings.
        jcifs.Config.setProperty("jcifs.smb.client.attrExpirationPeriod", String.valueOf(NetworkConstants.delayMillis));
        jcifs.Config.setProperty("jcifs.smb.client.responseTimeout", String.valueOf(NetworkConstants.timeoutMillis));

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new HeaderMapConnector(this))
                .build();
        // The ImageLoader singleton must be initialised here before any image is loaded through
        // it.
        ImageLoader.getInstance().init(config);

        if (AppUtils.getBooleanPref(this, "pref_accept_wifi_push", false)) {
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

        // Android calls onTerminate only in emulated processes and never on production devices, so
        // there the stop intent is not sent from this method.
        HttpServerService.sendStopIntent(this);
        super.onTerminate();
    }
}
