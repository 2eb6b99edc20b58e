/*
 * Gives static typed reads and writes over the app's default SharedPreferences, using the
 * application context so callers need no Context.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.miridor.analogretro.application.InstaCameraApplication;

/**
 * The app's settings, kept in its default SharedPreferences.
 */
public class PreferenceStore {

    /**
     * Looked up on each call, so InstaCameraApplication.appContext has to be set before the first
     * use.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(InstaCameraApplication.appContext);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    /**
     * apply() writes to disk in the background, but a following get in this process already sees
     * the new value.
     */
    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }
}
