/*
 * Handles one request at a time on the IntentService worker thread. It checks that the file
 * exists, parses it with read into an AudioCacheMap and registers that map. Every request ends
 * with exactly one local broadcast, whose action names the outcome. A missing file is reported as
 * FILE_NOT_FOUND, not as ERROR.
 */
package com.velvinix.mp3bad.newmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the cache map named FILENAME from the app's private files and registers it with
 * AudioCacheService.putCache. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * Reads the whole file into memory in 8192-byte chunks, decodes it as UTF-8 and parses it as
     * one JSON object. AudioCacheUpdater uses it too. IOException covers an unreadable file and
     * JSONException covers bad content; the stream is closed either way.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException
    {
        InputStream in = new FileInputStream(context.getFileStreamPath(filename));
        try
        {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                text.write(buffer, 0, count);
            // Decoding only after all bytes are read keeps a multi-byte UTF-8 character that spans
            // two chunks intact.
            return AudioCacheMap.fromJson(new JSONObject(text.toString("UTF-8")));
        }
        finally
        {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.FILENAME");
        String action = "com.velvinix.mp3bad.newmusic.AudioCacheLoader.broadcast.LOADED";
        File file = getFileStreamPath(filename);
        if (!file.exists())
            action = "com.velvinix.mp3bad.newmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        else
        {
            try
            {
                AudioCacheService.putCache(filename, read(this, filename));
            }
            catch (IOException | JSONException e)
            {
                // read threw before putCache ran, so this request registers no map.
                action = "com.velvinix.mp3bad.newmusic.AudioCacheLoader.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.velvinix.mp3bad.newmusic.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only echoed back, false when absent; this service does not act on
        // it.
        result.putExtra("com.velvinix.mp3bad.newmusic.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.velvinix.mp3bad.newmusic.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
