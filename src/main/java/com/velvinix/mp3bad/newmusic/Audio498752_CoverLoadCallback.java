/*
 * Receives track info for one item and moves the activity from the progress dialog (3) to the
 * details dialog (2). On the way it stops the progress indicator and fills the activity's
 * trackInfo fields. The title and description come from the item, and artist, album and year come
 * from the result. trackInfoShoutcast is always cleared, and the pending update is stopped before
 * the dialog opens.
 */
package com.velvinix.mp3bad.newmusic;

final class Audio498752_CoverLoadCallback implements TrackInfoCallback {

	Audio498752_CoverLoadCallback(final Audio498752 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	final Audio498752 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		audio.stopProgress();
		audio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.stopTrackInfoUpdate();
		// The flag is set and the dialog reset before showDialog(2), so it displays these fresh
		// values.
		audio.showingTrackInfo = true;
		audio.resetTrackInfoDialog();
		audio.showDialog(2);
	}
}
