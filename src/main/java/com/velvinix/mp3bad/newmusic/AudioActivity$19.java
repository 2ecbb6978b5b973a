package com.velvinix.mp3bad.newmusic;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast. It leaves the track fields and trackInfoReady
 * unchanged.
 */
final class AudioActivity$19 implements Runnable {
    private AudioActivity activity = null;

    AudioActivity$19(final AudioActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
