package com.velvinix.mp3bad.newmusic;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the current track of its playlist. */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }
}
