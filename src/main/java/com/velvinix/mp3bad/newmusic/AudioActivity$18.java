package com.velvinix.mp3bad.newmusic;

/**
 * Fallback that fills the same fields with only the title and URL of the item.
 */
final class AudioActivity$18 implements Runnable {
    final AudioItem audioItem;
    private AudioActivity activity = null;

    AudioActivity$18(final AudioActivity activity, final AudioItem au) {
        this.activity = activity;
        this.audioItem = au;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        AudioActivity.access$4500(activity);
        // Here access$4700 runs before trackInfoReady is set.
        AudioActivity.access$4700(activity);
        activity.trackTitle = audioItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackUrl = audioItem.url;
        AudioActivity.access$4300(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
