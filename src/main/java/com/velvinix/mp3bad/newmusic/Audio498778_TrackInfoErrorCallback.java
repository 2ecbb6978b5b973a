/*
 * Failure path of a track info request on the Audio498778 screen. It reports through a toast and
 * leaves trackInfoTask and the track info fields as they were.
 */
package com.velvinix.mp3bad.newmusic;

import android.widget.Toast;

final class Audio498778_TrackInfoErrorCallback implements Runnable
{
	final Audio498778 owner;
	
	Audio498778_TrackInfoErrorCallback(Audio498778 audio)
	{
		owner = audio;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
