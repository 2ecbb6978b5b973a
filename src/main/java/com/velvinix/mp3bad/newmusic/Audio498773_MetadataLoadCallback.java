/*
 * Sends the result of a metadata fetch for one item back to the owner. A loaded TrackResult goes
 * with the item to Audio498773.showTrackInfo, and onError changes nothing on the owner apart from
 * lastHtml.
 */
package com.velvinix.mp3bad.newmusic;

final class Audio498773_MetadataLoadCallback implements MetadataTask.LoadCallback
{
    final Audio498773 owner;
    final AudioItem item;

    Audio498773_MetadataLoadCallback(Audio498773 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackResult trackResult)
    {
        Audio498773.showTrackInfo(owner, item, trackResult);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the url in lastHtml; other errors are ignored.
        if (code == MetadataTask.HTTP_ERROR || code == MetadataTask.NOT_A_7_HTML)
        {
            owner.lastHtml = url;
        }
    }
}
