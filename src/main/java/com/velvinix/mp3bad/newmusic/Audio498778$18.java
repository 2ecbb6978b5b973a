package com.velvinix.mp3bad.newmusic;

final class Audio498778$18 implements Runnable
{
	final Audio498778 owner;
	final AudioItem item;
	
	Audio498778$18(Audio498778 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
	
	@Override
	public final void run()
	{
		// Same result as a track info load with no info, except access$4700 runs before the fields
		// are set.
		owner.removeDialog(3);
		Audio498778.access$4500(owner);
		Audio498778.access$4700(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio498778.access$4300(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
