/*
 * Fallback for Audio498776 when an item's track info is unavailable. It closes dialog 3, hides the
 * refresh action, drops pendingTask and pendingAudioItem, and fills the track fields from the item
 * alone. It then opens dialog 2 with trackInfoScrollY back at 0.
 */
package com.velvinix.mp3bad.newmusic;

final class Audio498776_AssetErrorCallback
    implements Runnable
{

    Audio498776_AssetErrorCallback(Audio498776 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Same dialog as the info callback, but only the title and description are filled; the
        // other fields are emptied so nothing from an earlier track shows.
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.pendingTask = null;
        activity.pendingAudioItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    /**
     * Both fields are set once by the constructor and never replaced.
     */
    final Audio498776 activity;
    final AudioItem item;
}
