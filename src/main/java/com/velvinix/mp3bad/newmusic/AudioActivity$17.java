package com.velvinix.mp3bad.newmusic;

/**
 * Fills the track fields of the activity for one audio item and then shows dialog 2.
 */
final class AudioActivity$17 implements TrackInfoCallback {
    final AudioItem audioItem;
    private AudioActivity activity = null;

    AudioActivity$17(final AudioActivity activity, final AudioItem au) {
        this.activity = activity;
        this.audioItem = au;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the track fields are filled.
        activity.removeDialog(3);
        AudioActivity.access$4500(activity);
        activity.trackTitle = audioItem.title;
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackUrl = audioItem.url;
        AudioActivity.access$4300(activity);
        // The ready flag is set before access$4700 and before the dialog is shown.
        activity.trackInfoReady = true;
        AudioActivity.access$4700(activity);
        activity.showDialog(2);
    }
}
