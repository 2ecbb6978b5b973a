package com.velvinix.mp3bad.newmusic;

final class Audio498769_MetadataLoadCallback implements MetadataTask.LoadCallback
{
    final /* synthetic */ Audio498769 this$0;
    final /* synthetic */ AudioItem val$selectedItem;

    Audio498769_MetadataLoadCallback(final Audio498769 this$0, final AudioItem selectedItem) {
        this.this$0 = this$0;
        this.val$selectedItem = selectedItem;
    }

    @Override
    public final void onLoaded(final TrackResult trackResult) {
        this.this$0.showTrackInfo(this.val$selectedItem, trackResult);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 record the message. Any other code is ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastError = s;
        }
    }
}
