/*
 * A Runnable that swaps dialog 3 and the progress indicator for dialog 2, filled from one
 * AudioItem.
 */
package com.velvinix.mp3bad.newmusic;

/**
 * Opens dialog 2 with only the item's title and description; the other fields are blanked.
 */
final class Audio498752_AssetErrorCallback implements Runnable {
	/**
	 * Both are set only by the constructor; run reads item's title and description.
	 */
	final Audio498752 audio; final AudioItem item;
	@Override
	public final void run() {
		// Dialog 3 is removed and progress stopped before dialog 2 is shown.
		audio.removeDialog(3);
		audio.stopProgress();
		// The reset comes before the fields are filled, so it cannot clear them.
		audio.resetTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// Stops the track info update, then sets the flag before dialog 2 opens.
		audio.stopTrackInfoUpdate();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
	Audio498752_AssetErrorCallback(final Audio498752 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
