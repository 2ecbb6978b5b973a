package com.velvinix.mp3bad.newmusic;

/**
 * Metadata callback bound to a single item, whose result is forwarded to showTrackInfo.
 */
final class Audio498752_MetadataLoadCallback implements MetadataTask.LoadCallback {

	Audio498752_MetadataLoadCallback(final Audio498752 this$0, final AudioItem val$item) {
		audio = this$0;
		item = val$item;
	}

	final Audio498752 audio;
	final AudioItem item;

	@Override
	public final void onLoaded(TrackResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the message in lastTrackInfoHtml; all other codes are dropped.
		if (i != -3 && i != -1);
		else
			audio.lastTrackInfoHtml = s;
	}
}
