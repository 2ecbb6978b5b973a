package com.velvinix.mp3bad.newmusic;

/**
 * Load callback bound to one AudioItem, whose track info is generated from the result.
 */
final class Audio498770_MetadataLoadCallback implements MetadataTask.LoadCallback
{
	final Audio498770 owner;
	final AudioItem audioItem;

	Audio498770_MetadataLoadCallback(Audio498770 owner, AudioItem audioItem)
	{
		this.owner = owner;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(TrackResult trackResult)
	{
		owner.showTrackInfo(audioItem, trackResult);
	}

	@Override
	public final void onError(String html, int status)
	{
		// Remember the html only for statuses -3 and -1
		if (status == -3 || status == -1)
		{
			// Any other status leaves the previously stored html unchanged.
			owner.lastHtml = html;
		}
	}
}
