/*
 * Fallback that shows the item's own title and description when no track info can be fetched. It
 * closes dialog 3, drops the owner's task and pending item through Audio498773's static helpers,
 * rewrites every track field, resets the dialog and opens dialog 2.
 */
package com.velvinix.mp3bad.newmusic;

final class Audio498773_AssetErrorCallback implements Runnable
{
    final Audio498773 owner;
    final AudioItem item;

    Audio498773_AssetErrorCallback(Audio498773 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows the title and description with no track metadata; the other fields are cleared to
        // empty strings.
        owner.removeDialog(3);
        Audio498773.clearTrackInfoTask(owner);
        Audio498773.clearPendingTrackInfoItem(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio498773.resetTrackInfoDialog(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
