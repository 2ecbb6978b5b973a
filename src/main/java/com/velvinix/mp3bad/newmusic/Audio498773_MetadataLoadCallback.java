package com.velvinix.mp3bad.newmusic;

final class Audio498773_MetadataLoadCallback implements MetadataTask.LoadCallback
{
    final Audio498773 owner;
    final AudioItem item;

    Audio498773_MetadataLoadCallback(Audio498773 audio498773, AudioItem audioitem)
    {
        owner = audio498773;
        item = audioitem;
    }

    @Override
    public final void onLoaded(TrackResult trackresult)
    {
        Audio498773.loadTrackInfo(owner, item, trackresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastHtml; other errors are ignored.
        if (i == -3 || i == -1)
        {
            owner.lastHtml = s;
        }
    }
}
