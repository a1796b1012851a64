/*
 * Shows the app's preference screens and keeps each preference's summary in step with its stored
 * value. On screens below extra-large, setupPreferences puts the general and NAS preferences in
 * one list; on extra-large screens the headers from pref_headers lead to GeneralPreferenceFragment
 * or NasSettingsPreferenceFragment, the only fragments isValidFragment allows. Every bound
 * preference shares preferenceChangeListener, which bindPreference also calls once with the stored
 * value so summaries are filled at first display; for some keys the listener also starts or stops
 * HttpServerService or passes SMB credentials to NasUtility. Destroying the activity reapplies the
 * saved push setting to that service.
 */
package cn.valvonex.messenger;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import cn.valvonex.messenger.Utility.NasUtility;
import cn.valvonex.messenger.service.HttpServerService;

import java.util.List;

import app.util.AppUtils;

import android.text.TextUtils;

public class SettingsActivity extends PreferenceActivity {

    /**
     * Attaches the shared listener, then feeds it the current stored value so the summary is set
     * before any change. pref_accept_wifi_push is read as a boolean, default false, because the
     * listener casts that key's value to Boolean; other keys are read as strings defaulting to "".
     * pref must be non-null, so every key passed has to exist in the inflated XML. For the push
     * key this call also starts or stops HttpServerService.
     */
    private static void bindPreference(Preference pref) {
        pref.setOnPreferenceChangeListener(preferenceChangeListener);
        final Context ctx = pref.getContext();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        final String prefKey = pref.getKey();
        final Object v;
        if ("pref_accept_wifi_push".equals(prefKey)) {
            v = new Boolean(sp.getBoolean(prefKey, false));
        } else {
            v = sp.getString(prefKey, "");
        }
        preferenceChangeListener.onPreferenceChange(pref, v);
    }

    private static boolean isSmallScreen(Context ctx) {
        return !isLargeScreen(ctx);
    }

