/*
 * Routes a MetadataTask load for one AudioItem back to its Audio498776 screen. A loaded result
 * goes to showTrackInfo with the captured item. For two error codes, the text passed as url is
 * kept in lastTrackHtml.
 */
package com.velvinix.mp3bad.newmusic;

final class Audio498776_MetadataLoadCallback
    implements MetadataTask.LoadCallback
{

    Audio498776_MetadataLoadCallback(Audio498776 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackResult result)
    {
        // Uses the item captured at construction, so the result is shown for the item it was
        // requested for.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Remember the text only for these result codes
        if (code == MetadataTask.HTTP_ERROR || code == MetadataTask.NOT_A_7_HTML)
        {
            // Other codes leave lastTrackHtml unchanged.
            activity.lastTrackHtml = url;
        }
    }

    final Audio498776 activity;
    final AudioItem item;
}
