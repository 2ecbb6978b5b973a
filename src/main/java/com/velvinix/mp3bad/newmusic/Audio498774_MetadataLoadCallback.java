/*
 * Hands a loaded TrackResult together with its item to the activity's showTrackInfo. On failure it
 * records the url in lastTrackHtml for the two accepted codes, and it never touches the track
 * fields itself.
 */
package com.velvinix.mp3bad.newmusic;

/**
 * Callback for a metadata load on one audio item.
 */
final class Audio498774_MetadataLoadCallback implements MetadataTask.LoadCallback {
    final AudioItem audioItem;
    private Audio498774 activity = null;

    Audio498774_MetadataLoadCallback(final Audio498774 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onError(final String url, final int errorResponseCode) {
        // Only codes -3 and -1 record the url. Other error codes are ignored.
        if ((errorResponseCode == MetadataTask.HTTP_ERROR) || (errorResponseCode == MetadataTask.NOT_A_7_HTML)) {
            activity.lastTrackHtml = url;
        }
    }

    @Override
    public final void onLoaded(final TrackResult trackInfoResult) {
        // trackInfoResult is passed through unchecked, so a null result reaches showTrackInfo as
        // it is.
        activity.showTrackInfo(audioItem, trackInfoResult);
    }
}
