package com.velvinix.mp3bad.newmusic;

import android.widget.Toast;

final class Audio498769_TrackInfoErrorCallback implements Runnable
{
    final Audio498769 audio;

    Audio498769_TrackInfoErrorCallback(final Audio498769 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
