/*
 * Receives a track info lookup result for one AudioItem and turns it into the owner's track info
 * fields before showing dialog 2. Dialog 3 is removed and the owner's task cleared first, so the
 * progress dialog is gone before the info dialog opens.
 */
package com.velvinix.mp3bad.newmusic;

/**
 * Shows dialog 2 for the item. A null trackInfo gives empty artist, album and year instead of
 * nulls.
 */
final class Audio498770_CoverLoadCallback implements TrackInfoCallback
{
	final Audio498770 owner;
	final AudioItem audioItem;

	Audio498770_CoverLoadCallback(Audio498770 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfoTask();

		owner.trackInfoTitle = audioItem.title;

		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// The shoutcast field is blanked on both branches, so no value from an earlier stream
		// lookup remains in the dialog.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = audioItem.description;

		owner.resetTrackInfoDialog();
		owner.showingTrackInfo = true;
		owner.clearPendingTrackInfoItem();
		// All fields are set before showDialog(2), so the dialog is built from this track's
		// values.
		owner.showDialog(2);

	}
}
