/*
 * Takes the TrackInfo fetched for one item and applies it to the owner. Title and description come
 * from the item, and artist, album and year come from trackInfo when it is non-null. The rest is
 * emptied, the owner's task is dropped, the dialog is reset and dialog 2 is shown.
 */
package com.velvinix.mp3bad.newmusic;

final class Audio498773_CoverLoadCallback implements TrackInfoCallback
{
    final Audio498773 owner;
    final AudioItem item;

    Audio498773_CoverLoadCallback(Audio498773 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // clearTrackInfoTask runs before the fields are assigned.
        owner.removeDialog(3);
        Audio498773.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            // A non-null trackInfo is copied as it is, so null fields inside it are not replaced
            // with empty strings.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            // Empty strings stop values from a previous track from showing.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always cleared; this callback never fills it.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio498773.resetTrackInfoDialog(owner);
        owner.showingTrackInfo = true;
        // Runs after showingTrackInfo is set; Audio498773_AssetErrorCallback clears the pending item before setting it.
        Audio498773.clearPendingTrackInfoItem(owner);
        owner.showDialog(2);
    }
}
