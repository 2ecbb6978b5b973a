/*
 * Handles the track info result for one AudioItem on the Audio498777 screen. It closes dialog 3,
 * clears trackInfoTask, fills the track info fields from the item and the info, clears
 * trackInfoItem and opens dialog 2. The fields are the same ones Audio498777_AssetErrorCallback
 * sets, so both paths leave the dialog in a like state.
 */
package com.velvinix.mp3bad.newmusic;

final class Audio498777_CoverLoadCallback implements TrackInfoCallback {
    final Audio498777 outer;
    final AudioItem item;

    Audio498777_CoverLoadCallback (Audio498777 audio, AudioItem audioItem) {
        super();
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.trackInfoTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year blank. Each field is
        // overwritten so values from a previous track don't remain.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Each track's text starts at the top.
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.trackInfoItem = null;
        this.outer.showDialog(2);
    }
}
