/*
 * Static helpers for a video player app. They cover natural name ordering, preference reads and
 * writes that skip redundant commits, network checks and process binding, and launching intents
 * for the built-in player, pickers and browsers. They also parse curl/aria2c command lines into a
 * stream URL plus headers, keep a resume list of intents serialized to JSON, sort files by
 * extension, find storage paths and detect text charsets. Links enter through openLink, which
 * either caches headers and opens a URL on local port 58080, or calls playVideo. Both paths end in
 * launchIntent, which prefers the intentLauncher hook over startActivitySafely.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;

import cn.valvonex.common.entity.ResultCache;
import cn.valvonex.common.entity.WebPageResult;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import storage.ExternalStorage;

/**
 * Abstract so it cannot be instantiated: every member is static. Shared mutable state is limited
 * to the archive listing cache, the intentLauncher hook and storedRequestCode.
 */
@SuppressWarnings({"UnusedReturnValue", "unused"})
public abstract class AppUtils {

  // Log tag used by getCacheDir and readFromFile.
  private static final String TAG = "y0";

  // Written by setRequestCode, zeroed by resetStoredRequestCode and only read back through
  // getStoredRequestCode. Nothing else here consults it.
  private static int storedRequestCode;

  // Cache filled by getCachedEntries. cachedEntries and cachedEntryNames are index-aligned, and
  // all four fields are replaced together whenever a tree is listed again.
  public static DocumentFile cachedArchive;
  public static DocumentFile[] cachedEntries;
  public static String[] cachedEntryNames;
  public static long cacheTimestamp;

  // Hook through which launchIntent starts activities when intentLauncher is set. Activity
  // contexts go to launchForResult with a request code; other contexts go to launch.
  public interface IntentLauncher {
    void launch(Context context, Intent intent);

    void launchForResult(Activity activity, Intent intent, int i);
  }

  // Null by default. While null, launchIntent falls back to startActivitySafely.
  public static IntentLauncher intentLauncher;

  // Recursive core of compareNatural. It strips the case-insensitive common prefix, then ranks
  // each tail by its leading number. Tails starting with '-', '.', a space or nothing rank lowest,
  // and tails starting with a letter rank highest. After a prefix ending in a digit, letters also
  // rank lowest, because the number has ended. Example: "ep9.mkv" vs "ep10.mkv" recurses with
  // "9.mkv" and "10.mkv", and 9 < 10 gives -1. Example: "file10" vs "file1a" leaves "0" (0)
  // against "a" (lowest), so "file1a" sorts first.
  private static int compareNaturalTail(String last, String t1, String t2, Collator collator) {
    // find common prefix
    int len = commonPrefixLength(t1, t2);
    // After this recursion the tails share no prefix, so the nested call never recurses again. The
    // prefix is taken from t1's original casing, because only the length comes from the
    // lower-cased comparison.
    if (len > 0)
      return compareNaturalTail(t1.substring(0, len), t1.substring(len), t2.substring(len), collator);

    boolean lastEndsWithNum = false;
    if (last != null && last.length() > 0) {
      char c = last.charAt(last.length() - 1);
      if (c >= '0' && c <= '9') lastEndsWithNum = true;
    }

    long n1 = Long.MIN_VALUE;
    long n2 = Long.MIN_VALUE;

    if (t1.length() > 0) {
      char c = t1.charAt(0);
      if (c == '-' || c == '.' || c == ' ') n1 = Long.MIN_VALUE;
      else if (c >= '0' && c <= '9') n1 = parseLeadingLong(t1);
      else if (!lastEndsWithNum) n1 = Long.MAX_VALUE;
    }

    if (t2.length() > 0) {
      char c = t2.charAt(0);
      if (c == '-' || c == '.' || c == ' ') n2 = Long.MIN_VALUE;
      else if (c >= '0' && c <= '9') n2 = parseLeadingLong(t2);
      else if (!lastEndsWithNum) n2 = Long.MAX_VALUE;
    }

    // Equal ranks (both numbers equal, or both in the same extreme class) fall through to text
    // comparison.
    if (n1 != n2) {
      return n1 > n2 ? 1 : -1;
    }
    // Without a collator the comparison is a plain case-insensitive one. getPinyinCollator
    // supplies a collator for Chinese-aware ordering.
    if (collator == null) {
      return t1.compareToIgnoreCase(t2);
    } else {
      return collator.compare(t1, t2);
    }
  }

  // Starts with an empty previous prefix, so a leading letter in either string is ranked highest
  // against a leading number. Example: "a" vs "1" returns 1.
  public static int compareNatural(String t1, String t2, Collator collator) {
    return compareNaturalTail("", t1, t2, collator);
  }

  // Shows the optional toast (resId below 0 skips it), then asks for read and write storage
  // access. Integer.MIN_VALUE is a sentinel meaning "use request code 111". Below API 23 nothing
  // is requested, because those permissions are granted at install.
  public static void requestStoragePermissionsWith(Activity activity, int requestCode, int resId) {
    showToastRes(activity, resId, true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      activity.requestPermissions(
        new String[]{
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE
        },
        requestCode == Integer.MIN_VALUE ? 111 : requestCode);
    }
  }

  // Despite the name, this asks only for read access, via requestReadPermission.
  private static void requestStoragePermissionRetry(Activity activity, int requestCode) {
    requestReadPermission(activity, requestCode);
  }

  // Compares lower-cased copies and returns how many leading characters match. Example: "Ep01" vs
  // "ep02" gives 3. A null or empty input gives 0.
  public static int commonPrefixLength(String t1, String t2) {
    if (t1 != null && t2 != null && t1.length() != 0 && t2.length() != 0) {
      t1 = t1.toLowerCase();
      t2 = t2.toLowerCase();
      int minlen = Math.min(t1.length(), t2.length());
      for (int i = 0; i < minlen; i++) {
        if (t1.charAt(i) == t2.charAt(i)) continue;
        return i;
      }
      return minlen;
    }

    return 0;
  }

