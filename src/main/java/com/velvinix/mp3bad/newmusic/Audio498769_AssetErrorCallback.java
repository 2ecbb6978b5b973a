package com.velvinix.mp3bad.newmusic;

final class Audio498769_AssetErrorCallback implements Runnable
{
    final /* synthetic */ Audio498769 this$0;
    final /* synthetic */ AudioItem val$selectedItem;

    Audio498769_AssetErrorCallback(final Audio498769 this$0, final AudioItem selectedItem) {
        this.this$0 = this$0;
        this.val$selectedItem = selectedItem;
    }

    /**
     * Shows the info dialog with only the item's title and description. All other fields are
     * blanked.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.dismissProgress();
        this.this$0.resetTrackInfo();
        this.this$0.infoTitle = this.val$selectedItem.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$selectedItem.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
