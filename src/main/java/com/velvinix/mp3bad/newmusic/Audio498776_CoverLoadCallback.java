/*
 * Receives the track info result for one AudioItem and fills the Audio498776 screen's track info
 * fields from it before opening dialog 2. It first closes dialog 3 and hides the refresh action.
 * It then copies the item's title and description and the info's artist, album and year, and
 * clears pendingTask and pendingAudioItem so the request counts as finished.
 */
package com.velvinix.mp3bad.newmusic;

final class Audio498776_CoverLoadCallback
    implements TrackInfoCallback
{

    Audio498776_CoverLoadCallback(Audio498776 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        // Missing info still opens the dialog, with artist, album and year set to empty strings so
        // no values from an earlier track remain.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, because this info comes from a track rather than
        // a stream.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Scroll goes back to the top so the new track's text doesn't open at the previous offset.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTask = null;
        activity.pendingAudioItem = null;
        // Dialog 2 opens only after every field is set, so it reads this track's values.
        activity.showDialog(2);
    }

    final Audio498776 activity;
    final AudioItem item;
}
