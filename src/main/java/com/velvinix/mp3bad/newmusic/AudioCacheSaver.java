/*
 * Handles each request on the IntentService worker thread. It looks up the registered map, writes
 * it with write and sends one local broadcast naming the outcome. The service enters the
 * foreground in onCreate, before any request runs. AudioCacheUpdater also uses write and
 * startForeground.
 */
package com.velvinix.mp3bad.newmusic;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.putCache) to the app's
 * private files. Broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts the saver and the updater as foreground services, so from Android
     * 8.0 on they must enter the foreground. The channel is the one AudioCacheService creates.
     */
    static void startForeground(Service service)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Both services use the same notification id, so when both run they share one
            // notification.
            service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.status_saving_audio_cache))
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build());
        }
    }

    static void write(Context context, String filename, AudioCacheMap cache) throws IOException, JSONException
    {
        // MODE_PRIVATE replaces the file rather than appending to it; the stream is closed whether
        // or not the write throws.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
            // toJson builds the whole text under the map's lock, and it is then written in one
            // call.
            out.write(cache.toJson().toString().getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.FILENAME");
        String action = "com.velvinix.mp3bad.newmusic.AudioCacheSaver.broadcast.SAVED";
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // A name with no registered map counts as an error, and the file is not opened, so an
        // existing file keeps its content.
        if (cache == null)
            action = "com.velvinix.mp3bad.newmusic.AudioCacheSaver.broadcast.ERROR";
        else
        {
            try
            {
                write(this, filename, cache);
            }
            catch (IOException | JSONException e)
            {
                action = "com.velvinix.mp3bad.newmusic.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.velvinix.mp3bad.newmusic.extra.FILENAME", filename);
        // Sent for both outcomes, so a receiver waiting on this filename always hears back.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
