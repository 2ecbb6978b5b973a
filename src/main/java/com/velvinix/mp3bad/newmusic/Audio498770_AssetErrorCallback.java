/*
 * Posted as a Runnable to finish a track info request that has no metadata to offer: it closes
 * dialog 3, drops the owner's task and pending item, writes the six track info fields on the
 * owner, and reopens dialog 2 with showingTrackInfo set.
 */
package com.velvinix.mp3bad.newmusic;

/**
 * Shows dialog 2 with only the item's title and description. The other fields are blanked so that
 * nothing from an earlier track remains.
 */
final class Audio498770_AssetErrorCallback implements Runnable
{
	/**
	 * Both references are fixed at construction; run() reads only the item's title and
	 * description.
	 */
	final Audio498770 owner;
	final AudioItem audioItem;


	Audio498770_AssetErrorCallback(Audio498770 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoTask();

		owner.clearPendingTrackInfoItem();
		owner.trackInfoTitle = audioItem.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;

		owner.resetTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
