package com.velvinix.mp3bad.newmusic;

import android.widget.Toast;

final class Audio498769_TrackInfoErrorCallback implements Runnable
{
    final /* synthetic */ Audio498769 this$0;

    Audio498769_TrackInfoErrorCallback(final Audio498769 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
