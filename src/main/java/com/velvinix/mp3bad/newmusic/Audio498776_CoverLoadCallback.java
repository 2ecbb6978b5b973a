package com.velvinix.mp3bad.newmusic;

final class Audio498776_CoverLoadCallback
    implements TrackInfoCallback
{

    Audio498776_CoverLoadCallback(Audio498776 audio498776, AudioItem audioitem)
    {
        activity = audio498776;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.hideRefreshAction();
        activity.trackInfoTitle = item.title;
        // Missing info still opens the dialog, with artist, album and year set to empty strings so
        // no values from an earlier track remain.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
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
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTask = null;
        activity.pendingAudioItem = null;
        activity.showDialog(2);
    }

    final Audio498776 activity;
    final AudioItem item;
}