    /**
     * Only the extra-large size class or bigger counts; large, normal and small screens are
     * treated as small and get the single-list layout.
     */
    private static boolean isLargeScreen(Context ctx) {
        return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Only the two nested fragments may be loaded from headers; any other fragment name is
     * refused.
     */
    @Override
    protected boolean isValidFragment(String s) {
        final String name = GeneralPreferenceFragment.class.getName();
        return name.equals(s) || NasSettingsPreferenceFragment.class.getName().equals(s);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        // Leaving the header list empty on small screens hands the layout to setupPreferences.
        if (isSmallScreen(this)) {
            return;
        }
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    protected void onDestroy() {
        // Reapplies the saved push setting on the way out: true calls HttpServerService.start,
        // false calls sendStopIntent rather than the stop call the listener uses.
        boolean pushAccept = AppUtils.getBooleanPref(this, "pref_accept_wifi_push", false);
        if (pushAccept) {
            HttpServerService.start(this);
        } else {
            HttpServerService.sendStopIntent(this);
        }
        super.onDestroy();
    }

    @Override
    public boolean onIsMultiPane() {
        // isSmallScreen is the negation of isLargeScreen, so this reduces to isLargeScreen.
        return isLargeScreen(this) && !isSmallScreen(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupPreferences();
    }

    /**
     * Builds the single-list layout only on small screens: pref_general, then a NAS category
     * header, then pref_nas_settings, all on one screen. It binds the keys both fragments bind
     * plus pref_auth_code, and wires the two test buttons and the overlay button, each only if its
     * key exists in the XML.
     */
    private void setupPreferences() {
        if (!isSmallScreen(this)) {
            return;
        }
        addPreferencesFromResource(R.xml.pref_general);
        PreferenceCategory nas = new PreferenceCategory(this);
        nas.setTitle(R.string.pref_header_nas);
        getPreferenceScreen().addPreference(nas);
        addPreferencesFromResource(R.xml.pref_nas_settings);

        bindPreference(findPreference("username"));
        bindPreference(findPreference("pref_accept_wifi_push"));
        bindPreference(findPreference("pref_smb_server_ip"));
        bindPreference(findPreference("pref_smb_login_id"));
        bindPreference(findPreference("pref_smb_password"));
        bindPreference(findPreference("pref_smb_app_path"));
        bindPreference(findPreference("pref_nas_video_http_url"));
        bindPreference(findPreference("key_pref_saved_app_ver_name"));
        // pref_auth_code is bound only here, not in either fragment, so on multi-pane screens this
        // code does not fill its summary.
        bindPreference(findPreference("pref_auth_code"));

        final Preference button = getPreferenceManager().findPreference("nas_test");
        if (button != null) {
            button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    testNasAccess();
                    return true;
                }
            });
        }

        final Preference nasHttpTest = getPreferenceManager().findPreference("pref_button_nas_http_test");
        if (nasHttpTest != null) {
            nasHttpTest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    testNasHttpAccess();
                    return true;
                }
            });
        }

        final Preference overlayPermission = getPreferenceManager().findPreference("pref_request_overlay_permission");
        if (overlayPermission != null) {
            overlayPermission.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    // On Android M and later without the overlay permission it opens the system
                    // settings page for this package and returns without a toast; if that page
                    // cannot be started it shows a failed toast. With the permission, or before M
                    // where no check is made, it shows a succeeded toast.
                    Context ctx = getApplicationContext();
                    Toast msg;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(ctx)) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + ctx.getPackageName()));
                            try {
                                startActivityForResult(intent, 400);
                                return true;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                msg = Toast.makeText(ctx, R.string.failed, Toast.LENGTH_SHORT);
                            }
                        } else {
                            msg = Toast.makeText(ctx, R.string.succeeded, Toast.LENGTH_SHORT);
                        }
                    } else {
                        msg = Toast.makeText(ctx, R.string.succeeded, Toast.LENGTH_SHORT);
                    }
                    msg.show();
                    return true;
                }
            });
        }
    }

    /**
     * Starts the settings screen and then clears ValvoNexApplication.appStarted.
     */
    public static void launch(Context ctx) {
        ctx.startActivity(new Intent(ctx, SettingsActivity.class));
        ValvoNexApplication.appStarted = false;
    }

    /**
     * NasUtility reports back through the Handler: what == 1 shows a fixed success message,
     * anything else shows msg.obj, which must then be a String. The no-argument Handler binds to
     * the calling thread's Looper, so this must be called on a thread that has one, such as the UI
     * thread.
     */
    public void testNasHttpAccess() {
        NasUtility.checkNasHttpUrl(SettingsActivity.this, new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Toast t;
                if (msg.what == 1) {
                    t = Toast.makeText(SettingsActivity.this, "NAS HTTP访问测试成功", Toast.LENGTH_LONG);
                } else {
                    t = Toast.makeText(SettingsActivity.this, (String) msg.obj, Toast.LENGTH_LONG);
                }
                t.show();
            }
        });
    }

    /**
     * Same result contract as testNasHttpAccess, but checked through testNasConnection with true
     * as its second argument.
     */
    public void testNasAccess() {
        NasUtility.testNasConnection(this, true, new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Toast t;
                if (msg.what == 1)
                    t = Toast.makeText(SettingsActivity.this, "NAS访问测试成功", Toast.LENGTH_LONG);
                else
                    t = Toast.makeText(SettingsActivity.this, (String) msg.obj, Toast.LENGTH_LONG);
                t.show();
            }
        });
    }

    /**
     * Returns true for every change, so the new value is always saved; it only rewrites the
     * summary and, for some keys, acts on the value. A ListPreference shows the label of the
     * chosen entry, or no summary when the value matches no entry.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference pref, Object value) {
            final String stringValue = value.toString();
            final Context ctx = pref.getContext();
            if (pref instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) pref;
                int index = listPreference.findIndexOfValue(stringValue);
                pref.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else {
                final String prefKey = pref.getKey();
                if ("pref_accept_wifi_push".equals(prefKey)) {
                    // The summary appends a URL built from the device's local IP address, the
                    // fixed port 58080 and the path /m to the description text.
                    final String summary = ctx.getString(R.string.pref_description_accept_wifi_push)
                            + "http://" + AppUtils.getLocalIpAddress(ctx, true, true) + ":" + 58080 + "/m";
                    pref.setSummary(summary);
                    // bindPreference supplies a Boolean for this key, so the cast holds on the
                    // first call as well as on changes.
                    boolean accept = (Boolean) value;
                    if (accept) {
                        HttpServerService.start(ctx);
                    } else {
                        HttpServerService.stop(ctx);
                    }
                } else if ("pref_smb_server_ip".equals(prefKey)) {
                    String ipAddress = stringValue;
                    if (TextUtils.isEmpty(ipAddress)) {
                        // An empty address shows a hint built from the device's own IP in place of
                        // a value.
                        ipAddress = "ip地址应类似于本机的" + AppUtils.getLocalIpAddress(ctx, true, true);
                    }
                    pref.setSummary(ipAddress);
                } else if ("pref_smb_login_id".equals(pref.getKey())) {
                    final String smbLoginId = stringValue;
                    // The login id is handed to NasUtility on each change and on bind, not only
                    // saved as a preference.
                    NasUtility.setSmbLoginId(pref.getContext(), smbLoginId);
                    pref.setSummary(TextUtils.isEmpty(smbLoginId) ? "留空将使用GUEST账号登录" : smbLoginId);
                } else if ("pref_smb_password".equals(pref.getKey())) {
                    final String smbPassword = stringValue;
                    NasUtility.setSmbPassword(pref.getContext(), smbPassword);
                    // Like the login id, the password goes to NasUtility; the summary shows only
                    // whether one is set, never the value.
                    pref.setSummary(TextUtils.isEmpty(smbPassword) ? "GUEST账号可以留空" : "已经设置");
                } else if ("pref_smb_app_path".equals(pref.getKey())) {
                    String smbAppPath = stringValue;
                    if (TextUtils.isEmpty(smbAppPath)) {
                        // An empty path shows an example path instead.
                        smbAppPath = "例如/share/apps/valvonex/";
                    }
                    pref.setSummary(smbAppPath);
                } else if ("pref_nas_video_http_url".equals(pref.getKey())) {
                    String httpUrl = stringValue;
                    if (TextUtils.isEmpty(httpUrl)) {
                        // An empty URL shows the description resource instead.
                        httpUrl = pref.getContext().getString(R.string.pref_description_nas_video_http_url);
                    }
                    pref.setSummary(httpUrl);
                } else if ("key_pref_saved_app_ver_name".equals(pref.getKey())) {
                    // This key always shows a fixed text regardless of its stored value.
                    pref.setSummary("Corwin / 203");
                } else {
                    // Remaining keys, such as username and pref_auth_code, show the raw value.
                    pref.setSummary(stringValue);
                }
            }
            return true;
        }
    };

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            bindPreference(findPreference("username"));
            bindPreference(findPreference("pref_accept_wifi_push"));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class NasSettingsPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_nas_settings);

            bindPreference(findPreference("pref_smb_server_ip"));
            bindPreference(findPreference("pref_smb_login_id"));
            bindPreference(findPreference("pref_smb_password"));
            bindPreference(findPreference("pref_smb_app_path"));
            bindPreference(findPreference("pref_nas_video_http_url"));
            bindPreference(findPreference("key_pref_saved_app_ver_name"));
            Preference button = getPreferenceManager().findPreference("nas_test");
            if (button != null) {
                button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        ((SettingsActivity) NasSettingsPreferenceFragment.this.getActivity()).testNasAccess();
                        return true;
                    }
                });
            }

            final Preference nasHttpTest = getPreferenceManager().findPreference("pref_button_nas_http_test");
            if (nasHttpTest != null) {
                nasHttpTest.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference arg0) {
                        ((SettingsActivity) NasSettingsPreferenceFragment.this.getActivity()).testNasHttpAccess();
                        return true;
                    }
                });
            }
        }
    }
}
