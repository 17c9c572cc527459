/*
 * Stores the application context in a static field when the app is created, so code without its
 * own Context can reach it.
 */
package com.ixlato.androidclient;

import android.app.Application;
import android.content.Context;

public class IxlaToClientApplication extends Application {
    private static Context context;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
