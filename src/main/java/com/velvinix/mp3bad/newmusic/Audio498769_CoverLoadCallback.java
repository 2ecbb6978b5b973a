package com.velvinix.mp3bad.newmusic;

final class Audio498769_CoverLoadCallback implements TrackInfoCallback
{
    final /* synthetic */ Audio498769 this$0;
    final /* synthetic */ AudioItem val$selectedItem;

    Audio498769_CoverLoadCallback(final Audio498769 this$0, final AudioItem selectedItem) {
        this.this$0 = this$0;
        this.val$selectedItem = selectedItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the progress indicator dismissed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.dismissProgress();
        this.this$0.infoTitle = this.val$selectedItem.title;
        // A null trackInfo still opens the dialog, with artist, album and year blank.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$selectedItem.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        // Here resetTrackInfo runs after updateTrackInfoViews. In Audio498769_AssetErrorCallback it runs before,
        // so the two orders are not the same.
        this.this$0.resetTrackInfo();
        this.this$0.showDialog(2);
    }
}
