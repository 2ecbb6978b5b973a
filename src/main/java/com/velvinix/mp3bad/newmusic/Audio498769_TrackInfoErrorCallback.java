/*
 * Runnable that removes dialog 3 of an Audio498769 and shows a long toast saying the track info
 * could not be fetched.
 */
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
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
