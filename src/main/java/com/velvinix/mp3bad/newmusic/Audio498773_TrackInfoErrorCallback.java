/*
 * Failure path for a track info request: it closes dialog 3 and shows a long toast, leaving the
 * owner's track fields as they were.
 */
package com.velvinix.mp3bad.newmusic;

import android.widget.Toast;

final class Audio498773_TrackInfoErrorCallback implements Runnable
{
    final Audio498773 owner;

    Audio498773_TrackInfoErrorCallback(Audio498773 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
