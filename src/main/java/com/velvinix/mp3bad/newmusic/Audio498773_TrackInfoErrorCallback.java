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
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
