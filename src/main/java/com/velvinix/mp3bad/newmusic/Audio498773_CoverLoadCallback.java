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
        // Reset runs before the fields are assigned so it cannot clear the new values.
        owner.removeDialog(3);
        Audio498773.resetTrackInfo(owner);
        owner.trackTitle = item.title;
        if (trackInfo != null)
        {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else
        {
            // Empty strings stop values from a previous track from showing.
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Always cleared; this callback never fills it.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        Audio498773.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        // Runs after showingTrackInfo is set; Audio498773_AssetErrorCallback updates the layout before setting it.
        Audio498773.updateTrackInfoLayout(owner);
        owner.showDialog(2);
    }
}
