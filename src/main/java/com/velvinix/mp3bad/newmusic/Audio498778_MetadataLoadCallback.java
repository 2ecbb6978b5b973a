/*
 * Forwards a MetadataTask result for one AudioItem to the Audio498778 screen, paired with the item
 * captured at construction.
 */
package com.velvinix.mp3bad.newmusic;

final class Audio498778_MetadataLoadCallback implements MetadataTask.LoadCallback
{
	final Audio498778 owner;
	final AudioItem item;
	
	Audio498778_MetadataLoadCallback(Audio498778 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}
	
	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 keep the text in lastHtml; other errors are ignored.
		if (code == MetadataTask.HTTP_ERROR || code == MetadataTask.NOT_A_7_HTML)
			owner.lastHtml = url;
	}
	
	@Override
	public final void onLoaded(TrackResult trackResult)
	{
		// This screen's entry point is fetchTrackInfo, where the other screens' callbacks call
		// showTrackInfo.
		owner.fetchTrackInfo(item, trackResult);
	}
}
