/*
 * Application subclass that installs multidex before other setup, caches the resources and
 * application context in static fields, and initializes AdManager at startup.
 */
package com.velvinix.mp3bad.newmusic;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class AndromoApplication extends AirBopApplication {
    private static Resources resources;
    private static Context appContext;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() { return appContext; }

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

        AdManager.initialize(this);
    }
}
