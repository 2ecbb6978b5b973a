/*
 * Handles one request at a time on the IntentService worker thread, in the foreground like
 * AudioCacheSaver. The three setters run before the write, so the saved file holds the path, the
 * downloaded flag and the DOWNLOADED state together.
 */
package com.velvinix.mp3bad.newmusic;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache map named
 * AUDIO_CACHE_FILENAME, the registered one or else the saved one, and saves that map. Broadcasts
 * SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.KEY");
        String action = "com.velvinix.mp3bad.newmusic.AudioCacheUpdater.broadcast.SAVED";
        try
        {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // A registered map is changed in place, so screens holding it see the update, and its
            // statusCallback, if set, hears of the new state. With none registered, the saved file
            // or a fresh empty map is used, and that map is not registered.
            if (cache == null)
                cache = getFileStreamPath(filename).exists() ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
            cache.setPath(key, intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.PATH"));
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cache);
        }
        catch (IOException | JSONException e)
        {
            action = "com.velvinix.mp3bad.newmusic.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get the key, path and filename back.
        result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
