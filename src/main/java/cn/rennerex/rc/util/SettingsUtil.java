/*
 * Reads and writes string, int and boolean settings by key in the private preferences file named
 * "settings", which belongs to the app-wide context.
 */
package cn.rennerex.rc.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.rennerex.rc.main.AppContext;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class SettingsUtil {

    /**
     * Fetched again on every call from the AppContext singleton, so that singleton must exist
     * before any setting is touched.
     */
    private static SharedPreferences preferences() {
        return AppContext.getInstance().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static boolean contains(String key) {
        return preferences().contains(key);
    }

    public static String getValue(String key) {
        // Returns null when the key has never been saved. The typed getters instead take a default
        // from the caller.
        return preferences().getString(key, null);
    }

    public static int getIntValue(String key, int defaultValue) {
        return preferences().getInt(key, defaultValue);
    }

    public static boolean getBooleanValue(String key, boolean defaultValue) {
        return preferences().getBoolean(key, defaultValue);
    }

    public static void saveValue(String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk in the background, so a
        // read right after a save already sees the new value.
        preferences().edit().putString(key, value).apply();
    }

    public static void saveIntValue(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public static void saveBooleanValue(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }
}
