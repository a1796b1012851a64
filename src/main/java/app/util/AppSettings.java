/*
 * Keeps a static name-to-value map of strings and booleans behind class-wide locks, so any thread
 * can write and read settings without a Context. A getter returns the caller's default whenever
 * the name is missing or holds a value of the other type.
 */
package app.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide copy of a few settings, for code that has no Context at hand. Filled from the
 * preferences by PreferenceHelper.registerKeys and kept in step by AppUtils.set*PrefAndSetting.
 */
public abstract class AppSettings {

    /**
     * Guarded by the class lock, since every accessor below is static synchronized; a name stored
     * with putString and read with getBoolean gives the default.
     */
    private static final Map<String, Object> values = new HashMap<>();

    public static synchronized void putString(String name, String value) {
        values.put(name, value);
    }

    public static synchronized void putBoolean(String name, boolean value) {
        values.put(name, value);
    }

    public static synchronized String getString(String name, String defaultValue) {
        Object value = values.get(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public static synchronized boolean getBoolean(String name, boolean defaultValue) {
        Object value = values.get(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }
}
