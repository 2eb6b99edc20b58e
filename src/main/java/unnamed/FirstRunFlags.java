package unnamed;

/**
 * Flags for things done once, kept with the app's other settings.
 */
public class FirstRunFlags {

    public static final String KEY_PREVIEW_RATIO_LOGGED = "preview_ratio_logged";

    public static boolean getBoolean(String key, boolean defValue) {
        return PreferenceStore.getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        PreferenceStore.putBoolean(key, value);
    }
}
