/*
 * Failure path of a track info request on the Audio498777 screen. Unlike the success callbacks, it
 * leaves trackInfoTask, trackInfoItem and every track info field as they were.
 */
package com.velvinix.mp3bad.newmusic;

import android.widget.Toast;

final class Audio498777_TrackInfoErrorCallback implements Runnable {
    final Audio498777 outer;

    Audio498777_TrackInfoErrorCallback (Audio498777 audio) {
        super();
        this.outer = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and reports the failure in a long toast.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