  public static float getFloatPref(Context context, String key, float defValue) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getFloat(key, defValue);
  }

  // Receives the tapped index from showChoiceDialog.
  public interface ChoiceListener {
    void onSelected(int index);
  }

  // May return null when no network is active, so every caller null-checks the result.
  private static NetworkInfo getActiveNetworkInfo(Context context) {
    return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
  }

  public static boolean isNetworkConnected(Context context) {
    final NetworkInfo networkInfo = getActiveNetworkInfo(context);
    if (networkInfo == null) return false;
    return networkInfo.isConnected();
  }

  public static File getAssFontsDir(Context context) {
    return getAssFontDir(context, true);
  }

  // True when the user has forced the "like wifi" preference, when the device looks like an
  // emulator or has active Wi-Fi, or when the active connection has the type tested in
  // isOnEthernet.
  public static boolean isOnlineViaWifi(Context context) {
    return isNetworkLikeWifi(context) || isEmulatorOnWifi(context) || isOnEthernet(context);
  }

  // A model string containing either marker counts as true without looking at the network.
  // Otherwise the active network must be connected and of Wi-Fi type.
  public static boolean isEmulatorOnWifi(Context context) {
    if (Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator"))
      return true;

    final NetworkInfo networkInfo = getActiveNetworkInfo(context);
    if (networkInfo != null && networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI))
      return true;
    return false;
  }

  // Only builds the path; the directory is not created here. preferSdcard is passed to
  // getCacheDir.
  public static File getAssFontDir(Context context, boolean preferSdcard) {
    return new File(getCacheDir(context, preferSdcard), "ass_fonts");
  }

  // The active network must be connected and its type must equal the numeric constant compared
  // here.
  private static boolean isOnEthernet(Context context) {
    final NetworkInfo networkInfo = getActiveNetworkInfo(context);
    if (networkInfo != null && networkInfo.isConnected() && (networkInfo.getType() == 9))
      return true;
    return false;
  }

  public static File getSubsDir(Context context) {
    return getSubsDirectory(context, true);
  }

  public static File getSubsDirectory(Context context, boolean preferSdcard) {
    return new File(getCacheDir(context, preferSdcard), "subs");
  }

  // Binding to null clears any process binding made by bindWifiNetwork, so sockets follow the
  // system default network again.
  public static void resetProxy(Context context) {
    bindProcessNetwork(context, null);
  }

  // Binds the whole process to a Wi-Fi network so traffic keeps using it even when another network
  // is the default. Any failure, including a missing Wi-Fi network, leaves the binding unchanged
  // because exceptions are swallowed.
  public static void bindWifiNetwork(Context context) {
    try {
      Network wifi = findWifiNetwork(context, ConnectivityManager.TYPE_WIFI);
      if (wifi == null) return;
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      Network proxy;
      // API 23 added getBoundNetworkForProcess. Older releases only expose the static
      // getProcessDefaultNetwork.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        proxy = cm.getBoundNetworkForProcess();
      } else {
        proxy = ConnectivityManager.getProcessDefaultNetwork();
      }
      // Rebinds only when no network is bound or the bound one is not Wi-Fi, so repeated calls are
      // no-ops once Wi-Fi is bound.
      if (proxy == null || cm.getNetworkInfo(proxy).getType() != ConnectivityManager.TYPE_WIFI)
        bindProcessNetwork(context, wifi);
    } catch (Exception e) {
      // ignore
    }
  }

  // User override read by isOnlineViaWifi, stored under "networklikewifi" and false until set.
  public static boolean isNetworkLikeWifi(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getBoolean("networklikewifi", false);
  }

  public static void setNetworkLikeWifi(Context context, boolean likeWifi) {
    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
    editor.putBoolean("networklikewifi", likeWifi);
    editor.commit();
  }

  // Scans every known network and keeps the last one whose type is Wi-Fi. Returns null when none
  // is found.
  private static Network findWifiNetwork(Context context, int wifiType) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    Network[] networks = cm.getAllNetworks();
    Network network = null;
    for (Network testNetwork : networks) {
      NetworkInfo networkInfo = cm.getNetworkInfo(testNetwork);
      if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        network = testNetwork;
      }
    }
    return network;
  }

  // A null network clears the binding. API 23 and later use the instance method; older releases
  // use the static one.
  private static void bindProcessNetwork(Context context, Network network) {
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      cm.bindProcessToNetwork(network);
    } else {
      ConnectivityManager.setProcessDefaultNetwork(network);
    }
  }

  // PRIMARY strength makes comparisons ignore case and accent differences, which suits passing
  // this collator to compareNatural.
  public static Collator getPinyinCollator() {
    Collator collator = Collator.getInstance(new Locale("zh", "", "PINYIN"));
    collator.setStrength(Collator.PRIMARY);
    return collator;
  }

  // Tries the hidden getMobileDataEnabled method through reflection first. If that fails it reads
  // the "mobile_data" secure setting, treating a missing value as enabled. It returns false only
  // when the reflected call reports false, the setting is not 1, or both lookups throw.
  public static boolean isMobileDataEnabled(Context context) {
    ConnectivityManager cm = (ConnectivityManager)
      context.getSystemService(Context.CONNECTIVITY_SERVICE);
    boolean mobileDataEnabled = false;
    try {
      Class<?> cmClass = Class.forName(cm.getClass().getName());
      Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
      method.setAccessible(true);
      mobileDataEnabled = (Boolean) method.invoke(cm);
    } catch (Exception e) {
      // private API not accessible, fall back to the system setting
      try {
        mobileDataEnabled = (Settings.Secure.getInt(context.getContentResolver(), "mobile_data", 1) == 1);
      } catch (Exception e2) {
        // ignore
      }
    }
    return mobileDataEnabled;
  }

  // Returns -1 if the package manager cannot find this app's own package.
  public static int getVersionCode(Context context) {
    try {
      PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      return pi.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      return -1;
    }
  }

  private static boolean isTablet(Context context) {
    return context.getResources().getBoolean(R.bool.is_tablet);
  }

  // Soft keys are assumed needed on tablets (per the boolean resource) or when the device has
  // neither a permanent menu key nor a back key. showSoftKeys uses this as its default.
  private static boolean needsSoftKeys(Context context) {
    boolean menuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
    boolean backKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
    return isTablet(context) || (!menuKey && !backKey);
  }

  public static String getBrowserHomepage(Context context, String defaultValue) {
    return getStringPrefOr(context, "pref_browser_homepage_url", defaultValue);
  }

  public static void setBrowserHomepage(Context context, String url) {
    setStringPref(context, "pref_browser_homepage_url", url);
  }

  // Reads the stored time with default 0, so a tag never saved through saveRecentTime always
  // counts as older. The threshold is hours times 3,600,000 ms: for example, 2 hours needs more
  // than 7,200,000 ms to have passed.
  public static boolean isOlderThanHours(Context context, String tag, float hours) {
    return System.currentTimeMillis() - getLongPref(context, tag) > hours * 3.6E06F;
  }

  public static void saveRecentTime(Context context, String tag) {
    setLongPref(context, tag, System.currentTimeMillis());
  }

  public static boolean getBooleanPref(Context context, String tag, boolean defaultValue) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getBoolean(tag, defaultValue);
  }

  // Reads with the opposite of the new value as default, so a missing key always differs and gets
  // written. The commit is skipped only when the stored value already equals the new one.
  public static void setBooleanPref(Context context, String tag, boolean value) {
    if (getBooleanPref(context, tag, !value) != value) {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      editor.putBoolean(tag, value);
      editor.commit();
    }
  }

  // Default 0, which isOlderThanHours relies on to treat never-saved tags as stale.
  public static long getLongPref(Context context, String tag) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getLong(tag, 0);
  }

  public static void setLongPref(Context context, String tag, long value) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putLong(tag, value);
    editor.commit();
  }

  // GET_ACTIVITIES is requested, but only the presence of the package matters: any
  // NameNotFoundException means not installed.
  public static boolean isPackageInstalled(Context context, String packagename) {
    PackageManager pm = context.getPackageManager();
    try {
      pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
    return true;
  }

  // Lower-case SHA-1 hex of the string's ISO-8859-1 bytes, always 40 characters. digestString
  // returns null instead if the conversion throws.
  public static String sha1String(String string) {
    return digestString(string, false);
  }

  // Hashes the input with a fixed suffix appended, so results differ from sha1String for the same
  // input.
  public static String sha1WithSalt(String string) {
    return sha1String(string + "SALT_PLACEHOLDER");
  }

  // Left-justifies with spaces up to padTo characters, and never truncates. Example:
  // padRight("ab", 5) gives "ab   ". decryptWithDefaultKey relies on this to reach a 32-character
  // key.
  public static String padRight(String salt, int padTo) {
    return String.format("%1$-" + padTo + "s", salt);
  }

  // Debug builds skip the upgrade check. This build has no BuildConfig, so it counts as a release.
  public static boolean isDebug() {
    return false;
  }

  // True for API 17 and below.
  public static boolean isOldAndroid() {
    return Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1;
  }

  // Pads the built-in key string with spaces and cuts it to exactly 32 characters. The key spec
  // therefore gets 32 bytes when those characters encode to one byte each, which selects AES-256.
  public static String decryptWithDefaultKey(String encoded, String defaultValue) {
    return decryptBase64Aes(encoded, padRight("KEY_PLACEHOLDER", 32).substring(0, 32), defaultValue);
  }

  // returns defaultValue if empty or invalid
  public static String decryptBase64Aes(String encoded, String key, String defaultValue) {
    // Any failure leaves defaultValue untouched: bad base64, a wrong key length, or a ciphertext
    // that is not a whole number of blocks.
    try {
      if (!TextUtils.isEmpty(encoded)) {
        byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
        defaultValue = aesDecrypt(bytes, key);
      }
    } catch (Exception e) {
      // ignore
    }
    return defaultValue;
  }

  // Runs AES in ECB mode without padding, so the input length must be a multiple of 16 or doFinal
  // throws IllegalBlockSizeException. trim() strips spaces and control characters the plaintext
  // was filled out with. The result is decoded with the platform default charset.
  private static String aesDecrypt(byte[] bytes, String aes_key) throws InvalidKeyException,
    NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
    NoSuchPaddingException {
    SecretKeySpec secretKey = new SecretKeySpec(aes_key.getBytes(), "AES");
    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, secretKey);
    byte[] decrypted = cipher.doFinal(bytes);
    return new String(decrypted).trim();
  }

  public static void setIgnoreRestoration(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("pref_ignore_restoration", true);
    editor.commit();
  }

  // A null context skips the preference write but still updates AppSettings, so the two stores can
  // differ for that key.
  public static void setPrefAndSetting(Context context, String name, String val) {
    if (context != null)
      setStringPref(context, name, val);
    AppSettings.putString(name, val);
  }

  // Unlike setPrefAndSetting this requires a non-null context, because setBooleanPref reads
  // preferences first.
  public static void setBoolPrefAndSetting(Context context, String name, boolean val) {
    setBooleanPref(context, name, val);
    AppSettings.putBoolean(name, val);
  }

  public static String getSettingString(String name, String defaultValue) {
    return AppSettings.getString(name, defaultValue);
  }

  // Accepts the search, done and go IME actions, plus a hardware Enter press arriving as IME_NULL.
  // Action 0 is KeyEvent.ACTION_DOWN, so the key-up of the same press is not counted twice.
  public static boolean isSearchKey(int actionId, KeyEvent event) {
    return actionId == EditorInfo.IME_ACTION_SEARCH
      || actionId == EditorInfo.IME_ACTION_DONE
      || actionId == EditorInfo.IME_ACTION_GO
      || (actionId == EditorInfo.IME_NULL
      && event != null
      && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
      && event.getAction() == 0);
  }

  // Same as isSearchKey except it accepts IME_ACTION_PREVIOUS instead of IME_ACTION_SEARCH.
  // onEditorAction uses this one.
  public static boolean isSubmitKey(int actionId, KeyEvent event) {
    return actionId == EditorInfo.IME_ACTION_DONE
      || actionId == EditorInfo.IME_ACTION_GO
      || actionId == EditorInfo.IME_ACTION_PREVIOUS
      || (actionId == EditorInfo.IME_NULL
      && event != null
      && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
      && event.getAction() == 0);
  }

  // Focus must come first, otherwise the input method has no target. SHOW_IMPLICIT lets the system
  // decline when a hardware keyboard is present.
  public static void showKeyboard(View view) {
    view.requestFocus();
    InputMethodManager imm = (InputMethodManager)
      view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
  }

  // Uses the view's window token, so the view must be attached to a window.
  public static void hideKeyboard(View view) {
    InputMethodManager imm = (InputMethodManager)
      view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  public static void setNoSuggestionsInputType(EditText text) {
    text.setInputType(524432);
  }

  public static String getProjectingPackageName(Context context) {
    return getStringPref(context, "pref_projecting_package_name");
  }

  // These projecting settings decide where openInPlayer and openLink send video: to the stored
  // external package when on, to the built-in player when off.
  public static boolean isProjectingEnabled(Context context) {
    return getBooleanPref(context, "pref_projecting", false);
  }

  public static void setProjecting(Context context, boolean projecting) {
    setBooleanPref(context, "pref_projecting", projecting);
  }

  public static void setProjectingPackageName(Context context, String projectingPackageName) {
    setStringPref(context, "pref_projecting_package_name", projectingPackageName);
  }

  // 32 lower-case hex characters from a fresh UUID with dashes removed. The value is not stored,
  // so every call differs.
  public static String randomId(Context context) {
    String s = UUID.randomUUID().toString().toLowerCase();
    if (s.contains("-")) s = s.replace("-", "");
    return s;
  }

  // Created once as a lower-case dashed UUID and persisted, so later calls return the same
  // identity. Removing dashes turns the 36-character form into 32 characters; the case is applied
  // on every read without changing what is stored.
  public static String getDeviceId32(Context context, boolean withDashes, boolean capital) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String s = prefs.getString("DEVICE_ID_32", null);
    if (s == null) {
      s = UUID.randomUUID().toString().toLowerCase();
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("DEVICE_ID_32", s);
      editor.commit();
    }

    if (!withDashes && s.contains("-")) s = s.replace("-", "");
    if (capital) return s.toUpperCase(); else return s.toLowerCase();
  }

  // Persisted SHA-1 of a random UUID: a stable 40-character hex id created on first call.
  public static String getDeviceId40(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String s = prefs.getString("DEVICE_ID_40", null);
    if (s == null) {
      s = sha1String(UUID.randomUUID().toString());
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString("DEVICE_ID_40", s);
      editor.commit();
    }
    return s;
  }

  // Unlike getDeviceId40 this is not stored, so every call returns a new 40-character token.
  public static String randomToken(Context context) {
    return sha1String(UUID.randomUUID().toString());
  }

  // Points at this device's own IPv4 address, Wi-Fi first, on port 58080. If no address is found
  // the host becomes "localhost".
  public static String getLocalServerUrl(Context context) {
    return "http://" + getLocalIpAddress(context, true, true) + ":58080/m";
  }

  public static String localServerUrl(Context context, String path) {
    return "http://" + getLocalIpAddress(context, true, true) + ":58080/" + path;
  }

  // The whole target URL becomes one path segment after "~proxy/". urlEncode escapes its slashes
  // and colons and turns spaces into %20.
  public static String proxyUrl(Context context, String url) {
    return "http://" + getLocalIpAddress(context, true, true) + ":58080/~proxy/" + urlEncode(url);
  }

  public static String getHttpScheme() {
    return useHttpOnly() ? "http://" : "https://";
  }

  public static Boolean useHttpOnly() {
    return false;
  }

  // Returns the Wi-Fi IPv4 address as text, falling back to "localhost" when the address cannot be
  // turned into a valid 4-byte form.
  public static String getWifiIpAddress(Context context) {
    WifiManager wifiManager =
      (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    int wifiIp = wifiManager.getConnectionInfo().getIpAddress();
    if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
      wifiIp = Integer.reverseBytes(wifiIp);
    }

    // When Wi-Fi is disconnected the address is 0, toByteArray yields a single byte, and
    // getByAddress throws. That lands on the "localhost" fallback.
    byte[] ipByteArray = BigInteger.valueOf(wifiIp).toByteArray();

    String ipAddressString;
    try {
      ipAddressString = InetAddress.getByAddress(ipByteArray).getHostAddress();
    } catch (UnknownHostException ex) {
      ipAddressString = "localhost";
    }
    return ipAddressString;
  }

  public static String getLocalIpAddress(Context context, boolean ipv4, boolean wifiFirst) {
    if (wifiFirst) {
      String addr = getWifiIpAddress(context);
      if (addr != null && !addr.equals("localhost") && !addr.equals("127.0.0.1"))
        return addr;
    }

    try {
      for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        for (InetAddress address : Collections.list(ni.getInetAddresses())) {
          if (address.isLoopbackAddress()) continue;
          String addr = address.getHostAddress();
          boolean isIPv4 = addr.indexOf(':') < 0;
          if (ipv4) {
            if (isIPv4)
              return addr;
          } else {
            if (!isIPv4) {
              // IPv6 scope ids are cut off and the result upper-cased. Example: "fe80::1%wlan0"
              // becomes "FE80::1".
              int p = addr.indexOf('%');
              return p < 0 ? addr.toUpperCase() : addr.substring(0, p).toUpperCase();
            }
          }
        }
      }
    } catch (Exception e) {
      // ignore
    }
    return "localhost";
  }

  // Uses the older android.text ClipboardManager, which stores plain text. An empty tip shows no
  // toast, a null tip shows the built-in default message, and any other tip is shown as given.
  public static void copyToClipboard(Context context, String text, String tip) {
    ClipboardManager manager = (ClipboardManager) context
      .getSystemService(Context.CLIPBOARD_SERVICE);
    manager.setText(text);
    if ("".equals(tip))
      return;
    if (AppUtils.isEmptyText(tip))
      tip = "已复制";
    Toast.makeText(context, tip, Toast.LENGTH_SHORT).show();
  }

  // Clears through both clipboard APIs. clearPrimaryClip exists only from API 28, so older
  // releases rely on setting null text.
  public static void clearClipboard(Context context) {
    ClipboardManager manager = (ClipboardManager) context
      .getSystemService(Context.CLIPBOARD_SERVICE);
    manager.setText(null);
    android.content.ClipboardManager manager2 =
      (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      manager2.clearPrimaryClip();
    }
  }

  public static void showToast(Context context, String message) {
    showToastAsync(context, message, false);
  }

  // Posting to the main looper lets background threads call this. The toast appears on a later
  // main-thread turn, not before this method returns.
  public static void showToastAsync(Context context, String message, boolean longtoast) {
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(context, message, longtoast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
          .show();
      }
    });
  }

  // A negative resId shows nothing. retryReadPermission passes -1 for exactly this reason.
  public static void showToastRes(Context context, int resId, boolean longtoast) {
    if (resId < 0) return;
    showToastAsync(context, context.getString(resId), longtoast);
  }

  public static void showMessageResource(Context context, int resId) {
    showMessageOnMain(context, context.getString(resId));
  }

  // Posts to the main thread, so callers on any thread can show the dialog. The context must be
  // usable for building an AlertDialog.
  public static void showMessageOnMain(Context context, String message) {
    new Handler(Looper.getMainLooper()).post(() -> showMessageDialog(context, message));
  }

  private static void showMessageDialog(Context context, String message) {
    new AlertDialog.Builder(context)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, null)
      .show();
  }

  public static String getStringPref(Context context, String tag) {
    return getStringPrefOr(context, tag, null);
  }

  public static String getStringPrefOr(Context context, String tag, String defaultValue) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String val = prefs.getString(tag, defaultValue);
    return val;
  }

  public static String getStringPrefAlias(Context context, String tag, String defaultValue) {
    return getStringPrefOr(context, tag, defaultValue);
  }

  // Skips the write when both values are null or the old and new values are equal ignoring case. A
  // change in letter case alone is therefore never stored. A null value removes the key.
  public static void setStringPref(Context context, String tag, String value) {
    String old = getStringPref(context, tag);
    if ((old != null || value != null) && (old == null || value == null || !old.equalsIgnoreCase(value))) {
      SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
      if (value == null) {
        editor.remove(tag);
      } else {
        editor.putString(tag, value);
      }
      editor.commit();
    }
  }

  // Mode 0 is Context.MODE_PRIVATE. A missing key returns null.
  public static String getNamedPref(Context context, String prefsName, String tag) {
    return context.getSharedPreferences(prefsName, 0).getString(tag, null);
  }

  // Same skip-if-equal-ignoring-case and null-removes rules as setStringPref, applied to the named
  // preference file.
  public static void setNamedPref(Context context, String prefsName, String tag, String value) {
    String old = getNamedPref(context, prefsName, tag);
    if ((old != null || value != null) && (old == null || value == null || !old.equalsIgnoreCase(value))) {
      SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, 0).edit();
      if (value == null) {
        editor.remove(tag);
      } else {
        editor.putString(tag, value);
      }
      editor.commit();
    }
  }

  // True for null, empty, or whitespace-only text.
  public static boolean isBlank(CharSequence str) {
    int strLen;
    if (str == null || (strLen = str.length()) == 0) {
      return true;
    }
    for (int i = 0; i < strLen; i++) {
      if ((!Character.isWhitespace(str.charAt(i)))) {
        return false;
      }
    }
    return true;
  }

  public static boolean isNotBlank(CharSequence str) {
    return !isBlank(str);
  }

  public static boolean isEmptyArray(Object[] array) {
    return array == null || array.length == 0;
  }

  // Only null or zero length counts as empty; whitespace does not, unlike isBlank.
  public static boolean isEmptyText(CharSequence s) {
    return s == null || s.length() == 0;
  }

  public static boolean isNotEmpty(CharSequence s) {
    return !isEmptyText(s);
  }

  // Returns false when the "key_use_mix" setting is off. From API 26 it asks the fixed target
  // package to pick a document and waits for a result. Below that it only starts the package and
  // shows a toast with manual instructions. Returns true only if some activity resolves and
  // starting it does not throw; a disabled "saf" setting makes startActivitySafely throw, which
  // ends in false.
  public static boolean openInMixplorer(Activity activity, int requestCode) {
    if (!AppSettings.getBoolean("key_use_mix", true)) return false;

    boolean useOpenDocument = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);

    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.setPackage("com.mixplorer");

    if (useOpenDocument) {
      intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
    }

    List<ResolveInfo> projectorList = activity.getPackageManager().queryIntentActivities(intent,
      PackageManager.MATCH_ALL);

    if (projectorList.size() > 0) {
      try {
        if (useOpenDocument) {
          startActivitySafely(activity, intent, requestCode);
        } else {
          startActivitySafely(activity, intent, null);
          showToastRes(activity, R.string.mix_manual, true);
        }
        return true;
      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    }
    return false;
  }

  // Pins the intent to each resolved handler in turn and stops at the first one that starts
  // without throwing. If every start fails, or no handler exists, the call silently does nothing.
  public static void openUrlWithAnyApp(Activity activity, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent,
      PackageManager.MATCH_DEFAULT_ONLY);
    // try each handler until one starts
    for (ResolveInfo info : list) {
      ActivityInfo activityInfo = info.activityInfo;
      intent.setClassName(activityInfo.packageName, activityInfo.name);
      try {
        startActivitySafely(activity, intent, null);
        return;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  // The resolve check runs on the bare VIEW intent, because the chooser wrapper itself always
  // resolves. Returns false when no app can open the URL.
  public static boolean openInBrowser(Activity activity, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    Intent chooser = Intent.createChooser(intent, "Select a browser");
    if (intent.resolveActivity(activity.getPackageManager()) != null) {
      startActivitySafely(activity, chooser, null);
      return true;
    }
    return false;
  }

  // Projecting mode targets the stored package and starts it directly. Otherwise the built-in
  // player class is named explicitly and started through launchIntent, so the intentLauncher hook
  // applies. The title extra comes from getDisplayName.
  public static void openInPlayer(Context context, Uri uri, boolean projecting) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setDataAndType(uri, "video/*");
      intent.putExtra("title", getDisplayName(context, uri));
      if (projecting) {
        intent.setPackage(getProjectingPackageName(context));
      } else {
        // 指定页面Class，不写则取决于系统
        intent.setClassName(context.getPackageName(), "cn.valvonex.player2.Player2Activity");
      }
      // Grants the target read access to content URIs, which an external projecting app needs to
      // open them.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      // With MATCH_ALL an empty result means the chosen package or class is not installed. A
      // failed start also lands in the same toast through the catch below.
      List<ResolveInfo> projectorList = context.getPackageManager()
        .queryIntentActivities(intent, PackageManager.MATCH_ALL);
      if (projectorList.size() == 0) {
        Toast.makeText(context, "未找到视频播放器app", Toast.LENGTH_SHORT).show();
      } else {
        if (projecting) startActivitySafely(context, intent, null); else launchIntent(context, intent, null);
      }
    } catch (Exception e) {
      Toast.makeText(context, "未找到视频播放器app", Toast.LENGTH_SHORT).show();
    }
  }

  // Dispatches a pasted or tapped link in this order. The app's custom scheme is re-sent as a VIEW
  // intent. A player settings URI is applied. Otherwise a stream URL plus headers is extracted and
  // played. Returns true only when the stream goes through the local proxy; every other branch
  // returns false even when something was started.
  public static boolean openLink(Context context, String link) {
    Uri uri = Uri.parse(link);
    boolean handled = false;
    if ("valvonex".equals(uri.getScheme())) {
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        startActivitySafely(context, intent, null);
      } catch (Exception e) {
        // ignore
      }
    } else if (handleSettingsUri(context, Uri.parse(link))) {
      showToastRes(context, R.string.settings_applied, true);
    } else {
      WebPageResult result;
      // aria2c command lines carry headers through "--header". Plain links must have a scheme not
      // starting with '#', or look like JSON starting with '{' or '['. Such links are passed
      // through as the stream URL without headers.
      if (link.startsWith("aria2c ")) {
        result = parseCommandLine(link, "--header");
      } else if (!link.startsWith("curl ")) {
        if ((uri.getScheme() == null || uri.getScheme().startsWith("#")) && !link.startsWith("{")
          && !link.startsWith("[")) {
          return false;
        }
        result = new WebPageResult(null, true, link, null, null, null);
      } else {
        // curl's -e option is the referer
        if (link.contains(" -e \"http")) {
          // Rewrites curl's referer option into an explicit header so parseCommandLine, which only
          // reads "-H", picks it up.
          link = link.replace(" -e \"http", " -H \"referer: http");
        } else if (link.contains(" -e 'http")) {
          link = link.replace(" -e 'http", " -H 'referer: http");
        }
        link = link.replace(" -C - ", " ").replace(" -L ", " ");
        result = parseCommandLine(link, "-H");
      }
      if (result != null && result.getStreamUrl() != null && !result.getStreamUrl().isEmpty()) {
        String streamUrl = result.getStreamUrl();
        // Takes the proxy route only when projecting is on and the URL has a last path segment and
        // is not a player: URI. The external player then reaches the stream through this device's
        // port 58080 instead of fetching it with the headers itself.
        if (canProxy(streamUrl) && isProjectingEnabled(context)) {
          String lastPathSegment = Uri.parse(streamUrl).getLastPathSegment();
          Map map = new HashMap<>(4);
          map.put("url", streamUrl);
          if (result.getStreamUrlCookie() != null) {
            map.put("Cookie", result.getStreamUrlCookie());
          }
          if (result.getStreamUrlReferer() != null) {
            map.put("Referer", result.getStreamUrlReferer());
          }
          if (result.getUserAgent() != null) {
            map.put("User-Agent", result.getUserAgent());
          }
          // The headers are stored under the stream's last path segment. The proxy URL built below
          // ends with that same segment, URL-encoded, which ties the two together. Two streams
          // with the same last segment overwrite each other's entry.
          ResultCache.cache.put(lastPathSegment, map);
          String encoded;
          try {
            // URLEncoder encodes spaces as '+', unlike the urlEncode helper.
            encoded = URLEncoder.encode(lastPathSegment, "UTF-8");
          } catch (UnsupportedEncodingException e) {
            encoded = URLEncoder.encode(lastPathSegment);
            e.printStackTrace();
          }
          openInPlayer(context, Uri.parse("http://" + getLocalIpAddress(context, true, true) + ":58080/~proxy/" + encoded),
            isProjectingEnabled(context));
          handled = true;
        } else {
          // The non-proxy path plays directly in the built-in player. Position -1 keeps playVideo
          // from adding a position or decode hint derived from it.
          playVideo(context, new Uri[]{Uri.parse(result.getStreamUrl())}, null, result.getStreamUrlCookie(),
            result.getStreamUrlReferer(), result.getUserAgent(), -1, false);
        }
      }
    }
    return handled;
  }

  public static boolean handleSettingsUri(Context context, Uri uri) {
    if (!"player".equals(uri.getScheme()) || !"settings".equals(uri.getAuthority()))
      return false;
    String fragment = uri.getFragment();
    if (fragment == null) {
      fragment = uri.getQuery();
      if (fragment == null) fragment = "";
    }
    if (fragment.startsWith("assrt=")) {
      setPrefAndSetting(context, "pref_assrt_token", fragment.substring(6));
    } else if (fragment.startsWith("copy=")) {
      // An empty tip makes copyToClipboard skip its own toast, because openLink already toasts for
      // applied settings.
      copyToClipboard(context, fragment.substring(5), "");
    } else {
      boolean enabled;
      String key;
      if (fragment.startsWith("mix=")) {
        enabled = !"0".equals(fragment.substring(4));
        key = "key_use_mix";
      } else if (fragment.startsWith("saf=")) {
        enabled = !"0".equals(fragment.substring(4));
        key = "saf";
      } else {
        showToastRes(context, R.string.unknown_setting, true);
        return true;
      }
      setBoolPrefAndSetting(context, key, enabled);
    }
    return true;
  }

  // Extracts the URL plus Cookie, Referer and User-Agent header values from a command line. The
  // program name must be followed by a space and an argument. The first header's opening character
  // is taken as the quote for every header.
  public static WebPageResult parseCommandLine(String command, String headerOption) {
    if (command == null) return null;
    String line = command.trim();
    if (line.isEmpty()) return null;
    // The option must be followed by a space and must not start the string. Only header values
    // whose name starts case-insensitively with user-agent:, referer: or cookie: are kept; the
    // last occurrence of each wins.
    int optionIndex = line.indexOf(headerOption + " ");
    String cookie = null;
    String referer = null;
    String userAgent = null;
    if (optionIndex > 0) {
      int pos = optionIndex + headerOption.length() + 1;
      while (line.charAt(pos) == ' ' || line.charAt(pos) == '\\'
        || line.charAt(pos) == '\n' || line.charAt(pos) == '\t') {
        pos++;
      }
      String quote = String.valueOf(line.charAt(pos));
      Matcher matcher = Pattern.compile("( " + headerOption + "\\s+(\\" + quote + "(?:[^\\" + quote + "].+?)?(?:\\" + quote
        + "))?)+?", Pattern.MULTILINE).matcher(line);
      while (matcher.find()) {
        String group = matcher.group(2);
        String header = group.substring(1, group.length() - 1);
        String lower = header.toLowerCase();
        if (lower.startsWith("user-agent:")) {
          userAgent = header.substring(11).trim();
        } else if (lower.startsWith("referer:")) {
          referer = header.substring(8).trim();
        } else if (lower.startsWith("cookie:")) {
          cookie = header.substring(7).trim();
        }
      }
    }
    // Skips the program name and any spaces, backslashes, newlines or tabs that follow it (line
    // continuations) to reach the first argument.
    int pos = line.indexOf(" ") + 1;
    while (line.charAt(pos) == ' ' || line.charAt(pos) == '\\'
      || line.charAt(pos) == '\n' || line.charAt(pos) == '\t') {
      pos++;
    }
    char first = line.charAt(pos);
    int start;
    int end;
    // An argument starting with '-' or '/' is an option, so the URL is assumed to be the last
    // space-separated token. A leading quote on that token trims one character from both ends.
    if (first == '-' || first == '/') {
      // options come first, the url is the last argument
      int last = line.lastIndexOf(" ") + 1;
      int quoted = line.charAt(last) == '"' || line.charAt(last) == '\'' ? 1 : 0;
      start = last + quoted;
      end = line.length() - quoted;
    } else {
      int space = line.indexOf(" ", pos);
      int lastChar = (space == -1 ? line.length() : space) - 1;
      int quoted = line.charAt(lastChar) == '"' || line.charAt(lastChar) == '\'' ? 1 : 0;
      start = pos + quoted;
      end = lastChar + (quoted ^ 1);
    }
    String url = line.substring(start, end);
    return url != null && !url.isEmpty() ? new WebPageResult(null, true, url, cookie, referer, userAgent) : null;
  }

  // With byName false this reports isDirectory instead. By name, a name with no dot, or whose last
  // dot is more than five characters from the end, counts as having no extension. Example:
  // "movie.mkv" has its dot 4 from the end, so it returns false.
  public static boolean hasNoExtension(DocumentFile item, boolean byName) {
    if (!byName)
      return item.isDirectory();
    String path = getEntryFileName(item);
    if (path != null) {
      int p = path.lastIndexOf(".");
      return p == -1 || (path.length() - p) > 5;
    }
    return false;
  }

  // Tree document URIs carry the document id as one encoded segment that can itself contain
  // slashes. In that case the segment is parsed again and its own last segment is used.
  public static String getEntryFileName(DocumentFile item) {
    String name = item.getUri().getLastPathSegment();
    return name.indexOf('/') >= 0 ? Uri.parse(name).getLastPathSegment() : name;
  }

  // Returns a Pair of an entry array and an index-aligned name array for a document tree. A
  // listing is reused for the same URI within 3000 ms, so repeated lookups for one folder query
  // the provider once. Returns null for a null or missing tree.
  public static Pair getCachedEntries(DocumentFile archive) {
    if (archive == null || !archive.exists()) return null;

    if (cachedArchive != null &&
      cachedArchive.getUri().equals(archive.getUri()) &&
      System.currentTimeMillis() - cacheTimestamp < 3000) {
      return Pair.create(cachedEntries, cachedEntryNames);
    }
    DocumentFile[] entries = archive.listFiles();
    cachedArchive = archive;
    cachedEntries = entries;
    List<String> names = new ArrayList<String>(entries.length);
    for (DocumentFile entry : entries) {
      names.add(entry.getName());
    }
    cachedEntryNames = names.toArray(new String[0]);
    cacheTimestamp = System.currentTimeMillis();
    return Pair.create(cachedEntries, cachedEntryNames);
  }

  // Matches entries whose lower-cased name starts with the lower-cased prefix and ends with any
  // given extension. The extensions are compared against the lower-cased name as-is, so they must
  // be lower case. Returns null for a null URI or missing folder, otherwise a possibly empty list.
  public static List findMatchingEntries(Context context, Uri uri, String prefix, String[] extensions) {
    if (uri == null) return null;
    DocumentFile folder = DocumentFile.fromTreeUri(context, uri);
    if (folder != null && folder.exists()) {
      List list = new ArrayList<>();
      Pair pair = getCachedEntries(folder);
      String lowerPrefix = prefix.toLowerCase();
      for (int i = 0; i < ((DocumentFile[]) pair.first).length; i++) {
        String name = ((String[]) pair.second)[i].toLowerCase();
        if (name.startsWith(lowerPrefix)) {
          for (String extension : extensions) {
            if (name.endsWith(extension)) {
              list.add(((DocumentFile[]) pair.first)[i]);
            }
          }
        }
      }
      return list;
    }
    return null;
  }

  public static String getNasVideoUrl(Context context) {
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    if (!settings.getBoolean("pref_use_nas_video_http", true)) {
      return null;
    }
    boolean toUpdate = false;
    String url = settings.getString("pref_nas_video_http_url", null);
    if (isNotEmpty(url)) {
      if (!URLUtil.isNetworkUrl(url)) {
        url = "http://" + url;
        toUpdate = true;
      }
      if (!url.endsWith("/")) {
        url += "/";
        toUpdate = true;
      }
    }
    if (toUpdate) {
      PreferenceManager.getDefaultSharedPreferences(context).edit()
        .putString("pref_nas_video_http_url", url).commit();
    }

    return url;
  }

  // These checks match the trailing letters of the lower-cased name without requiring a dot before
  // them. categorizeFiles applies them in a fixed order.
  public static boolean isCueFile(String title) {
    if (title == null) return false;
    title = title.toLowerCase();
    return title.endsWith("cue");
  }

  public static boolean isFontFile(String title) {
    if (title == null) return false;
    title = title.toLowerCase();
    return title.endsWith("ttf") || title.endsWith("ttc") || title.endsWith("otf");
  }

  public static boolean isScriptFile(String title) {
    if (title == null) return false;
    title = title.toLowerCase();
    return title.endsWith("js") || title.endsWith("json") || title.endsWith("txt");
  }

  public static boolean hasShortExtension(Uri boundVideo) {
    return hasFourCharExtension(boundVideo.toString());
  }

  // True when the fourth character from the end is a dot, meaning a three-letter extension.
  // Example: "a.mkv" is true. Strings shorter than four characters throw.
  public static boolean hasFourCharExtension(String videoUri) {
    return videoUri.charAt(videoUri.length() - 4) == '.';
  }

  public static void putStringArray(JSONObject settings, String key, String[] array) {
    if (settings == null || key == null || array == null) return;
    try {
      settings.put(key, toJsonArray(array));
    } catch (JSONException e) {
      // ignore
    }
  }

  // Keys are cast to String, so the map must use string keys. Entries rejected by JSONObject.put
  // are skipped.
  public static JSONObject mapToJson(Map opt) {
    if (opt == null) return null;
    JSONObject json = new JSONObject();
    Set<String> keys = opt.keySet();
    for (Object key : keys) {
      try {
        json.put((String) key, opt.get(key));
      } catch (JSONException e) {
        // ignore
      }
    }
    return json;
  }

  // Every value is read back with optString, so nested objects and numbers come out as text.
  // Unparseable JSON yields an empty map.
  public static Map jsonToMap(String jsonString) {
    Map map = new HashMap<>();
    try {
      JSONObject json = new JSONObject(jsonString);
      Iterator<String> keys = json.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        map.put(key, json.optString(key));
      }
    } catch (JSONException e) {
      // ignore
    }
    return map;
  }

  public static Header[] headersFromMap(Map map) {
    if (map == null) return null;
    BasicHeader[] headers = new BasicHeader[map.size()];
    int i = 0;
    for (String key : (Set<String>) map.keySet()) {
      headers[i] = new BasicHeader(key, (String) map.get(key));
      i++;
    }
    return headers;
  }

  // Reads alternating name/value entries such as those built by playVideo. An odd trailing element
  // is dropped: 5 entries give 2 headers.
  public static Header[] headersFromPairs(String[] pairs) {
    if (pairs == null) return null;
    int count = pairs.length / 2;
    BasicHeader[] headers = new BasicHeader[count];
    for (int i = 0; i < count; i++) {
      headers[i] = new BasicHeader(pairs[i * 2], pairs[i * 2 + 1]);
    }
    return headers;
  }

  // Entries with null values are skipped. Keys are appended raw and values go through urlEncode.
  // The flag tracks whether the last written entry left a dangling '&': with entries a=1 then
  // b=null, the '&' written after a=1 is removed, giving "a=1".
  public static String toQueryString(Map map) {
    if (map == null) return null;
    StringBuilder builder = new StringBuilder();
    Iterator iterator = map.entrySet().iterator();
    boolean trailingSeparator = false;
    while (iterator.hasNext()) {
      Map.Entry entry = (Map.Entry) iterator.next();
      String value = (String) entry.getValue();
      if (value != null) {
        builder.append((String) entry.getKey());
        builder.append('=');
        builder.append(urlEncode(value));
        if (iterator.hasNext()) {
          builder.append('&');
          trailingSeparator = true;
        } else {
          trailingSeparator = false;
        }
      }
    }
    if (trailingSeparator) {
      builder.deleteCharAt(builder.length() - 1);
    }
    return builder.toString();
  }

  public static JSONArray toJsonArray(String[] list) {
    if (list == null) return null;
    JSONArray arr = new JSONArray();
    for (String string : list) {
      arr.put(string);
    }
    return arr;
  }

  // Reads one field from each object. When key is missing and defaultValue is null, the element's
  // index is used instead. Non-object elements are skipped, so the result can be shorter than the
  // array.
  public static String[] extractStrings(JSONArray list, String key, String defaultValue) {
    if (list == null || list.length() == 0) return new String[0];
    List<String> array = new ArrayList<String>(list.length());
    for (int i = 0; i < list.length(); i++) {
      try {
        String qt = list.getJSONObject(i).optString(key, defaultValue);
        if (qt == null) qt = Integer.toString(i);
        array.add(qt);
      } catch (JSONException e) {
        // ignore
      }
    }
    return array.toArray(new String[0]);
  }

  public static String[] getStringArray(JSONObject settings, String key) {
    if (settings == null || key == null) return null;
    return toStringArray(settings.optJSONArray(key));
  }

  public static String[] toStringArray(JSONArray list) {
    if (list == null) return null;
    List<String> array = new ArrayList<String>(list.length());
    for (int i = 0; i < list.length(); i++) {
      array.add(list.optString(i));
    }
    return array.toArray(new String[0]);
  }

  public static int indexOfIgnoreCase(JSONArray array, String value) {
    int length = array.length();
    for (int i = 0; i < length; i++) {
      try {
        if (array.getString(i).equalsIgnoreCase(value)) return i;
      } catch (JSONException e) {
        // ignore
      }
    }
    return -1;
  }

  public static String joinJsonArray(JSONArray array, String separator, String key) {
    return joinJsonArrayExcept(array, separator, key, -1);
  }

  // Joins elements, or one field of each object element when key is given, skipping index
  // skipIndex. When the skipped element is the last one, lastIndex moves back so no separator
  // trails. Example: [a,b,c] skipping 2 gives "a,b"; skipping 1 gives "a,c".
  public static String joinJsonArrayExcept(JSONArray array, String separator, String key, int skipIndex) {
    if (array == null) return "";
    StringBuilder builder = new StringBuilder();
    int length = array.length();
    int lastIndex = length - 1;
    if (skipIndex == lastIndex) lastIndex = length - 2;
    for (int i = 0; i < length; i++) {
      if (i != skipIndex) {
        builder.append(array.optJSONObject(i) != null && key != null ? array.optJSONObject(i).optString(key)
          : array.optString(i));
        if (i < lastIndex) builder.append(separator);
      }
    }
    return builder.toString();
  }

  // Wraps a payload as {type, ver, data}. isTypedData and getDataField read this shape back.
  public static JSONObject createTypedData(String type, String ver, Object data) {
    JSONObject json = new JSONObject();
    try {
      json.put("type", type);
      json.put("ver", ver);
      json.put("data", data);
      return json;
    } catch (JSONException e) {
      return null;
    }
  }

  // API 19 and later mutate the given array and return it; older releases return a filtered copy.
  // Callers must therefore always use the return value.
  public static JSONArray removeAt(int index, JSONArray list) {
    if (list == null) return null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      list.remove(index);
      return list;
    } else {
      JSONArray json = new JSONArray();
      for (int i = 0; i < list.length(); i++) {
        if (i != index) {
          try {
            json.put(list.get(i));
          } catch (JSONException e) {
            // ignore
          }
        }
      }
      return json;
    }
  }

  // A missing preference or bad JSON yields an empty array instead of an exception.
  public static JSONArray getResumeList(Context context) {
    try {
      String json = getResumeJson(context);
      return new JSONArray(json);
    } catch (Exception e) {
      // ignore
    }
    return new JSONArray();
  }

  // Negative indexes count from the end, so -1 picks the newest entry. Out-of-range indexes return
  // null. Any parse failure shows the resume-failed toast and returns null.
  public static Intent getResumeIntent(Context context, int resume_index, boolean simple) {
    try {
      String json = getResumeJson(context);
      if (json != null && json.length() > 0) {
        JSONArray list = new JSONArray(json);
        if (list.length() > 0) {
          if (resume_index < 0) resume_index += list.length();
          if (resume_index < 0 || resume_index >= list.length())
            return null;
          return intentFromJson(list.getJSONObject(resume_index), simple);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(context, R.string.resume_failed, Toast.LENGTH_SHORT).show();
    }
    return null;
  }

  // Rebuilds an Intent from the "intent" object written by intentToJson. Flags are parsed as a
  // leading integer, categories are newline-separated, and clip data, source bounds and extras are
  // decoded from base64 parcels. With simple set, the position and resume_index extras are
  // dropped. A missing "intent" key surfaces as RuntimeException.
  public static Intent intentFromJson(JSONObject entry, boolean simple) {
    Intent intent = new Intent();
    try {
      JSONObject json = entry.getJSONObject("intent");
      if (json.has("flags")) {
        intent.setFlags(parseLeadingInt(json.getString("flags")));
      }
      if (json.has("type")) {
        intent.setType(json.getString("type"));
      }
      if (json.has("componentPackageName") && json.has("componentClassName")) {
        intent.setClassName(json.getString("componentPackageName"), json.getString("componentClassName"));
      }
      if (json.has("packageName")) {
        intent.setPackage(json.getString("packageName"));
      }
      if (json.has("data")) {
        intent.setData(Uri.parse(json.getString("data")));
      }
      if (json.has("action")) {
        intent.setAction(json.getString("action"));
      }
      if (json.has("categories")) {
        String[] categories = json.getString("categories").split("\n");
        for (String category : categories) {
          intent.addCategory(category);
        }
      }
      // Intent identifiers exist only from API 29, so on older releases they are neither saved nor
      // restored.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && json.has("identifier")) {
        intent.setIdentifier(json.getString("identifier"));
      }
      if (json.has("clipData")) {
        intent.setClipData(ClipData.CREATOR.createFromParcel(parcelFromBase64(json.getString("clipData"))));
      }
      if (json.has("sourceBounds")) {
        intent.setSourceBounds(Rect.CREATOR.createFromParcel(parcelFromBase64(json.getString("sourceBounds"))));
      }
      if (json.has("extras")) {
        Bundle bundle = new Bundle();
        bundle.readFromParcel(parcelFromBase64(json.getString("extras")));
        intent.putExtras(bundle);
      }
      if (simple) {
        intent.removeExtra("position");
        intent.removeExtra("resume_index");
      }
      return intent;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  // Produces {id, intent}. The id is "<current millis>:<name>", which getResumeEntries splits back
  // into a label and a time. Flags are stored as a decimal string for parseLeadingInt. Parcelable
  // parts are base64-encoded parcel bytes.
  public static JSONObject intentToJson(Intent intent, String name) {
    HashMap map = new HashMap<>();
    ComponentName component = intent.getComponent();
    if (component != null) {
      if (component.getPackageName() != null) {
        map.put("componentPackageName", component.getPackageName());
      }
      if (component.getClassName() != null) {
        map.put("componentClassName", component.getClassName());
      }
    }
    if (intent.getPackage() != null) {
      map.put("packageName", intent.getPackage());
    }
    if (intent.getData() != null) {
      map.put("data", intent.getData().toString());
    }
    if (intent.getAction() != null) {
      map.put("action", intent.getAction());
    }
    if (intent.getType() != null) {
      map.put("type", intent.getType());
    }
    if (intent.getCategories() != null) {
      map.put("categories", String.join("\n", intent.getCategories()));
    }
    map.put("flags", "" + intent.getFlags());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && intent.getIdentifier() != null) {
      map.put("identifier", intent.getIdentifier());
    }
    if (intent.getPackage() != null) {
      map.put("packageName", intent.getPackage());
    }
    if (intent.getClipData() != null) {
      map.put("clipData", parcelableToBase64(intent.getClipData()));
    }
    if (intent.getSourceBounds() != null) {
      map.put("sourceBounds", parcelableToBase64(intent.getSourceBounds()));
    }
    if (intent.getExtras() != null) {
      map.put("extras", parcelableToBase64(intent.getExtras()));
    }
    JSONObject json = new JSONObject();
    try {
      json.put("id", System.currentTimeMillis() + ":" + name);
      json.put("intent", new JSONObject(map));
      return json;
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
  }

  // Rewinds to position 0 after unmarshalling, otherwise createFromParcel and readFromParcel would
  // start reading at the end of the data. Returns null for empty input.
  private static Parcel parcelFromBase64(String encoded) {
    if (encoded != null && encoded.length() != 0) {
      byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
      Parcel parcel = Parcel.obtain();
      parcel.unmarshall(bytes, 0, bytes.length);
      parcel.setDataPosition(0);
      return parcel;
    }
    return null;
  }

  // Base64.DEFAULT inserts line breaks. parcelFromBase64 decodes with the same flag, so they
  // round-trip.
  private static String parcelableToBase64(Parcelable parcelable) {
    if (parcelable == null) return null;
    Parcel parcel = Parcel.obtain();
    parcelable.writeToParcel(parcel, 0);
    byte[] bytes = parcel.marshall();
    return Base64.encodeToString(bytes, 0, bytes.length, Base64.DEFAULT);
  }

  public static String getResumeJson(Context context) {
    return getStringPrefOr(context, "pref_to_be_continued", null);
  }

  // Turns each entry's id into a menu label. An id of the form "<millis>:Movie" becomes "Movie
  // (<formatted time>)"; an id without a colon past index 0 is shown as stored.
  public static String[] getResumeEntries(Context context) {
    JSONArray json = getResumeList(context);
    String[] out = new String[json.length()];
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd h:mm a");
    for (int i = 0; i < json.length(); i++) {
      String res = "";
      try {
        JSONObject jsonObject = json.getJSONObject(i);
        res = jsonObject.optString("id", "");
      } catch (JSONException e) {
        // ignore
      }
      int n = res.indexOf(":");
      if (n > 0) {
        String timestamp = formatter.format(new Date(parseLeadingLong(res.substring(0, n))));
        res = res.substring(n + 1) + " (" + timestamp + ")";
      }
      if (out.length == 0) res = Integer.toString(i);
      out[i] = res;
    }
    return out;
  }

  // Appends an entry to the stored resume list, keeping at most 20 items by dropping the oldest
  // first. Collection URIs are not saved unless ignoreUri is set, and a null boundUri never is.
  public static void saveResumeEntry(Context context, JSONObject entry, Uri boundUri, boolean ignoreUri) {
    if (boundUri == null || (!ignoreUri && isCollectionUri(boundUri)))
      return;
    JSONArray jsonArray = getResumeList(context);
    int maxlen = 20;
    if (jsonArray.length() >= maxlen) {
      jsonArray = removeAt(0, jsonArray);
    }
    jsonArray.put(entry);
    setStringPref(context, "pref_to_be_continued", jsonArray.toString());
  }

  // Handles a launch carrying a file manager's list of sibling URIs. The list is rebuilt relative
  // to the opened URI with matchRelatedUris, falling back to the raw list, and the intent's data
  // becomes the first item. A single item returns false. Without openAllVideos, the array is sent
  // as a what=1 message and true is returned.
  public static boolean handleMixIntent(Activity that, Intent intent, boolean openAllVideos, Handler rh) {
    if (intent.getDataString() == null || intent.getExtras() == null) return false;
    List<String> mixUris = intent.getStringArrayListExtra("mix.intent.uris");
    if (mixUris == null || mixUris.isEmpty()) return false;
    Object data = intent.getExtras().get("mix_data_uri");
    if (!(data instanceof Uri))
      return false;
    String[] videos = matchRelatedUris(data.toString(), mixUris);
    if (videos == null)
      videos = mixUris.toArray(new String[0]);
    intent.setData(videos.length >= 1 ? Uri.parse(videos[0]) : null);
    if (videos.length <= 1) return false;
    if (!openAllVideos) {
      if (rh != null) {
        rh.obtainMessage(1, videos).sendToTarget();
        return true;
      }
      return false;
    }
    return openMultipleVideos(that, intent, videos, rh);
  }

  // Splits the URIs by type, attaching videos, subtitles and cue sheets to the intent. Returns
  // true only when at least one video was found.
  public static boolean openMultipleVideos(Activity context, Intent intent, String[] videos, Handler rh) {
    List<String> videoList = new ArrayList<String>();
    List<String> subsList = new ArrayList<String>();
    List<String> cueList = new ArrayList<String>();
    List<String> archiveList = new ArrayList<String>();
    List<String> fontList = new ArrayList<String>();
    List<String> scriptList = new ArrayList<String>();
    List<String> otherList = new ArrayList<String>();
    categorizeFiles(context, videos, true, videoList, subsList, archiveList, cueList, fontList, scriptList, otherList);

    // save other non-video items
    if (rh != null) {
      // Subtitles are reported to the handler only when there is no video to attach them to. With
      // unknownAsVideo true, unrecognised names land in the video list, so otherList stays empty
      // here.
      int L = (videoList.size() > 0 ? 0 : subsList.size())
        + archiveList.size()
        + fontList.size() + scriptList.size() + otherList.size();
      if (L > 0) {
        List<String> list = new ArrayList(videoList.size() > 0 ? Collections.emptyList() : subsList);
        list.addAll(fontList);
        list.addAll(archiveList);
        list.addAll(scriptList);
        list.addAll(otherList);
        rh.obtainMessage(1, list.toArray(new String[0])).sendToTarget();
      }
    }

    if (videoList.size() > 0) {
      Uri[] list2 = toUriArray(videoList);
      Uri[] subs = toUriArray(subsList);
      Uri[] cues = toUriArray(cueList);
      return putUriExtras(intent, list2, subs, cues);
    }
    return false;
  }

  // Each URI lands in the first matching list, in this order: media, subtitle, archive, cue, font,
  // script. Unmatched names become videos or others depending on unknownAsVideo. A null target
  // list simply drops its matches.
  public static void categorizeFiles(Context context, String[] uriStrings,
                                     boolean unknownAsVideo,
                                     List<String> videos,
                                     List<String> subs,
                                     List<String> zips,
                                     List<String> cues,
                                     List<String> fonts,
                                     List<String> scripts,
                                     List<String> others) {
    if (uriStrings == null || uriStrings.length == 0) return;
    for (String uri : uriStrings) {
      String title = getDisplayName(context, Uri.parse(uri));
      if (isMediaFile(title, null)) {
        if (videos != null) videos.add(uri);
      } else if (isSubtitleFile(title)) {
        if (subs != null) subs.add(uri);
      } else if (isArchive(title)) {
        if (zips != null) zips.add(uri);
      } else if (isCueFile(title)) {
        if (cues != null) cues.add(uri);
      } else if (isFontFile(title)) {
        if (fonts != null) fonts.add(uri);
      } else if (isScriptFile(title)) {
        if (scripts != null) scripts.add(uri);
      } else if (!unknownAsVideo) {
        if (others != null) others.add(uri);
      } else {
        if (videos != null) videos.add(uri);
      }
    }
  }

  // Sorts each array in place, so the intent's data is the first item in sorted order. Video list
  // extras are added only for more than one video. Returns whether any video exists.
  public static boolean putUriExtras(Intent intent, Uri[] videos, Uri[] subs, Uri[] cues) {
    if (videos != null && videos.length > 1) {
      Arrays.sort(videos);
      intent.putExtra("video_list", videos);
      intent.putExtra("uri_list", videos);
    }
    intent.setData(videos == null || videos.length == 0 ? null : videos[0]);

    if (subs != null && subs.length > 0) {
      Arrays.sort(subs);
      intent.putExtra("subs.enable", subs);
    }

    if (cues != null && cues.length > 0) {
      Arrays.sort(cues);
      intent.putExtra("cue_sheet_list", cues);
    }

    return videos != null && videos.length > 0;
  }

  // Find the URL with the longest common suffix, then rebuild the other URLs
  // with the head of uri_string.
  public static String[] matchRelatedUris(String uri_string, List<String> mixUris) {
    // Only links served from the local loopback HTTP address or the one content authority checked
    // here are rewritten. Anything else returns null, and the caller falls back to the raw list.
    if (uri_string == null || mixUris == null || mixUris.isEmpty()) return null;
    if (!uri_string.startsWith("http://127.0.0.1") &&
      !uri_string.startsWith("content://com.mixplorer.file/"))
      return null;
    int L = mixUris.size();
    String[] videos = new String[L];
    encodeUrlList(mixUris, videos);
    Pair best = findBestMatch(uri_string, videos);
    if (best == null) return null;
    String head = trimTail(uri_string, (Integer) best.first);
    int min_len = videos[(Integer) best.second].length() + (Integer) best.first;
    int z = 0;
    for (int i = 0; i < L; i++) {
      String path = videos[i];
      videos[z] = path;
      if (min_len < path.length())
        videos[z] = head + path.substring(min_len, path.length());
      z++;
    }
    Arrays.sort(videos);
    return videos;
  }

  // Copies the list into videos, percent-encoding only + = @ # and &. Does nothing when sizes
  // differ, leaving the array untouched.
  public static void encodeUrlList(List<String> mixUris, String[] videos) {
    if (mixUris == null || mixUris.isEmpty()) return;
    if (videos == null || mixUris.size() != videos.length) return;
    for (int i = 0; i < mixUris.size(); i++) {
      String path = mixUris.get(i);
      videos[i] = path;
      if (path.matches(".*[+=@#&].*")) {
        videos[i] = path.replaceAll("\\+", "%2B").replaceAll("\\=", "%3D").replaceAll("\\@", "%40")
          .replaceAll("\\#", "%23").replaceAll("\\&", "%26");
      }
    }
  }

  // returns (negative common suffix length, index) of the file with the longest common suffix
  public static Pair findBestMatch(String ref, final String[] files) {
    // Because min_tail starts at 0 and the test is strict, a file must share at least one trailing
    // character to be chosen. Ties keep the earliest index.
    if (ref == null || files == null || files.length == 0)
      return null; // invalid argument
    int r = -1;
    int min_tail = 0;
    for (int i = 0; i < files.length; i++) {
      int tail = suffixMatchLength(ref, files[i]);
      if (tail < min_tail) {
        r = i;
        min_tail = tail;
      }
    }
    return r < 0 ? null : Pair.create(min_tail, r);
  }

  // returns the negated length of the common suffix
  public static int suffixMatchLength(String uri_string, String path) {
    // Walks both strings backwards from their ends. Example: "abc" vs "xbc" matches c and b, stops
    // at a/x, and returns -2.
    int r = -1;
    if (uri_string == null || path == null)
      return r; // invalid argument

    int length = uri_string.length();
    int pathLength = path.length();
    while (true) {
      int i = length + r;
      int k = pathLength + r;
      if (i < 0 || k < 0 || uri_string.charAt(i) != path.charAt(k))
        return r + 1;
      r--;
    }
  }

  // n is zero or negative and counts characters removed from the end. Example: trimTail("abcdef",
  // -2) gives "abcd". A positive n, or one longer than the string, gives null.
  public static String trimTail(String string, int n) {
    if (n > 0 || string.length() + n < 0) return null;
    return string.substring(0, string.length() + n);
  }

  // A null path counts as success and stores null, which removes the key. Otherwise the directory
  // must exist or be created, and storage permission must be held. The path is stored even when
  // that check fails, and the result tells the caller whether to ask for permission.
  public static boolean setVideoCachePath(Context context, String path) {
    boolean ok = path == null || ensureDirectoryPath(path) && hasStoragePermission(context);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putString("videoCacheSDPath", path).commit();
    return ok;
  }

  public static void setAvoidMxPlayer(Context context, boolean avoid) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    prefs.edit().putBoolean("avoid_mx_player", avoid).commit();
  }

  // Matches URIs built by buildTvUri. saveResumeEntry skips these unless told to ignore the URI.
  public static boolean isCollectionUri(Uri uri) {
    return uri != null
      && "tv".equals(uri.getScheme())
      && "valvonex.collections".equals(uri.getAuthority());
  }

  public static boolean prefersSoftwareDecoding(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    return prefs.getBoolean("prefer_software_decoding", false);
  }

  public static void setPreferSoftwareDecoding(Context context, boolean preferSoftwareDecoding) {
    PreferenceManager.getDefaultSharedPreferences(context).edit()
      .putBoolean("prefer_software_decoding", preferSoftwareDecoding).commit();
  }

  // An explicit "pref_soft_key" setting overrides the hardware-based guess from needsSoftKeys.
  public static boolean showSoftKeys(Context context) {
    boolean def = needsSoftKeys(context);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    boolean val = prefs.getBoolean("pref_soft_key", def);
    return val;
  }

  // Uses the saved cache path only when more than one storage path exists, a path is saved, and it
  // still exists. Otherwise it returns getDefaultStoragePath.
  public static String getVideoCacheDir(Context context) {
    String[] list = getStoragePaths(context, null);
    String cachePath = getVideoCachePref(context);
    return list == null || list.length == 1 || TextUtils.isEmpty(cachePath)
      || (cachePath != null && !new File(cachePath).exists())
      ? getDefaultStoragePath() : cachePath;
  }

  public static String getVideoCachePref(Context context) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    String cachePath = prefs.getString("videoCacheSDPath", null);
    return cachePath;
  }

  // Prefers the app's folder under Android/data on primary storage when it already exists with
  // content. Otherwise it uses a folder under the public Downloads directory. Neither is created
  // here.
  public static String getDefaultStoragePath() {
    String path = Environment.getExternalStorageDirectory().getPath()
      + "/Android/data/cn.valvonex/";
    String[] list = null;
    try {
      list = new File(path).list();
    } catch (Exception e) {
      //ignore
    }
    if (list == null || list.length == 0)
      path = Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DOWNLOADS).getPath() + "/cn.valvonex";
    return path;
  }

  // Both locations are returned, app folder first, only when the app-folder backup directory
  // exists and is non-empty.
  public static String[] getBackupPaths() {
    String appPath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/cn.valvonex/backup";
    String publicPath = Environment.getExternalStorageDirectory().getPath() + "/backup/cn.valvonex";
    String[] list = null;
    try {
      list = new File(appPath).list();
    } catch (Exception e) {
      //ignore
    }
    return list != null && list.length != 0 ? new String[]{appPath, publicPath} : new String[]{publicPath};
  }

  public static File getFilesDirectory(Context context) {
    return context.getFilesDir();
  }

  // Climbs from the app's external files directory up to the storage root that contains it, when a
  // root from StorageRoots matches. It then appends Downloads and a folder named by a string
  // resource. Returns null without external storage; nothing is created.
  public static File getDownloadDir(Context context) {
    File dir = context.getExternalFilesDir(null);
    if (dir == null) return null;
    String absolutePath = dir.getAbsolutePath();
    String[] roots = StorageRoots.getRootPaths(context);
    if (roots != null && roots.length > 0) {
      for (String root : roots) {
        if (absolutePath.startsWith(root)) {
          dir = new File(root);
          break;
        }
      }
    }
    File downloads = new File(dir, Environment.DIRECTORY_DOWNLOADS);
    return new File(downloads, context.getString(R.string.download_folder));
  }

  // Returns a secondary-volume path: the second storage path, or the video cache directory. It
  // returns null whenever that path lies under primary external storage.
  public static String getExternalStorageRoot(Context context, boolean fromStorageList) {
    String root;
    if (fromStorageList) {
      String[] list = getStoragePaths(context, null);
      root = list != null && list.length > 1 ? list[1] : null;
    } else {
      root = getVideoCacheDir(context);
    }
    if (root != null) {
      File def = Environment.getExternalStorageDirectory();
      if (def != null) {
        if (!root.startsWith(def.getPath()))
          return root;
      }
    }
    return null;
  }

  // Treats as hidden any name starting with a dot or the archive metadata folder name, and any
  // path with a dot-prefixed component after '/' or a backslash. The title must not be null.
  public static boolean isHiddenFile(String title) {
    return title.startsWith(".") || title.startsWith("__MACOSX") || title.contains("\\.") || title.contains("/.");
  }

  // Playlists ending m3u or m3u8 are never media, even when the MIME type says audio or video.
  // Otherwise either the MIME type or one of the listed endings qualifies. A null MIME type is
  // treated as empty.
  public static boolean isMediaFile(String title, String mimetype) {
    if (mimetype == null) mimetype = "";
    title = title.toLowerCase();
    return !title.endsWith("m3u") && !title.endsWith("m3u8") &&
      (mimetype.contains("audio") || mimetype.contains("video") ||
        title.endsWith("avi") || title.endsWith("mkv") ||
        title.endsWith("mp4") || title.endsWith("mpf") ||
        title.endsWith("flac") || title.endsWith("mp3") || title.endsWith("aac") ||
        title.endsWith("ogg") || title.endsWith("wav") || title.endsWith("wv") ||
        title.endsWith("m4a") || title.endsWith("m4v") || title.endsWith("mpa") ||
        title.endsWith("mpv"));
  }

  public static boolean isSubtitleFile(String title) {
    return subtitleExtension(title) != null;
  }

  // Returns the matching extension in lower case with a leading dot, for example ".srt" for
  // "Movie.SRT". Names shorter than three characters return null.
  public static String subtitleExtension(String title) {
    if (title == null || title.length() < 3) return null;
    title = title.toLowerCase();
    return title.endsWith("ass")
      ? ".ass" : title.endsWith("srt")
      ? ".srt" : title.endsWith("vtt")
      ? ".vtt" : title.endsWith("sup")
      ? ".sup" : title.endsWith("idx")
      ? ".idx" : title.endsWith("sub")
      ? ".sub" : null;
  }

  // The lone "z" test matches any name whose last letter is z, which covers the other
  // single-letter-suffix archive names.
  public static boolean isArchive(String title) {
    if (title == null || title.length() < 3) return false;
    title = title.toLowerCase();
    return title.endsWith("zip") || title.endsWith("z")
      || title.endsWith("rar") || title.endsWith("arj")
      || title.endsWith("xar") || title.endsWith("gtar");

  }

  // HTTP(S) URIs go through a memoised reachability check. Other URIs are readable when a
  // DocumentFile reports existence, or failing that when a file descriptor opens and one byte can
  // be skipped. Both streams are closed in finally, whatever the outcome.
  public static boolean isReadableUri(Context context, Uri videoUri, Map cache) {
    if (videoUri.getScheme().startsWith("http"))
      return isCachedVideoUri(videoUri, cache);
    DocumentFile file = DocumentFile.fromSingleUri(context, videoUri);
    if (file != null && file.exists()) return true;
    AssetFileDescriptor afd = null;
    FileInputStream fis = null;
    try {
      afd = context.getContentResolver().openAssetFileDescriptor(videoUri, "r");
      fis = new FileInputStream(afd.getFileDescriptor());
      afd.getStartOffset();
      boolean readable = fis.skip(1) == 1;
      return readable;
    } catch (Exception e) {
      // ignore
      return false;
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (Exception e) {
          //Ignore
        }
      }
      if (afd != null) {
        try {
          afd.close();
        } catch (Exception e) {
          //Ignore
        }
      }
    }
  }

  // Despite the name, this checks for empty rather than whitespace-only text. An empty or null
  // argument array also counts.
  public static boolean anyBlank(CharSequence... inputs) {
    if (isEmptyArray(inputs))
      return true;
    for (CharSequence input : inputs) {
      if (isEmptyText(input))
        return true;
    }
    return false;
  }

  public static boolean anyNotBlank(CharSequence... inputs) {
    return !anyBlank(inputs);
  }

  // Results are memoised in the caller's map, keyed by the URI string, so each URL is probed
  // through HttpUtil at most once per map. The map must be writable and hold Boolean values.
  public static boolean isCachedVideoUri(Uri videoUri, Map map) {
    String uri_string = videoUri.toString();
    if (map.containsKey(uri_string))
      return (Boolean) map.get(uri_string);
    boolean r = HttpUtil.isResourceAvailable(videoUri, true);
    map.put(uri_string, r);
    return r;
  }

  public static boolean hasStoragePermission(Context context) {
    int readperm = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    int writeperm = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    return readperm == PackageManager.PERMISSION_GRANTED && writeperm == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean hasReadPermission(Context context) {
    int perm = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    return perm == PackageManager.PERMISSION_GRANTED;
  }

  public static boolean checkReadPermission(Activity activity, int requestID, String actionDisplay) {
    return requestStoragePermission(activity, requestID, actionDisplay, false);
  }

  // Returns true only when access is already granted; a request result arrives later through the
  // activity's permission callback. The delayed retry uses new Handler(), which binds to the
  // calling thread's Looper, so this must run on a Looper thread. Despite its name,
  // retryReadPermission asks for both read and write access, while requestStoragePermissionRetry
  // asks for read only.
  public static boolean requestStoragePermission(Activity activity, int requestID, String actionDisplay, boolean write) {
    if (write && !hasStoragePermission(activity)) {
      Toast.makeText(activity, "Need write file permission", Toast.LENGTH_LONG).show();
      new Handler().postDelayed(() -> retryReadPermission(activity, requestID), 1000);
      return false;
    } else {
      if (hasReadPermission(activity))
        return true;
      Toast.makeText(activity, "Need read file permission", Toast.LENGTH_LONG).show();
      new Handler().postDelayed(() -> requestStoragePermissionRetry(activity, requestID), 1000);
      return false;
    }
  }

  private static void retryReadPermission(Activity activity, int requestID) {
    requestStoragePermissionsWith(activity, requestID, -1);
  }

  // Integer.MIN_VALUE makes requestStoragePermissionsWith use request code 111.
  public static void requestStoragePermissions(Activity context, int resId) {
    requestStoragePermissionsWith(context, Integer.MIN_VALUE, resId);
  }

  public static void requestReadPermission(Activity context, int requestCode) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      context.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
    }
  }

  // Requests persistable, prefix-wide read and write grants on the chosen tree. If starting the
  // picker throws, the exception is sent to reverseHandler as a message whose what is requestCode,
  // or an error dialog is shown. The toast appears only after a successful start.
  public static void openTreePicker(Activity context, int requestCode, int toastResId, Handler reverseHandler) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
      Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    boolean ok = false;
    try {
      startActivitySafely(context, intent, requestCode);
      ok = true;
    } catch (Exception e) {
      if (reverseHandler != null)
        reverseHandler.obtainMessage(requestCode, e).sendToTarget();
      else
        showMessageResource(context, R.string.open_failed);
    }
    if (ok) Toast.makeText(context, toastResId, Toast.LENGTH_SHORT).show();
  }

  // Does not catch anything. When the "saf" setting is off, document and tree pickers are refused
  // with an ActivityNotFoundException thrown here, and startActivity's own exceptions also
  // propagate. A request code is honoured only for Activity contexts.
  public static void startActivitySafely(Context context, Intent intent, Integer requestCode) {
    if (context == null || intent == null) return;
    if (!AppSettings.getBoolean("saf", true)) {
      String action = intent.getAction();
      if (Intent.ACTION_OPEN_DOCUMENT.equals(action)
        || Intent.ACTION_OPEN_DOCUMENT_TREE.equals(action))
        throw new ActivityNotFoundException("No Activity found to handle Intent " + intent);
    }
    if (requestCode != null && context instanceof Activity) {
      ((Activity) context).startActivityForResult(intent, requestCode);
    } else {
      context.startActivity(intent);
    }
  }

  // The hook, when set, takes over completely. Without it, Activity contexts always start for
  // result with the default request code even when requestCode is given, and other contexts use
  // startActivity. Only ActivityNotFoundException is swallowed.
  public static void launchIntent(Context context, Intent intent, Integer requestCode) {
    try {
      IntentLauncher launcher = intentLauncher;
      if (launcher != null) {
        if (context instanceof Activity)
          launcher.launchForResult((Activity) context, intent, requestCode != null ? requestCode : NetworkConstants.defaultRequestCode);
        else
          launcher.launch(context, intent);
        return;
      }
      startActivitySafely(context, intent, context instanceof Activity ? Integer.valueOf(NetworkConstants.defaultRequestCode) : null);
    } catch (ActivityNotFoundException e) {
      // ignore
    }
  }

  public static void setRequestCode(int requestCode) {
    storedRequestCode = requestCode;
  }

  public static int getStoredRequestCode() {
    return storedRequestCode;
  }

  public static void resetStoredRequestCode() {
    storedRequestCode = 0;
  }

  // Lets the user pick the volume for the video cache. Without a forced selection, an existing
  // saved path is reported straight to the handler and no dialog appears. The picked or default
  // path is always sent as a what=1 message.
  public static void chooseStorageCard(Context context, Handler reverseHandler, boolean isJustSelect, int permissionResId, int notifyResId) {
    final String[] list = getStoragePaths(context, null);
    if (!useHttpOnly() && list != null && (isJustSelect || list.length != 1)) {
      String cachePath = getVideoCachePref(context);
      if (!isJustSelect && cachePath != null && new File(cachePath).exists()) {
        if (reverseHandler != null)
          reverseHandler.obtainMessage(1, cachePath).sendToTarget();
        return;
      }
      String[] items = new String[list.length];
      // A one-element array so the listeners below can update the choice. It preselects the last
      // volume unless one matches the saved path.
      final int[] selected = {list.length - 1};
      String primary = Environment.getExternalStorageDirectory().getPath();
      for (int i = 0; i < list.length; i++) {
        String path = list[i];
        // Primary-storage entries are replaced by getDefaultStoragePath, so the label and the
        // saved value agree with getVideoCacheDir's fallback.
        if (path.startsWith(primary)) path = getDefaultStoragePath();
        list[i] = path;
        if (path.equals(cachePath)) selected[0] = i;
        // Two levels up stays on the same volume; total and usable space report whole-volume
        // figures. Division by 10^9 truncates, so 64,000,000,000 bytes shows as 64.
        File dir = new File(path).getParentFile().getParentFile();
        items[i] = path + " 总空间："
          + (dir.getTotalSpace() / 1000000000L)
          + "GB 可用："
          + (dir.getUsableSpace() / 1000000000L)
          + "GB";
      }
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle("请为视频缓存选择存储卡");
      // Not cancelable until a path has been saved once, forcing a first choice.
      builder.setCancelable(!TextUtils.isEmpty(cachePath));
      builder.setSingleChoiceItems(items, selected[0], new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          selected[0] = which;
        }
      });
      builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
          String path = list[selected[0]];
          // On failure, a toast is shown if permission is already held, since the folder could not
          // be created. Otherwise permission is requested. The path is reported either way.
          boolean write = setVideoCachePath(context, path);
          if (!write) {
            if (hasStoragePermission(context))
              showToastRes(context, notifyResId, true);
            else if (context instanceof Activity)
              requestStoragePermissions((Activity) context, permissionResId);
          }
          if (reverseHandler != null)
            reverseHandler.obtainMessage(1, path).sendToTarget();
        }
      });
      AlertDialog dialog = builder.create();
      dialog.show();
    } else {
      String path = getDefaultStoragePath();
      if (reverseHandler != null)
        reverseHandler.obtainMessage(1, path).sendToTarget();
      if (isJustSelect && path == null) {
        Toast.makeText(context, "存储卡不存在", Toast.LENGTH_LONG).show();
      }
    }
  }

  // Starts the built-in player for videos[0], with the whole array as a playlist when there are
  // several. Cookie, referer and user agent become a flat name/value "headers" array that
  // headersFromPairs and findUserAgent can read. Any launch error is shown as a toast.
  public static void playVideo(Context context,
                               Uri[] videos,
                               String name,
                               String cookie,
                               String referer,
                               String userAgent,
                               int position,
                               boolean softwareDecoding) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The first URI may carry JSON text instead of an address. An object supplies url, an optional
    // base64 init segment and header values that override the arguments. An array mentioning
    // durationMS is passed whole as a segment list, with no data set.
    boolean isJson = videos[0].toString().charAt(0) == '{';
    if (isJson) {
      JSONObject json;
      try {
        json = new JSONObject(videos[0].toString());
        intent.setData(Uri.parse(json.getString("url")));

        if (json.has("initSegment")) {
          intent.putExtra("init_segment", Base64.decode(json.optString("initSegment"), Base64.CRLF));
          intent.putExtra("overwrite_init_data_area", json.optBoolean("overwrite", true));
        }
        if (json.has("cookie")) {
          cookie = json.getString("cookie");
        }
        if (json.has("referer")) {
          referer = json.getString("referer");
        }
        if (json.has("userAgent")) {
          userAgent = json.getString("userAgent");
        }
      } catch (JSONException e) {
        // not json
        intent.setData(videos[0]);
      }
    } else if (videos[0].toString().charAt(0) == '[' && videos[0].toString().contains("durationMS")) {
      intent.putExtra("segments_list", videos[0].toString());
    } else {
      intent.setData(videos[0]);
    }

    if (name != null) {
      intent.putExtra("title", name);
      // Each playlist item gets a numbered title. Example: name "Show" with 3 videos gives "Show
      // 1/3", "Show  2/3" and "Show  3/3".
      if (videos.length > 1) {
        int L = videos.length;
        List<String> names = new ArrayList<>(L);
        for (int i = 0; i < L; i++) {
          names.add(name + "  " + (i + 1) + "/" + L);
        }
        intent.putExtra("video_list.name", names.toArray(new String[0]));
      }
    }

    if (userAgent != null || cookie != null || referer != null) {
      List<String> headers = new ArrayList<>(6);
      if (cookie != null) {
        headers.add("Cookie"); headers.add(cookie);
      }
      if (referer != null) {
        headers.add("Referer"); headers.add(referer);
      }
      if (userAgent != null) {
        headers.add("User-Agent"); headers.add(userAgent);
      }

      intent.putExtra("headers", headers.toArray(new String[0]));
    }

    Byte mode = null;
    String host = videos[0].getHost();
    // The low two bits of a real position are used as a decode hint and then set to 3. Example:
    // position 12345 has bits 1, becomes 12347 and gets mode 1; 4000 has bits 0, becomes 4003 and
    // gets mode 2. This applies only without software decoding and with no referer, or the
    // specific referer and cdn host pair tested here; every other case forces mode 2.
    if (!softwareDecoding && (referer == null || (referer.contains("baidu") && host.contains("cdn")))) {
      if (position != 0 && position != -1) {
        int m = position & 3;
        if (m != 3) {
          position |= 3;
          mode = m == 1 ? (byte) 1 : (byte) 2;
        }
      }
    } else {
      mode = (byte) 2;
    }

    // The user's software-decoding preference applies only when no mode was chosen above.
    if (mode == null && AppUtils.prefersSoftwareDecoding(context)) {
      mode = (byte) 2;
    }

    if (mode != null)
      intent.putExtra("decode_mode", mode.byteValue());

    if (position > 0)
      intent.putExtra("position", position);

    intent.putExtra("return_result", true);

    // Empty subtitle arrays are always passed, so the player starts with none.
    intent.putExtra("subs", new Uri[0]);
    intent.putExtra("subs.enable", new Uri[0]);

    if (videos.length > 1) {
      intent.putExtra("video_list", videos);
      intent.putExtra("uri_list", videos);
    }

    try {
      intent.setClassName(context.getPackageName(), "cn.valvonex.player2.Player2Activity");
      launchIntent(context, intent, null);
    } catch (Exception e) {
      Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
    }
  }

  // Prefers the external cache when asked and the storage is mounted. Below API 19 this also needs
  // storage permission, since app-specific external directories required it there. Falls back to
  // the internal cache, and finally to a hand-built data path with a warning log.
  public static File getCacheDir(Context context, boolean preferSdcard) {
    String storageState = "";
    try {
      // Both error types are caught so that a failing storage-state query leaves state empty and
      // the external branch is skipped.
      storageState = Environment.getExternalStorageState();
    } catch (NullPointerException | IncompatibleClassChangeError e) {
      // ignore
    }

    File dir = null;
    if (preferSdcard && Environment.MEDIA_MOUNTED.equals(storageState)
      && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || hasStoragePermission(context)))
      dir = context.getExternalCacheDir();
    if (dir == null) {
      dir = context.getCacheDir();
    }
    if (dir == null) {
      String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
      Log.w(TAG, "Can't define system cache directory! " + cacheDirPath + " will be used.");
      dir = new File(cacheDirPath);
    }
    return dir;
  }

  // Lists one app-data path per storage volume, primary first. From API 19 with several external
  // files directories, those alone are used. Otherwise extra volumes come from the
  // SECONDARY_STORAGE variable, or from ExternalStorage.
  public static String[] getStoragePaths(Context context, String type) {
    List<File> all = new ArrayList<File>(2);
    File[] files = ContextCompat.getExternalFilesDirs(context, type);
    for (File dir : files) {
      if (dir != null)
        all.add(dir);
    }
    String[] paths;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && all.size() > 1) {
      paths = null;
    } else {
      String val = System.getenv("SECONDARY_STORAGE");
      if (!TextUtils.isEmpty(val)) {
        paths = val.split(":");
      } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        File file = ExternalStorage.getAllStorageLocations().get("externalSdCard");
        if (file != null)
          paths = new String[]{file.getPath()};
        else
          paths = null;
      } else {
        paths = ExternalStorage.getStorageDirectories(context, type);
      }
    }
    if (paths != null) {
      String[] allPaths = new String[all.size() + paths.length];
      collectStoragePaths(context, all, allPaths);
      int next = all.size();
      for (String path : paths) {
        // Extra volumes get the fixed app folder under Android/data appended, matching the form
        // collectStoragePaths produces.
        allPaths[next++] = path + "/Android/data/cn.valvonex";
      }
      paths = allPaths;
    } else {
      paths = collectStoragePaths(context, all, null);
    }
    return paths;
  }

  // Cuts each app files directory at "/files" and swaps the running package name for the fixed
  // folder name. A path without "/files" leaves its slot null. A passed array is reused when large
  // enough, filling its first N slots.
  private static String[] collectStoragePaths(Context context, List<File> files, String[] paths) {
    if (files == null) return paths;
    int N = files.size();
    if (paths == null || paths.length < N) paths = new String[N];
    String pkg = "/" + context.getPackageName();
    for (int i = 0; i < N; i++) {
      File file = files.get(i);
      String path = file.getAbsolutePath();
      if (path != null) {
        int p = path.lastIndexOf("/files");
        if (p > 0) {
          paths[i] = path.substring(0, p).replace(pkg, "/cn.valvonex");
        }
      }
    }
    return paths;
  }

  // Null elements stay null in the output instead of being skipped, so indexes line up with the
  // input. toUriArray follows the same rule.
  public static String[] uriArrayToStrings(Uri[] videos) {
    if (videos == null) return null;
    String[] list = new String[videos.length];
    for (int i = 0; i < list.length; i++) {
      Uri v = videos[i];
      if (v != null) list[i] = v.toString();
    }
    return list;
  }

  public static Uri[] toUriArray(List<String> videos) {
    if (videos == null) return null;
    Uri[] list = new Uri[videos.size()];
    for (int i = 0; i < list.length; i++) {
      String v = videos.get(i);
      if (v != null) list[i] = Uri.parse(v);
    }
    return list;
  }

  // Float.MIN_VALUE stands in for a missing key, so a first write is not skipped. The commit is
  // skipped when the stored value already equals the new one.
  public static void setFloatPref(Context context, String tag, float value) {
    if (getFloatPref(context, tag, Float.MIN_VALUE) == value) return;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putFloat(tag, value);
    editor.commit();
  }

  // From API 21 this allows third-party cookies for the given WebView and flushes to disk; older
  // releases turn cookies on globally and sync through CookieSyncManager. Null url, cookie or
  // WebView leaves cookies untouched.
  public static void setCookies(Context context, String url, String cookie, WebView webview) {
    if (url == null || cookie == null || webview == null) return;
    CookieManager cookieManager = CookieManager.getInstance();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      cookieManager.setAcceptThirdPartyCookies(webview, true);
    } else {
      cookieManager.setAcceptCookie(true);
    }
    cookieManager.setCookie(url, cookie);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      cookieManager.flush();
    } else {
      CookieSyncManager.createInstance(context);
      CookieSyncManager.getInstance().sync();
    }
  }

  public static void clearCookies(Context context) {
    CookieSyncManager csm = CookieSyncManager.createInstance(context);
    CookieManager.getInstance().removeAllCookie();
    csm.sync();
  }

  // Compares only each cookie's "name=value" part before the first ';', adding '=' to name so
  // "sid" cannot match "sid2". Example: cookies "a=1; Path=/" and "sid=xyz; HttpOnly" with name
  // "sid" give "sid=xyz". Returns null when nothing matches.
  public static String findCookie(Iterable cookies, String name) {
    String found = null;
    if (name != null && cookies != null) {
      if (!name.endsWith("=")) name = name + "=";
      Iterator iterator = cookies.iterator();
      String cookie;
      do {
        if (!iterator.hasNext()) return found;
        cookie = ((String) iterator.next()).split(";", 2)[0];
      } while (!cookie.startsWith(name));
      found = cookie;
    }
    return found;
  }

  // A missing source counts as success if the destination exists, as after an earlier move. An
  // existing destination without overwrite is kept and the source deleted. A failed copy returns
  // false and keeps the source. Success is judged by the destination existing afterwards.
  public static boolean moveFile(File src, File dest, boolean overwrite) {
    if (!src.exists()) return dest.exists(); // ignore invalid entries
    if (dest.exists()) {
      if (!overwrite) {
        src.delete(); // simply ignore it
        return true;
      } else dest.delete();
    }

    if (!src.exists()) return false;
    try {
      copyFile(src, dest);
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
    src.delete();
    return dest.exists();
  }

  public static void copyFile(File src, File dest) throws IOException {
    if (!dest.getParentFile().exists())
      dest.getParentFile().mkdirs();
    InputStream is = new FileInputStream(src);
    OutputStream os = new FileOutputStream(dest);
    pipeStreams(is, os);
  }

  // Copies in 64 KiB chunks and closes both streams in finally, including on error, ignoring close
  // failures. Callers must not reuse either stream afterwards.
  public static void pipeStreams(InputStream is, OutputStream os) throws IOException {
    if (is == null || os == null) return;
    try {
      byte[] data = new byte[65536];
      int count;
      while ((count = is.read(data)) > 0) {
        os.write(data, 0, count);
      }
      os.flush();
    } finally {
      try {
        is.close();
      } catch (Exception e) {
      }
      try {
        os.close();
      } catch (Exception e) {
      }
    }
  }

  // Deletes children depth-first because File.delete fails on non-empty directories.
  public static void deleteRecursively(File thiz) {
    if (thiz == null || !thiz.exists()) return;
    if (thiz.isDirectory()) {
      for (File child : thiz.listFiles()) {
        deleteRecursively(child);
      }
    }

    thiz.delete();
  }

  public static String sha1Hex(byte[] bytes) {
    return digestHex(bytes, false);
  }

  // ISO-8859-1 maps each character below 256 to one byte, so the digest matches the same text
  // hashed as Latin-1 bytes elsewhere. Returns null if anything throws, including a null input.
  public static String digestString(String string, boolean md5) {
    try {
      return digestHex(string.getBytes("iso-8859-1"), md5);
    } catch (Exception e) {
      return null;
    }
  }

  public static String digestHex(byte[] bytes, boolean md5) {
    MessageDigest md = null;
    try {
      md = MessageDigest.getInstance(md5 ? "MD5" : "SHA-1");
      md.update(bytes, 0, bytes.length);
    } catch (NoSuchAlgorithmException e) {
    }
    return toHex(md.digest());
  }

  // Emits two lower-case hex digits per byte, high nibble then low; the do-while runs exactly
  // twice. Example: byte 0xAF gives "af".
  private static String toHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      int i = (b >>> 4) & 0x000F;
      int j = 0;
      do {
        if (0 <= i && i <= 9) {
          i += '0';
        } else {
          i -= 10;
          i += 'a';
        }
        sb.append((char) i);
        i = b & 0x000F;
      } while (j++ < 1);
    }
    return sb.toString();
  }

  public static String urlDecode(String string) {
    if (string == null) return null;
    try {
      return URLDecoder.decode(string, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return URLDecoder.decode(string);
    }
  }

  // URLEncoder writes spaces as '+', and a literal plus is already escaped as %2B. Replacing '+'
  // afterwards therefore affects only spaces. Example: "a b+c" gives "a%20b%2Bc".
  public static String urlEncode(String p) {
    if (p == null) return null;
    try {
      p = URLEncoder.encode(p, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      p = URLEncoder.encode(p);
    }
    return p.replace("+", "%20");
  }

  public static String decodeBase64Url(String s) {
    return s == null ? null : new String(Base64.decode(s, Base64.URL_SAFE));
  }

  public static String encodeBase64Url(String s) {
    return s == null ? null : Base64.encodeToString(s.getBytes(), Base64.URL_SAFE | Base64.NO_PADDING);
  }

  // Every element must be an Integer; the unboxing cast throws otherwise.
  public static <T> int[] toIntArray(List<T> list) {
    int[] ret = new int[list.size()];
    int i = 0;
    for (T e : list) {
      ret[i++] = (Integer) e;
    }
    return ret;
  }

  public static void doNothing(boolean val) {
  }

  // returns null when nullIfUtf8 is set and the text is valid UTF-8
  public static String decodeText(byte[] text, boolean nullIfUtf8) {
    // UTF-16 byte-order marks are checked first. Then UTF-8, GBK and Big5 are tried in order, and
    // a decoding containing a replacement character or the other rejected code point counts as
    // wrong. The first clean decoding wins. Returns null when none decodes cleanly.
    if (text == null || text.length == 0) return null;
    try {
      if (text[0] == (byte) 0xFE && text[1] == (byte) 0xFF) {
        return new String(text, "UTF-16BE");
      } else if (text[0] == (byte) 0xFF && text[1] == (byte) 0xFE) {
        return new String(text, "UTF-16LE");
      }
    } catch (UnsupportedEncodingException e1) {
    }
    String[] charsetNames = {"UTF-8", "GBK", "Big5"};
    for (int i = 0; i < charsetNames.length; i++) {
      try {
        String subtitle = new String(text, charsetNames[i]);
        if (subtitle.indexOf("\ufffd") >= 0 || subtitle.indexOf("\uf815") >= 0)
          continue;
        return i != 0 || !nullIfUtf8 ? subtitle : null;
      } catch (Exception e) {
      }
    }
    return null;
  }

  // Leaves valid UTF-8 untouched and returns the same array. Other detected encodings are
  // re-encoded with the default charset, which is UTF-8 on Android.
  public static byte[] normalizeTextBytes(byte[] bytes) {
    String text = decodeText(bytes, true);
    return text != null ? text.getBytes() : bytes;
  }

  public static void writeCacheFile(Context context, String name, String data) {
    writeStringToFile(new File(context.getCacheDir(), name), data);
  }

  // Deletes an existing file first so createNewFile succeeds, or creates missing parents for a new
  // one. Returns false when creation fails or writing throws.
  public static boolean writeStringToFile(File file, String str) {
    if (file.exists())
      file.delete();
    else
      file.getParentFile().mkdirs();
    try {
      if (file.createNewFile()) {
        FileOutputStream fos = new FileOutputStream(file);
        fos.write(str.getBytes());
        fos.flush();
        fos.close();
        return true;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return false;
  }

  public static String readCacheFile(Context context, String name) {
    File file = new File(context.getCacheDir(), name);
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file);
      return readStreamAsText(fis);
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    } finally {
      if (fis != null)
        try {
          fis.close();
        } catch (IOException e) {
        }
    }
    return null;
  }

  // readLine drops \r\n and \n alike, so line endings come back as \n. The final newline added by
  // the loop is removed: "a\r\nb\n" gives "a\nb". The stream is not closed.
  public static String readStreamAsText(InputStream inputStream) throws IOException {
    BufferedReader bf = new BufferedReader(new InputStreamReader(inputStream));
    StringBuilder stringBuilder = new StringBuilder();
    String line;
    while ((line = bf.readLine()) != null) {
      stringBuilder.append(line).append("\n");
    }
    if (stringBuilder.length() > 0)
      stringBuilder.deleteCharAt(stringBuilder.length() - 1);
    return stringBuilder.toString();
  }

  // reads up to about 512K characters
  public static String readTextStream(InputStream stream, int bufferLength) throws IOException {
    char data[] = new char[bufferLength];
    int charSize = 0;
    int sum = 0;
    StringBuilder stringBuilder = new StringBuilder();
    try {
      InputStreamReader inputStreamReader = new InputStreamReader(stream, "UTF-8");
      try {
        // The limit is checked before each read, so up to bufferLength-1 characters past 524,288
        // can still be appended. The reader, and with it the stream, is closed in finally.
        // bufferLength must be positive.
        while (sum <= 512 * 1024 && (charSize = inputStreamReader.read(data, 0, bufferLength)) >= 0) {
          sum += charSize;
          stringBuilder.append(data, 0, charSize);
        }
      } finally {
        inputStreamReader.close();
      }
    } catch (UnsupportedEncodingException e1) {
      // ignore
    }
    return stringBuilder.toString();
  }

  // A len of -1 means "to the end of the file". The range must lie inside the file: offset 10 and
  // len 20 on a 25-byte file gives end 30, which is rejected with null.
  public static byte[] readFromFile(String path, int offset, int len) {
    byte[] bytes = null;
    if (path == null) return null;
    File file = new File(path);
    if (!file.exists()) {
      Log.i(TAG, "readFromFile: file not found");
      return null;
    }
    if (len == -1) len = (int) file.length();
    int end = offset + len;
    Log.d(TAG, "readFromFile : offset = " + offset + " len = " + len + " offset + len = " + end);
    if (offset < 0) {
      Log.e(TAG, "readFromFile invalid offset:" + offset);
      return null;
    }
    if (len <= 0) {
      Log.e(TAG, "readFromFile invalid len:" + len);
      return null;
    }
    if (end > (int) file.length()) {
      Log.e(TAG, "readFromFile invalid file len:" + file.length());
      return null;
    }
    try {
      RandomAccessFile raf = new RandomAccessFile(path, "r");
      bytes = new byte[len];
      raf.seek(offset);
      raf.readFully(bytes);
      raf.close();
    } catch (Exception e) {
      Log.e(TAG, "readFromFile : errMsg = " + e.getMessage());
      e.printStackTrace();
    }
    return bytes;
  }

  public static File getMessagesDir(Context context, boolean preferSdcard) {
    return new File(getCacheDir(context, preferSdcard), "messages");
  }

  public static boolean ensureDirectoryPath(String directoryPath) {
    return ensureDirectory(new File(directoryPath));
  }

  // True when the path already exists or mkdirs creates it with any missing parents.
  public static boolean ensureDirectory(File directory) {
    if (!directory.exists()) return directory.mkdirs();
    return true;
  }

  // With delete_ set the file is removed after reading, making it a one-shot message picked up by
  // the next reader.
  public static String readPushUser(Context context, boolean delete_) throws IOException {
    return readMessageFile(context, "to_push_user", delete_);
  }

  public static boolean saveToPushUser(Context context, String string) {
    return saveMessageFile(context, "to_push_user", string);
  }

  // Messages live in the "messages" cache subfolder, preferring external cache. Returns false if
  // the folder cannot be created or the write fails.
  public static boolean saveMessageFile(Context context, String fileName, String string) {
    boolean saved = false;
    File messageDir = getMessagesDir(context, true);
    if (!messageDir.exists()) messageDir.mkdirs();
    if (messageDir.exists()) {
      saved = writeStringToFile(new File(messageDir, fileName), string);
    }
    return saved;
  }

  public static String readMessageFile(Context context, String fileName, boolean delete_) throws IOException {
    File messageDir = getMessagesDir(context, true);
    String string = null;
    if (messageDir.exists()) {
      File tuser = new File(messageDir, fileName);
      if (tuser.exists()) {
        string = readFileText(tuser);
        if (delete_)
          tuser.delete();
      }
    }
    return string;
  }

  public static String readFileText(File file) throws IOException {
    FileInputStream fis = new FileInputStream(file);
    String text = readStreamAsText(fis);
    fis.close();
    return text;
  }

  // Reads until end of stream in 32 KiB steps and returns null on any error. The stream is left
  // open.
  public static byte[] readAllBytes(InputStream is) {
    byte[] buffer = new byte[32768];
    try {
      int actualLen;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      while ((actualLen = is.read(buffer)) != -1) {
        baos.write(buffer, 0, actualLen);
      }
      buffer = baos.toByteArray();
      baos.close();
    } catch (Exception e) {
      e.printStackTrace();
      buffer = null;
    }
    return buffer;
  }

  // Needs a dot or whitespace before the S, case-insensitively. Example: "Show.S02E05.mkv" gives
  // (2, 5). A bare "S02E05.mkv" at the start does not match.
  public static Pair<Integer, Integer> parseSeasonEpisode(String title) {
    Matcher m = Pattern.compile("[\\.\\s]s(\\d{1,2})e(\\d{1,3})", Pattern.CASE_INSENSITIVE).matcher(title);
    if (m.find() && m.groupCount() >= 2)
      return Pair.create(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
    return null;
  }

  // Tries SxxEyy first. Otherwise it looks at the text after the last '$' beyond index 0. A
  // leading number over 100 with year below 100 is split into season and the last two digits as
  // episode: "102." gives (1, 2). Otherwise an optional e, ep or sNe prefix plus up to three
  // digits before a dot is the episode alone: "ep12.mkv" gives (null, 12).
  public static Pair<Integer, Integer> parseEpisodeInfo(String title, int year) {
    if (title == null) return null;
    Pair<Integer, Integer> p = parseSeasonEpisode(title);
    if (p != null) return p;
    int lastdp = title.lastIndexOf('$');
    boolean maybeStripOffYear = parseLeadingInt(lastdp > 0 ? title.substring(lastdp + 1) : title) > 100;
    Matcher matcher;
    if (maybeStripOffYear && year < 100) {
      matcher = Pattern.compile("(?:^|\\$)(\\d{1,2})(\\d{2})\\.", Pattern.CASE_INSENSITIVE).matcher(title);
      if (matcher.find() && matcher.groupCount() >= 2) {
        return Pair.create(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
      }
    } else {
      matcher = Pattern.compile("(?:^|\\$)(?:s\\d{1,3}e|e|ep)?(\\d{1,3})\\.", Pattern.CASE_INSENSITIVE).matcher(title);
      if (matcher.find() && matcher.groupCount() >= 1) {
        return Pair.create(null, Integer.parseInt(matcher.group(1)));
      }
    }
    return null;
  }

  // Returns the text up to the E marker, keeping the season part. Example: "Show.S02E05.mkv" gives
  // "Show.S02". Returns null when there is no SxxEyy pattern.
  public static String getTitleBeforeEpisode(String title) {
    Matcher matcher = Pattern.compile("[\\.\\s]s\\d{1,2}(e\\d{1,3})", Pattern.CASE_INSENSITIVE).matcher(title);
    if (matcher.find() && matcher.groupCount() >= 1) {
      return title.substring(0, matcher.start(1));
    }
    return null;
  }

  // Without a preceding four-digit token, cuts one character past the episode number:
  // "Show.S01E02.mkv" gives "Show.S01E02.". When such a token comes before the season, the token
  // and the season part are dropped and the text before it is joined to the part starting at E.
  public static String stripToEpisode(String title) {
    Matcher matcher = Pattern.compile("([\\.\\s][\\(]*[\\d]{4}[\\)]*)*[\\.\\s]s\\d{1,2}(e\\d{1,3})",
      Pattern.CASE_INSENSITIVE).matcher(title);
    if (matcher.find() && matcher.groupCount() >= 2) {
      if (matcher.group(1) == null) {
        title = title.substring(0, Math.min(matcher.end(2) + 1, title.length()));
      } else {
        title = title.substring(0, matcher.start(1)) + title.substring(matcher.start(2), Math.min(matcher.end(2) + 1, title.length()));
      }
    }
    return title;
  }

  public static boolean isTypedData(JSONObject json, String type) {
    return json.has("type") && json.has("data") && json.optString("type").equals(type);
  }

  public static Object getDataField(JSONObject json) throws JSONException {
    return json.get("data");
  }

  public static void importCollectionJson(Context context, String json) {
    List names = cn.valvonex.player2.CollectionStore.importCollections(context, json);
    showToastRes(context, names == null ? R.string.failed_processing : R.string.configuration_notification, true);
  }

  // Parses leading digits, with an optional '-' allowed only at index 0. Example: "12abc" gives
  // 12; "abc", "" and null give 0. A lone "-" or an overflowing run gives Integer.MAX_VALUE.
  // parseLeadingLong follows the same rules for long.
  public static int parseLeadingInt(String text) {
    if (text == null) return 0;
    int i = 0, N = text.length();
    for (; i < N; i++) {
      char c = text.charAt(i);
      if ((c >= '0' && c <= '9') || (c == '-' && i == 0))
        continue;
      break;
    }

    if (i == 0) return 0;
    try {
      return Integer.parseInt(text.substring(0, i));
    } catch (Exception e) {
      return Integer.MAX_VALUE;
    }
  }

  public static long parseLeadingLong(String text) {
    if (text == null) return 0;
    int i = 0, N = text.length();
    for (; i < N; i++) {
      char c = text.charAt(i);
      if ((c >= '0' && c <= '9') || (c == '-' && i == 0))
        continue;
      break;
    }

    if (i == 0) return 0;
    try {
      return Long.parseLong(text.substring(0, i));
    } catch (Exception e) {
      return Long.MAX_VALUE;
    }
  }

  // A missing header parses as 0.
  public static long getContentLength(HttpURLConnection connection) {
    return parseLeadingLong(connection.getHeaderField("Content-Length"));
  }

  public static long getTotalLength(HttpURLConnection connection) {
    String range = connection.getHeaderField("Content-Range");
    if (range != null) {
      int slash = range.lastIndexOf('/');
      if (slash >= 0) {
        return parseLeadingLong(range.substring(slash + 1));
      }
      return -1L;
    }
    return getContentLength(connection);
  }

  // Pads seconds to two digits, and minutes only when hours are shown. Example: 3725 gives
  // "1:02:05" and 65 gives "1:05".
  public static String formatDuration(int seconds) {
    int secs = seconds % 60;
    int totalMinutes = seconds / 60;
    int minutes = totalMinutes % 60;
    int hours = totalMinutes / 60;
    String secText = secs < 10 ? "0" + String.valueOf(secs) : String.valueOf(secs);
    String text = String.valueOf(minutes) + ":" + secText;
    if (hours > 0) {
      String padded = minutes < 10 ? "0" + text : text;
      return String.valueOf(hours) + ":" + padded;
    }
    return text;
  }

  public static String formatDurationMillis(long millis) {
    return formatDuration((int) (millis / 1000L));
  }

  // Rounds to three decimals using the default locale and drops a ".000" tail. Example: 2.0 gives
  // "2" and 2.5 gives "2.500".
  public static String formatFloat(float value) {
    String s = String.format("%.3f", Float.valueOf(value));
    return s.endsWith(".000") ? s.substring(0, s.length() - 4) : s;
  }

  public static String extractUrl(String text) {
    if (TextUtils.isEmpty(text)) return null;
    Matcher matcher = Pattern.compile("(?:http\\://|https\\://)\\S+").matcher(text);
    if (matcher.find()) {
      return matcher.group();
    }
    return null;
  }

  // groups holds (flag, group) pairs, and each flag-1 pair copies one capture group from the same
  // match into its result slot. With a null groups array, group 1 of the first match is returned.
  // Example: regex "(\\d+)-(\\d+)" on "3-4" with groups {1,1,1,2} gives ["3","4"]. Slots never
  // filled stay null.
  public static String[] matchGroups(String regex, String text, int[] groups) {
    if (groups == null) {
      groups = new int[]{1, 1};
    }
    int count = groups.length / 2;
    String[] results = new String[count];
    int offset = 0;
    for (int i = 0; i < count; i++) {
      results[i] = null;
    }
    Matcher matcher = Pattern.compile(regex).matcher(text);
    int match = groups[0];
    int group = groups[1];
    int index = 0;
    while (matcher.find() && offset < groups.length && index < count) {
      while (1 == match) {
        if (matcher.groupCount() >= group) {
          results[index] = matcher.group(group);
        }
        index++;
        offset += 2;
        if (offset >= groups.length || index >= count) {
          break;
        }
        match = groups[offset];
        group = groups[offset + 1];
      }
    }
    return results;
  }

  public static String splitPart(String text, String regex, int index) {
    if (isEmptyText(text)) return null;
    String[] parts = text.split(regex);
    if (parts.length > index) {
      return parts[index];
    }
    return null;
  }

  // A trailing slash is ignored: "a/b/" gives "b". A string without a slash is returned whole.
  public static String getLastPathPart(String path) {
    if (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    int slash = path.lastIndexOf("/");
    if (slash >= 0) {
      if (slash == path.length() - 1) return "";
      path = path.substring(slash + 1);
    }
    return path;
  }

  // For text with a '/' after its first ':', such as a URL, returns everything after the first dot
  // following that slash. The dot search stops suffix.length characters before the end. For other
  // text, searches backwards from before the suffix for '.', then '-', then '('. Example:
  // "Show-Ep05.mkv" with suffix ".mkv" finds the '-' and returns "Ep05.mkv".
  public static String extractTail(String text, String suffix) {
    String result = null;
    if (text != null && suffix != null) {
      int index = text.indexOf('/', text.indexOf(':') + 1);
      if (index > 0) {
        while (index < text.length() - suffix.length()) {
          index++;
          if (text.charAt(index) != '.') continue;
          if (index < text.length() - suffix.length()) {
            index++;
          }
          break;
        }
        return text.substring(index);
      }
      int end = text.length() - 1 - suffix.length();
      int separator = text.lastIndexOf('.', end);
      if (separator < 0) separator = text.lastIndexOf('-', end);
      if (separator < 0) separator = text.lastIndexOf('(', end);
      if (separator > 0) {
        result = text.substring(separator + 1);
      }
    }
    return result;
  }

  // Walks character positions while every string still shares the same character. A null element
  // or any string ending at the position stops the walk. Returns the index of the last shared
  // punctuation or space character, or the stop position when there was none. Example: "Show -
  // 01.mkv" and "Show - 02.mkv" give 6. A single string returns its length, and an empty list
  // returns -1.
  public static int findCommonPrefixEnd(List list) {
    if (list != null && list.size() != 0) {
      if (list.size() == 1) {
        return ((String) list.get(0)).length();
      }
      boolean reachedEnd = false;
      boolean mismatch = false;
      int pos = -1;
      int lastSeparator = -1;
      while (!reachedEnd && !mismatch) {
        pos++;
        char c = '\0';
        for (String s : (List<String>) list) {
          if (s != null && s.length() != pos) {
            if (c == '\0') {
              c = s.charAt(pos);
              if (c >= ' ' && c <= '/' || c >= ':' && c <= '@' || c >= '[' && c <= '`'
                || c >= '|' && c <= '~') {
                lastSeparator = pos;
              }
              continue;
            }
            if (c != s.charAt(pos)) {
              mismatch = true;
              break;
            }
            continue;
          }
          reachedEnd = true;
          break;
        }
      }
      return lastSeparator != -1 ? lastSeparator : pos;
    }
    return -1;
  }

  // Cuts every string at findCommonPrefixEnd, keeping the separator character itself. Example: the
  // two names above become " 01.mkv" and " 02.mkv". Null elements stay null.
  public static List stripCommonPrefix(List list) {
    int prefixEnd = findCommonPrefixEnd(list);
    List result = new ArrayList<>(list.size());
    for (String s : (List<String>) list) {
      result.add(s != null ? s.substring(prefixEnd) : null);
    }
    return result;
  }

  public static String join(Object[] items, char separator) {
    if (items == null) return null;
    return joinRange(items, separator, 0, items.length);
  }

  // Null items contribute nothing but still get separators: [a,null,c] with '|' gives "a||c". An
  // empty or reversed range gives "".
  public static String joinRange(Object[] items, char separator, int start, int end) {
    if (items == null) return null;
    int count = end - start;
    if (count <= 0) return "";
    StringBuilder builder = new StringBuilder(count * 16);
    for (int i = start; i < end; i++) {
      if (i > start) builder.append(separator);
      Object item = items[i];
      if (item != null) builder.append(item);
    }
    return builder.toString();
  }

  // Appends a separator after every element and then removes the last one. Null elements appear as
  // "null". An empty list gives "". joinArray does the same for arrays.
  public static String joinList(List list, String separator) {
    StringBuilder builder = new StringBuilder();
    for (String s : (List<String>) list) {
      builder.append(s);
      builder.append(separator);
    }
    int end = builder.length() - separator.length();
    if (end > 0) {
      builder.delete(end, builder.length());
    }
    return builder.toString();
  }

  public static String joinArray(String[] array, String separator) {
    StringBuilder builder = new StringBuilder();
    for (String s : array) {
      builder.append(s);
      builder.append(separator);
    }
    int end = builder.length() - separator.length();
    if (end > 0) {
      builder.delete(end, builder.length());
    }
    return builder.toString();
  }

  // Joins row i of first with row i of second. The result has first's row count, so second needs
  // at least that many rows.
  public static String[][] concatRows(String[][] first, String[][] second) {
    if (first == null) return second;
    if (second == null) return first;
    int length = first.length;
    String[][] result = new String[length][];
    for (int i = 0; i < length; i++) {
      String[] row = first[i];
      String[] merged = result[i] = Arrays.copyOf(row, row.length + second[i].length);
      String[] tail = second[i];
      System.arraycopy(tail, 0, merged, first[i].length, tail.length);
    }
    return result;
  }

  // Scans only even indexes as header names with an exact, case-sensitive "User-Agent" match,
  // matching the order playVideo builds. A name at the last index with no value returns null.
  public static String findUserAgent(String[] headers) {
    if (headers != null && headers.length > 0) {
      for (int i = 0; i < headers.length; i += 2) {
        if ("User-Agent".equals(headers[i])) {
          i++;
          if (i < headers.length) return headers[i];
          break;
        }
      }
    }
    return null;
  }

  // openLink uses this to decide whether a stream can go through the local proxy. The proxy cache
  // is keyed by the last path segment, so a URL without one is rejected, as is any player: URI.
  public static boolean canProxy(String url) {
    if (url == null) return false;
    Uri uri = Uri.parse(url);
    return uri.getLastPathSegment() != null && !"player".equals(uri.getScheme());
  }

  public static boolean isTreeUri(Uri uri) {
    List<String> pathSegments = uri.getPathSegments();
    return pathSegments.size() >= 2 && "tree".equals(pathSegments.get(0));
  }

  // Uses findDocumentPath, from API 26, to list the document ids from the root down to this
  // document. It takes the second-to-last id, or cuts a lone id at its last '/' or just after ':'.
  // Example: "primary:Movies/a.mkv" gives "primary:Movies". That id, encoded, replaces the URI's
  // last segment. Returns null when the lookup fails or the result equals the input.
  public static String getParentDocumentUri(ContentResolver resolver, Uri uri) {
    if (uri == null) return null;
    DocumentsContract.Path path = null;
    try {
      path = DocumentsContract.findDocumentPath(resolver, uri);
    } catch (Exception e) {
      // ignore
    }
    if (path != null) {
      List<String> segments = path.getPath();
      if (segments != null && segments.size() > 0) {
        String encoded;
        if (segments.size() > 1) {
          encoded = Uri.encode(segments.get(segments.size() - 2));
        } else {
          String first = segments.get(0);
          if (first == null) return null;
          int end = Math.max(first.lastIndexOf('/'), first.lastIndexOf(':') + 1);
          if (end <= 0) {
            encoded = null;
          } else {
            encoded = Uri.encode(first.substring(0, end));
          }
        }
        String uriString = uri.toString();
        if (uriString != null && encoded != null && encoded.length() > 0) {
          int start = uriString.lastIndexOf('/') + 1;
          if (start > 0) {
            String parent = uriString.substring(0, start) + encoded;
            if (!parent.equals(uriString)) return parent;
          }
        }
      }
    }
    return null;
  }

  // Asks the document provider for a name first. For content and HTTP URIs without one, the last
  // segment is parsed again and its last segment is used, unwrapping a nested encoded path.
  // Returns "" rather than null for a non-null URI without segments.
  public static String getDisplayName(Context context, Uri uri) {
    if (uri == null) return null;
    DocumentFile file = DocumentFile.fromSingleUri(context, uri);
    if (file != null) {
      String name = file.getName();
      if (name != null) return name;
    }
    String scheme = uri.getScheme();
    Uri target = scheme != null
      && ("content".equals(scheme) || scheme.startsWith("http"))
      && uri.getLastPathSegment() != null ? Uri.parse(uri.getLastPathSegment()) : uri;
    String lastPathSegment = target.getLastPathSegment();
    return lastPathSegment == null ? "" : lastPathSegment;
  }

  private static void sendTextResult(final Handler rh, final EditText et, DialogInterface dialog, int which) {
    rh.obtainMessage(1, et.getText().toString()).sendToTarget();
  }

  private static void onDialogShown(DialogInterface dialog) {
  }

  // Submit keys send the current text as a what=1 message and dismiss the dialog. Returning true
  // consumes the key so the field does not also act on Enter.
  private static boolean onEditorAction(Handler rh, EditText et,
                                        AlertDialog dialog, TextView tv, int actionId, KeyEvent event) {
    boolean handled = false;
    if (isSubmitKey(actionId, event)) {
      rh.obtainMessage(1, et.getText().toString()).sendToTarget();
      dialog.dismiss();
      handled = true;
    }
    return handled;
  }

  // Shows a multi-choice dialog whose checks write straight into selected. OK posts a Pair of the
  // selected flags and values as a what=1 message. The neutral button inverts every flag and
  // re-opens the dialog with the same builder, because pressing a button closes it.
  public static void showSelectDialog(Activity that, AlertDialog.Builder builder, Handler rh, String[] list,
                                      boolean[] selected, Object values) {
    showMultiChoiceDialog(builder, that.getString(R.string.select_title), list, selected,
      that.getString(android.R.string.ok), that.getString(R.string.invert_selection),
      null, (dlg, which, isChecked) -> setChoice(selected, dlg, which, isChecked),
      (dialog, which) -> onMultiChoiceButton(rh, selected, values,
        that, builder, list, dialog, which), null);
  }

  private static void setChoice(boolean[] selected, DialogInterface dlg, int which, boolean isChecked) {
    selected[which] = isChecked;
  }

  private static void onMultiChoiceButton(Handler rh, final boolean[] selected, Object values,
                                          final Activity that, final AlertDialog.Builder builder, final String[] list,
                                          DialogInterface dialog, int which) {
    if (which == DialogInterface.BUTTON_POSITIVE)
      rh.obtainMessage(1, new Pair(selected, values)).sendToTarget();
    if (which == DialogInterface.BUTTON_NEUTRAL) {
      for (int i = 0; i < selected.length; i++)
        selected[i] = !selected[i];
      AppUtils.showSelectDialog(that, builder, rh, list, selected, values);
    }
  }

  // One click listener serves all three buttons, so it must branch on which. A null label leaves
  // that button out. Returns null without showing anything when list is null.
  public static AlertDialog showMultiChoiceDialog(AlertDialog.Builder b, String title, String[] list,
                                                  boolean[] selected, String positiveButton /*OK*/,
                                                  String neutralButton, String negativeButton /*Cancel*/,
                                                  DialogInterface.OnMultiChoiceClickListener ccl, DialogInterface.OnClickListener pcl,
                                                  DialogInterface.OnCancelListener cl) {

    if (list == null) return null;
    b.setTitle(title == null ? "" : title);
    b.setMultiChoiceItems(list, selected, ccl);
    if (positiveButton != null) b.setPositiveButton(positiveButton, pcl);
    if (neutralButton != null) b.setNeutralButton(neutralButton, pcl);
    if (negativeButton != null) b.setNegativeButton(negativeButton, pcl);
    b.setCancelable(true);
    if (cl != null) b.setOnCancelListener(cl);
    return b.show();
  }

  public static void showSingleChoiceDialog(AlertDialog.Builder b, String title, String[] list,
                                            int checkedItem, String positiveButton /*OK*/,
                                            String neutralButton, String negativeButton /*Cancel*/,
                                            DialogInterface.OnClickListener ccl, DialogInterface.OnClickListener pcl,
                                            DialogInterface.OnCancelListener cl) {

    if (list == null) return;
    b.setTitle(title == null ? "" : title);
    b.setSingleChoiceItems(list, checkedItem, ccl);
    if (positiveButton != null) b.setPositiveButton(positiveButton, pcl);
    if (neutralButton != null) b.setNeutralButton(neutralButton, pcl);
    if (negativeButton != null) b.setNegativeButton(negativeButton, pcl);
    b.setCancelable(true);
    if (cl != null) b.setOnCancelListener(cl);
    b.show();
  }

  // Picking an item reports its index and then cancels the dialog. Cancelling also runs any
  // OnCancelListener passed in, so cl fires after a selection as well as on back or outside taps.
  public static void showChoiceDialog(AlertDialog.Builder builder, String title, String[] list,
                                      int selected, final ChoiceListener l,
                                      DialogInterface.OnCancelListener cl) {

    if (list == null) return;
    builder.setTitle(title == null ? "" : title);
    builder.setSingleChoiceItems(list, selected, (dlg, which) -> selectChoice(l, dlg, which));
    builder.setNegativeButton(android.R.string.cancel, null);
    builder.setCancelable(true);
    if (cl != null) builder.setOnCancelListener(cl);
    builder.show();
  }

  private static void selectChoice(AppUtils.ChoiceListener l, DialogInterface dialog, int which) {
    l.onSelected(which);
    dialog.cancel();
  }

  // Inflates the input layout, pre-fills content and puts the cursor at its end. The text reaches
  // the handler as a what=1 message from either OK or a submit key. Without a negative label the
  // system Cancel text is used, and both negative variants call cl.
  public static void showInputDialog(final Activity that, String title, String message, String content,
                                     String negativeButton, DialogInterface.OnClickListener cl, final Handler rh) {
    AlertDialog.Builder b = new AlertDialog.Builder(that);
    final View view = that.getLayoutInflater().inflate(R.layout.input_dialog, null);
    b.setView(view);

    b.setTitle(title);
    b.setMessage(message);

    EditText et = view.findViewById(R.id.input_text);
    et.setText(content);
    et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    et.setSelection(et.length());

    b.setPositiveButton(android.R.string.ok, (dialog, which) -> sendTextResult(rh, et, dialog, which));

    if (negativeButton != null) {
      b.setNegativeButton(negativeButton, cl);
    } else {
      b.setNegativeButton(android.R.string.cancel, cl);
    }

    final AlertDialog dialog = b.create();
    dialog.setOnShowListener(dlg -> onDialogShown(dlg));

    et.setOnEditorActionListener((tv, actionId, event) -> onEditorAction(rh, et, dialog, tv, actionId, event));
    dialog.show();
  }

  public static void showEditDialog(Activity that, String title, String name, final Handler rh) {
    showInputDialog(that, title, null, name, null, null, rh);
  }

  // Converts file: URIs into FileProvider content URIs under the app's ".provider" authority so
  // other apps can be granted access. Other URIs pass through unchanged. Returns null if the
  // provider rejects the file's location.
  public static Uri fileUriToContent(Context context, Uri uri) {
    return uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())
      ? toFileUri(context, new File(uri.getPath())) : uri;
  }

  public static Uri toFileUri(Context context, File file) {
    if (file != null) try {
      return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static String mimeTypeFromName(String name) {
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getUrlExtension(name));
  }

  public static String mimeTypeFromNameOr(String name, String fallback) {
    String mime = mimeTypeFromName(name);
    return mime != null ? mime : fallback;
  }

  public static String getUrlExtension(String url) {
    String ext = "";
    if (!TextUtils.isEmpty(url)) {
      int hashIndex = url.lastIndexOf('#');
      if (hashIndex > 0) {
        url = url.substring(0, hashIndex);
      }
      int queryIndex = url.lastIndexOf('?');
      if (queryIndex > 0) {
        url = url.substring(0, queryIndex);
      }
      int slashIndex = url.lastIndexOf('/');
      if (slashIndex >= 0) {
        url = url.substring(slashIndex + 1);
      }
      if (!url.isEmpty()) {
        int dotIndex = url.lastIndexOf('.');
        if (dotIndex >= 0) {
          ext = url.substring(dotIndex + 1);
        }
      }
    }
    return ext;
  }

  // Returns the final extension including its dot: "a.b.mkv" gives ".mkv". Returns null when there
  // is no dot with text after it.
  public static String getExtensionWithDot(String name) {
    Matcher matcher = Pattern.compile("[.][^.]+$").matcher(name);
    if (matcher.find()) {
      return matcher.group();
    }
    return null;
  }

  // The new extension replaces the old one including its dot, so it must carry its own dot. A name
  // without an extension is returned unchanged.
  public static String replaceExtension(String name, String extension) {
    return name.replaceFirst("[.][^.]+$", extension);
  }

  public static Uri replaceUriExtension(Uri uri, String extension) {
    return Uri.parse(replaceExtension(uri.toString(), extension));
  }

  public static String removeExtension(String name) {
    if (name == null) return null;
    return name.replaceFirst("[.][^.]+$", "");
  }

  public static String mimeTypeOf(Uri uri) {
    return mimeTypeFromName(uri != null ? uri.toString() : "");
  }

  // Builds the collection URI that isCollectionUri recognises. The playlist name is form-encoded,
  // so spaces become '+', and the index goes in the fragment.
  public static Uri buildTvUri(String playlist, int index) {
    return Uri.parse("tv://valvonex.collections/" + URLEncoder.encode(playlist)
      + "#" + index);
  }

  public static String getDatabasesDir(Context context) {
    String state = Environment.getExternalStorageState();
    // Used only when external storage is mounted and storage permission is held; otherwise returns
    // null. Also returns null when the directory cannot be created.
    if (Environment.MEDIA_MOUNTED.equals(state) && hasStoragePermission(context)) {
      File dir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
      dir = new File(new File(dir, context.getPackageName()), "databases");
      if (!dir.exists()) {
        if (!dir.mkdirs()) return null;
        try {
          // A ".nomedia" file is created only with a new directory, so media scanners skip its
          // contents. A failure here is ignored and the directory is still returned.
          new File(dir, ".nomedia").createNewFile();
        } catch (IOException ignore) {
          // ignore
        }
      }
      return dir.getAbsolutePath();
    }
    return null;
  }
}
