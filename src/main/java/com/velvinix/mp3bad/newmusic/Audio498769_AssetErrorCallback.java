/*
 * Runnable that ends a track-info request on an Audio498769 using only the AudioItem passed to its
 * constructor. It removes dialog 3 and calls dismissProgress and stopTrackInfoUpdate. It then
 * writes the six info fields, sets showingTrackInfo and shows dialog 2. It holds no state beyond
 * its two final references.
 */
package com.velvinix.mp3bad.newmusic;

final class Audio498769_AssetErrorCallback implements Runnable
{
    final Audio498769 audio;
    final AudioItem item;

    Audio498769_AssetErrorCallback(final Audio498769 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Shows the info dialog with only the item's title and description. All other fields are
     * blanked.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.dismissProgress();
        this.audio.stopTrackInfoUpdate();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        this.audio.resetTrackInfoDialog();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
