package com.velvinix.mp3bad.newmusic;

final class Audio498778_MetadataLoadCallback implements MetadataTask.LoadCallback
{
	final Audio498778 owner;
	final AudioItem item;
	
	Audio498778_MetadataLoadCallback(Audio498778 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
	
	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the text in lastHtml; other errors are ignored.
		if (i == -3 || i == -1)
			owner.lastHtml = s;
	}
	
	@Override
	public final void onLoaded(TrackResult trackresult)
	{
		owner.fetchTrackInfo(item, trackresult);
	}
}
