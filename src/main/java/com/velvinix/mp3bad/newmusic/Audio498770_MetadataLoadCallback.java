/*
 * Connects a MetadataTask to its owner: a successful load goes to the owner's showTrackInfo
 * together with the bound item, and selected error codes store the failing url in the owner's
 * lastHtml.
 */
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
		// The item comes from construction, not from the result, so the title shown is the one the
		// user picked.
		owner.showTrackInfo(audioItem, trackResult);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Remember the url only for codes -3 and -1
		if (code == MetadataTask.HTTP_ERROR || code == MetadataTask.NOT_A_7_HTML)
		{
			// Any other code leaves the previously stored url unchanged.
			owner.lastHtml = url;
		}
	}
}
