package com.velvinix.mp3bad.newmusic;

final class Audio498776_MetadataLoadCallback
    implements MetadataTask.LoadCallback
{

    Audio498776_MetadataLoadCallback(Audio498776 audio498776, AudioItem audioitem)
    {
        activity = audio498776;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackResult trackresult)
    {
        // Uses the item captured at construction, so the result is shown for the item it was
        // requested for.
        activity.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Remember the text only for these result codes
        if (i == -3 || i == -1)
        {
            // Other codes leave lastTrackHtml unchanged.
            activity.lastTrackHtml = s;
        }
    }

    final Audio498776 activity;
    final AudioItem item;
}
