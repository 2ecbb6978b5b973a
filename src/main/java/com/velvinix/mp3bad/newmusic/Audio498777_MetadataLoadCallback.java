/*
 * A loaded result goes to Audio498777.showTrackInfo paired with the captured item. Of the errors,
 * only two codes change the screen, by storing the url in lastBadHtml.
 */
package com.velvinix.mp3bad.newmusic;

/**
 * Callback for metadata loading of one AudioItem; passes results back to the outer Audio498777.
 */
final class Audio498777_MetadataLoadCallback implements MetadataTask.LoadCallback {
    final Audio498777 outer;
    final AudioItem item;

    Audio498777_MetadataLoadCallback (Audio498777 audio, AudioItem audioItem) {
        super();
        this.outer = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackResult trackResult) {
        // The item is the one captured at construction, so a late result is still paired with the
        // item it was requested for.
        this.outer.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(String url, int code) {
        // remember the url for result codes -3 and -1
        if (code == MetadataTask.HTTP_ERROR || code == MetadataTask.NOT_A_7_HTML) {
            // Other result codes leave the stored html unchanged.
            this.outer.lastBadHtml = url;
        }
    }
}
