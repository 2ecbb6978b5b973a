package com.velvinix.mp3bad.newmusic;

/**
 * Callback for a metadata load on one audio item.
 */
final class AudioActivity$16 implements MetadataTask.LoadCallback {
    final AudioItem audioItem;
    private AudioActivity activity = null;

    AudioActivity$16(final AudioActivity activity, final AudioItem au) {
        this.activity = activity;
        this.audioItem = au;
    }

    @Override
    public final void onError(final String message, final int errorResponseCode) {
        // Only codes -3 and -1 record the message. Other error codes are ignored.
        if ((errorResponseCode == -3) || (errorResponseCode == -1)) {
            activity.errorMessage = message;
        }
    }

    @Override
    public final void onLoaded(final TrackResult trackInfoResult) {
        AudioActivity.access$2900(activity, audioItem, trackInfoResult);
    }
}
