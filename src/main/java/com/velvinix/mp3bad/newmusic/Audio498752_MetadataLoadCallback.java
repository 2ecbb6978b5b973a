/*
 * Both methods use the activity and item given at construction. onLoaded passes the result through
 * unchanged, null included, together with that item. onError keeps nothing but the url and leaves
 * the activity's dialogs as they are.
 */
package com.velvinix.mp3bad.newmusic;

/**
 * Metadata callback bound to a single item, whose result is forwarded to showTrackInfo.
 */
final class Audio498752_MetadataLoadCallback implements MetadataTask.LoadCallback {

	Audio498752_MetadataLoadCallback(final Audio498752 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio498752 audio;
	final AudioItem item;

	@Override
	public final void onLoaded(TrackResult result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the url in lastTrackInfoHtml; all other codes are dropped.
		if (code == MetadataTask.HTTP_ERROR || code == MetadataTask.NOT_A_7_HTML)
			audio.lastTrackInfoHtml = url;
	}
}
