/*
 * Copies chosen keys once from the default SharedPreferences into AppSettings, with booleans and
 * strings in separate lists; a null list is skipped.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Loads the named keys of the default preferences into AppSettings at start. Keys that were never
 * saved are left out, so the readers' defaults apply.
 */
public abstract class PreferenceHelper {

    public static void registerKeys(Context context, String[] boolKeys, String[] stringKeys) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (boolKeys != null) {
            for (String key : boolKeys) {
                // The false and null fallbacks are never used, as contains has already confirmed
                // each key.
                if (prefs.contains(key)) AppSettings.putBoolean(key, prefs.getBoolean(key, false));
            }
        }
        if (stringKeys != null) {
            for (String key : stringKeys) {
                if (prefs.contains(key)) AppSettings.putString(key, prefs.getString(key, null));
            }
        }
    }
}
