/*
 * Opens dialog 2 on the Audio498778 screen for one AudioItem, using only the item's title and
 * description, after closing dialog 3.
 */
package com.velvinix.mp3bad.newmusic;

final class Audio498778_AssetErrorCallback implements Runnable
{
	final Audio498778 owner;
	final AudioItem item;
	
	Audio498778_AssetErrorCallback(Audio498778 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void run()
	{
		// Same result as a track info load with no info, except the pending item is cleared before
		// the fields are set.
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		// The shoutcast field is cleared too, so no earlier value shows in the dialog.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
