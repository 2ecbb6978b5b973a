/*
 * Runnable that ends a track info request which could not start: it closes dialog 3 and shows a
 * long toast using the owner as context.
 */
package com.velvinix.mp3bad.newmusic;

import android.widget.Toast;

final class Audio498770_TrackInfoErrorCallback implements Runnable
{
	final Audio498770 owner;


	Audio498770_TrackInfoErrorCallback(Audio498770 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);

		// Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
