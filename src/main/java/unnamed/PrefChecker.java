/*
 * Reads user switches, such as sound and auto-save, by key.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the user's switches from the app's default SharedPreferences.
 */
public class PrefChecker {

    public static final String KEY_SOUND_ON = "sound_on";
    public static final String AUTO_SAVE_KEY = "auto_save";

    /**
     * defValue is returned when the key has never been stored.
     */
    public static boolean getBoolean(String key, Context context, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }
}
