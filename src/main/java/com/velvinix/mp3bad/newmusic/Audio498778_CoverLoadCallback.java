/*
 * Handles the track info result for one AudioItem on the Audio498778 screen. It closes dialog 3,
 * clears trackInfoTask, fills every track info field from the item and the info, clears
 * pendingTrackInfoItem and then opens dialog 2.
 */
package com.velvinix.mp3bad.newmusic;

final class Audio498778_CoverLoadCallback implements TrackInfoCallback
{
	final Audio498778 owner;
	final AudioItem item;
	
	Audio498778_CoverLoadCallback(Audio498778 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		// Null info leaves artist, album and year empty rather than null.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Cleared after the fields are set, while the asset error path clears it first.
		owner.pendingTrackInfoItem = null;
		owner.showDialog(2);
	}
}
