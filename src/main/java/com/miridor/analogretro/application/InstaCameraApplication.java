/*
 * Application object for the process: onCreate stores the instance and its application context in
 * static fields, then initialises the Facebook SDK with that context.
 */
package com.miridor.analogretro.application;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;

public class InstaCameraApplication extends Application {

    /**
     * Null until onCreate has run.
     */
    public static Context appContext;

    private static InstaCameraApplication instance;

    public static InstaCameraApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appContext = getApplicationContext();
        FacebookSdk.sdkInitialize(appContext);
    }
}
