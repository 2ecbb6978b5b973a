/*
 * Applies the TrackInfo fetched for one item to Audio498774's fields. Artist, album and year come
 * from trackInfo, or are emptied when it is null, while title and description come from the item
 * and shoutcast is always emptied.
 */
package com.velvinix.mp3bad.newmusic;

/**
 * Fills the track fields of the activity for one audio item and then shows dialog 2.
 */
final class Audio498774_CoverLoadCallback implements TrackInfoCallback {
    final AudioItem audioItem;
    private Audio498774 activity = null;

    Audio498774_CoverLoadCallback(final Audio498774 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the track fields are filled.
        activity.removeDialog(3);
        // The task reference is dropped whether or not trackInfo is null.
        activity.trackInfoTask = null;
        activity.trackInfoTitle = audioItem.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        // The scroll position goes back to 0 for each new item, the same as in the error fallback.
        activity.trackInfoScrollY = 0;
        // The showing flag is set before the pending item is cleared and the dialog is shown.
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }
}
