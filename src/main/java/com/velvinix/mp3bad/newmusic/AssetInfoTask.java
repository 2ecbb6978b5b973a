/*
 * Tag reader for a bundled asset: TagLoaderTask is given an AssetFileDescriptor, and setDataSource
 * points the metadata retriever at the asset's bytes and then closes the descriptor.
 */
package com.velvinix.mp3bad.newmusic;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset, given its file descriptor. */
public class AssetInfoTask extends TagLoaderTask<AssetFileDescriptor> {

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        // Offset and length are needed because an asset descriptor covers only a slice of the
        // app's package file, not a whole file.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        try {
            // The retriever keeps its own reference once the call returns.
            file.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
