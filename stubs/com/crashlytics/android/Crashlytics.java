// Stand-in for Fabric's Crashlytics crash reporter (not served by any registry): logs what it gets.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }
}
