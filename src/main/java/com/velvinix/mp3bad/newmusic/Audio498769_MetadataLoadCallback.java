/*
 * MetadataTask.LoadCallback bound to one AudioItem of an Audio498769. A successful load goes
 * straight to showTrackInfo with that item and the result. A failure may only record the failing
 * url in lastTrackInfoHtml and opens no dialog.
 */
package com.velvinix.mp3bad.newmusic;

final class Audio498769_MetadataLoadCallback implements MetadataTask.LoadCallback
{
    final Audio498769 audio;
    final AudioItem item;

    Audio498769_MetadataLoadCallback(final Audio498769 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackResult trackResult) {
        this.audio.showTrackInfo(this.item, trackResult);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only codes -3 and -1 record the url. Any other code is ignored.
        if (code == MetadataTask.HTTP_ERROR || code == MetadataTask.NOT_A_7_HTML) {
            this.audio.lastTrackInfoHtml = url;
        }
    }
}
