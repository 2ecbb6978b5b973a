package com.velvinix.mp3bad.newmusic;

final class Audio498778$17 implements TrackInfoCallback
{
	final Audio498778 owner;
	final AudioItem item;
	
	Audio498778$17(Audio498778 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		Audio498778.access$4500(owner);
		owner.trackInfoTitle = item.title;
		// Null info leaves artist, album and year empty rather than null. Fields are set before
		// access$4300 runs so it sees the new values.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio498778.access$4300(owner);
		owner.showingTrackInfo = true;
		Audio498778.access$4700(owner);
		owner.showDialog(2);
	}
}
