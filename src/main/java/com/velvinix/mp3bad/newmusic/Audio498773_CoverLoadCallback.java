package com.velvinix.mp3bad.newmusic;

final class Audio498773_CoverLoadCallback implements TrackInfoCallback
{
    final Audio498773 owner;
    final AudioItem item;

    Audio498773_CoverLoadCallback(Audio498773 audio498773, AudioItem audioitem)
    {
        owner = audio498773;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Reset runs before the fields are assigned so it cannot clear the new values.
        owner.removeDialog(3);
        Audio498773.resetTrackInfo(owner);
        owner.trackTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackArtist = trackinfo.artist;
            owner.trackAlbum = trackinfo.album;
            owner.trackYear = trackinfo.year;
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
