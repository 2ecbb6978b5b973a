/*
 * Holds five tag strings copied from a MediaMetadataRetriever when it is built; year and genre
 * stay as the raw strings the retriever returns.
 */
package com.velvinix.mp3bad.newmusic;

import android.media.MediaMetadataRetriever;

/** A track's tags; a tag it lacks is null. */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    /**
     * The retriever must already have its data source and not yet be released; TagLoaderTask
     * builds one between those two steps.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}
