/*
 * Opens dialog 2 on the Audio498777 screen for one AudioItem using only that item's own fields.
 * Before that it closes dialog 3 and drops the running task and the pending item.
 */
package com.velvinix.mp3bad.newmusic;

final class Audio498777_AssetErrorCallback implements Runnable {
    final Audio498777 outer;
    final AudioItem item;

    Audio498777_AssetErrorCallback (Audio498777 audio, AudioItem audioItem) {
        super();
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Clearing trackInfoTask and trackInfoItem before the dialog opens marks this request as
        // over.
        this.outer.trackInfoTask = null;
        this.outer.trackInfoItem = null;
        // Only the title and description are filled; every other field is cleared so values from a
        // previous track don't show.
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
