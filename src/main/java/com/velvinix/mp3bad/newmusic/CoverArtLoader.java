/*
 * Supplies the data source for the shared tag-reading task when the track is named by a url
 * string. TagLoaderTask does the reading and reports through the callback; this class only tells
 * the retriever where to read.
 */
package com.velvinix.mp3bad.newmusic;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track given by its url (a remote file or a local path). */
public class CoverArtLoader extends TagLoaderTask<String> {

    public CoverArtLoader(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // An empty header map makes the retriever treat the string as a url that may be fetched
        // over the network, and a local path also works.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
