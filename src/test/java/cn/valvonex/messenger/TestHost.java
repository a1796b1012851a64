/*
 * Test helpers for the Robolectric tests. They give the device a loopback Wi-Fi address and a
 * connected network, and they lay out files for StandInServer under a root folder and start it
 * there. They also start a plain loopback HTTP server and pump the main looper until a condition
 * holds, and they find shown dialogs by title. Callers usually call loopbackWifi and connect
 * first, then serve files, and only then start the server and the activity under test.
 */
package cn.valvonex.messenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandInServer;

/** What the tests share: a loopback Wi-Fi address, the stand-in server's files, waiting on the main looper. */
public final class TestHost {

    /**
     * Static helpers only; never instantiated.
     */
    private TestHost() {
    }

    /** Gives the device a Wi-Fi address on loopback, so a push scan only ever probes 127.0.0.x. */
    public static Application loopbackWifi() throws IOException {
        // The returned application is the one whose Wi-Fi and connectivity shadows are changed, so
        // callers can reuse it for later calls.
        Application app = RuntimeEnvironment.getApplication();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        return app;
    }

    /**
     * Stands for the storage card that a device user picks for the video cache on first run. Robolectric's
     * storage folders lack a device's layout and look like two cards, one without a path, which the app's
     * card chooser cannot show.
     */
    public static void chooseStorageCard(Context context, File card) {
        // commit() writes synchronously, so the path is stored before the activity that reads
        // "videoCacheSDPath" is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("videoCacheSDPath", card.getPath()).commit();
    }

    /** Makes the active network a connected one of that type (ConnectivityManager.TYPE_WIFI or TYPE_MOBILE). */
    public static void connect(Context context, int type) {
        // Sub-type is 0 and the network is marked available. A later call replaces the active
        // network, which is how tests switch between mobile and Wi-Fi.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Writes ROOT/HOST/PATH, the file that the stand-in server answers for https://HOST/PATH. */
    public static void serve(File root, String hostAndPath, String content) throws IOException {
        // For example, hostAndPath "updates.example/etc/appver.js" writes
        // ROOT/updates.example/etc/appver.js. An existing file is overwritten.
        File f = new File(root, hostAndPath);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    public static StandInServer server(File root) throws Exception {
        return StandInServer.start(root);
    }

    /** A plain http server on a free loopback port, answering every path with the handler; stop(0) ends it. */
    public static HttpServer localServer(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, which callers read back through
        // getAddress().getPort(). The "standin.address" system property can move the bind address,
        // defaulting to 127.0.0.1. Backlog 0 takes the system default.
        HttpServer s = HttpServer.create(new InetSocketAddress(System.getProperty("standin.address", "127.0.0.1"), 0), 0);
        s.createContext("/", handler);
        s.start();
        return s;
    }

    /** Runs the main looper until the condition holds (background threads post to it), at most 10 s. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds, each advancing the looper clock 50 ms and sleeping 50 ms in real time. The
        // condition is checked after each idle, so a true result comes before that round's sleep.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** The title of the latest shown dialog with that title, or null. */
    public static Dialog dialogTitled(String title) {
        // Returns the first match in the shadow's shown-dialog list, skipping dialogs that are no
        // longer showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // android.R.id.title is tried only for AlertDialog instances.
            TextView t = d.findViewById(android.R.id.title);
            if (d.isShowing() && d instanceof AlertDialog && t != null && title.contentEquals(t.getText())) return d;
            // The "alertTitle" id is looked up by name at run time, which covers dialogs whose
            // title view does not use android.R.id.title. contentEquals compares the CharSequence
            // text without turning it into a String first.
            t = d.findViewById(d.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
            if (d.isShowing() && t != null && title.contentEquals(t.getText())) return d;
        }
        return null;
    }
}
