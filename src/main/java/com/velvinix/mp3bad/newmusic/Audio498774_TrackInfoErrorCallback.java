/*
 * Shown when a track info request fails. The activity serves both as the owner of the dialog and
 * as the toast's context, with a string resource and LENGTH_LONG.
 */
package com.velvinix.mp3bad.newmusic;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast. It leaves the track fields and showingTrackInfo
 * unchanged.
 */
final class Audio498774_TrackInfoErrorCallback implements Runnable {
    private Audio498774 activity = null;

    Audio498774_TrackInfoErrorCallback(final Audio498774 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
