/*
 * TrackInfoCallback that turns a TrackInfo result into the info fields of an Audio498769 and opens
 * its dialog 2. The title and description always come from the AudioItem given at construction.
 * Only artist, album and year are taken from the result, and a null result blanks those three.
 */
package com.velvinix.mp3bad.newmusic;

final class Audio498769_CoverLoadCallback implements TrackInfoCallback
{
    final Audio498769 audio;
    final AudioItem item;

    Audio498769_CoverLoadCallback(final Audio498769 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the progress indicator dismissed before dialog 2 is shown.
        this.audio.removeDialog(3);
        this.audio.dismissProgress();
        this.audio.infoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        }
        else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        // Cleared on both branches, so a value left from an earlier request never appears in this
        // dialog.
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        this.audio.resetTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        // Here stopTrackInfoUpdate runs after resetTrackInfoDialog. In Audio498769_AssetErrorCallback it runs before,
        // so the two orders are not the same.
        this.audio.stopTrackInfoUpdate();
        this.audio.showDialog(2);
    }
}
