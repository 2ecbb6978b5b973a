/*
 * Runs when an item's track info cannot be obtained. It closes dialog 3, drops the activity's
 * trackInfoTask and pendingTrackItem, and blanks artist, album, year and shoutcast. It then takes
 * title and description from the item, resets trackInfoScrollY to 0 and opens dialog 2.
 */
package com.velvinix.mp3bad.newmusic;

/**
 * Fallback that fills the same fields with only the title and description of the item.
 */
final class Audio498774_AssetErrorCallback implements Runnable {
    final AudioItem audioItem;
    private Audio498774 activity = null;

    Audio498774_AssetErrorCallback(final Audio498774 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        // Here the pending item is cleared before showingTrackInfo is set.
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = audioItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
