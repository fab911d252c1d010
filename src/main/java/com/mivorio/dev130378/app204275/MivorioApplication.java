/*
 * Installs MultiDex as soon as the base context is attached. On creation it keeps the resources
 * and the application context in static fields, then initializes AdHelper.
 */
package com.mivorio.dev130378.app204275;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication {

    private static Context appContext;
    private static Resources resources;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        resources = getResources();
        appContext = getApplicationContext();
        AdHelper.initialize();
    }

    /**
     * Returns null until onCreate has run, so callers such as the preferences fragment need the
     * application to be created first.
     */
    public static Context getAppContext() {
        return appContext;
    }

}
