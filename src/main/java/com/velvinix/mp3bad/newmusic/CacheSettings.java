/*
 * Answers where downloaded tracks are stored and whether caching and automatic download are on.
 * Every method reads the application context through AndromoApplication, so that context must
 * exist before any call. The two switches come from the default shared preferences and default to
 * on when never set.
 */
package com.velvinix.mp3bad.newmusic;

import android.os.Environment;
import android.support.v7.preference.PreferenceManager;

import java.io.File;

/**
 * Where downloaded tracks are kept, and the cache settings in the app's default preferences.
 */
public final class CacheSettings
{
    /**
     * Downloads go to the app's folder on external storage, so they need it mounted.
     */
    public static boolean isAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static File getDirectory()
    {
        // getExternalFilesDir creates the folder if needed and can return null when external
        // storage is not available, so callers should check isAvailable() first.
        return AndromoApplication.getAppContext().getExternalFilesDir("audio_cache");
    }

    public static boolean isCacheEnabled()
    {
        // Defaults to true, so caching is on until the preference is written as false.
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext()).getBoolean("audio_cache_enabled", true);
    }

    public static boolean isAutoDownloadEnabled()
    {
        // Also defaults to true when the key has never been stored.
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext()).getBoolean("audio_auto_download", true);
    }
}
