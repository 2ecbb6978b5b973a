/*
 * Holds only the activity. Running it drops the progress dialog and shows a long
 * unable_to_get_track_info toast, with no other state changed.
 */
package com.velvinix.mp3bad.newmusic;

import android.widget.Toast;

final class Audio498752_TrackInfoErrorCallback implements Runnable {
	final Audio498752 audio;
	@Override
	public final void run() {
		audio.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	Audio498752_TrackInfoErrorCallback(final Audio498752 audio) {
		this.audio = audio;
	}
}
