/*
 * Failure path of an Audio498776 track info request; it holds only the screen it reports to.
 */
package com.velvinix.mp3bad.newmusic;

import android.widget.Toast;

final class Audio498776_TrackInfoErrorCallback
    implements Runnable
{

    Audio498776_TrackInfoErrorCallback(Audio498776 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed before the toast, the same first step the success callback takes.
        activity.removeDialog(3);
        // Only dismisses the dialog and shows a toast; no track info fields change.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio498776 activity;
}
