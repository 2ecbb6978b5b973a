/*
 * Runs on the IntentService's worker thread, one intent at a time. It reads AUDIO_ITEM, the
 * optional AUDIO_FOLDER and RINGTONE_TYPE (TYPE_RINGTONE when absent), then copies the track's
 * bytes into the public folder for that type. It replaces any media-store row for that path with
 * one flagged for the type, then makes the new row the default. The outcome is the action of a
 * local broadcast, so listeners filter on RINGTONE_SET or ERROR.
 */
package com.velvinix.mp3bad.newmusic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (a bundled asset under AUDIO_FOLDER, or a file read from its url) to the shared
 * folder of its sound type, registers it with the media store and makes it the default sound of
 * that type. Broadcasts RINGTONE_SET, or ERROR, locally.
 */
public class SetRingtoneService extends IntentService {
    static final String PREFIX = "com.velvinix.mp3bad.newmusic.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless the insert yields a uri; an IOException while opening or copying
        // jumps to the broadcast with ERROR.
        String result = ERROR;
        try {
            // TYPE_NOTIFICATION goes to Notifications, TYPE_ALARM to Alarms, and any other type to
            // Ringtones.
            File dir = Environment.getExternalStoragePublicDirectory(
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                    type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            dir.mkdirs();
            // Named by the url's last path segment, e.g. ".../tracks/song.mp3" gives "song.mp3";
            // an existing file of that name is overwritten.
            File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
            // With folder "Audio" and url "track1.wav" this gives "Audio/track1.wav"; a null or
            // empty folder leaves the url alone. It is opened only for asset items.
            String asset = (folder != null && !"".equals(folder) ? folder + "/" : "") + item.url;
            copy(item.isAsset() ? getAssets().open(asset) : new URL(item.url).openStream(), file);

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Taken from the file name's extension, e.g. "song.mp3" gives "audio/mpeg".
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
            // Exactly one of the three flags is true when the type is one of the three known ones;
            // any other value leaves all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A copy set before is registered again, not twice.
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // The old row is deleted before the insert, so each path has one row.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            Uri uri = getContentResolver().insert(table, values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = RINGTONE_SET;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The action carries the outcome. Because CATEGORY_DEFAULT is added, a receiver's filter
        // must list that category, as PlaylistAdapter's does.
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies through an 8 KiB buffer until read returns -1. out closes in the inner finally and in
     * in the outer one, so the input closes even when the file cannot be opened.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
