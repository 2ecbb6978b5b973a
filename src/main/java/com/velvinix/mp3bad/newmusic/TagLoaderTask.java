/*
 * Base for background tag readers: a subclass only points the retriever at its kind of source.
 * doInBackground reads the first source into a TrackInfo, and onPostExecute hands that result, or
 * null, to the callback on the main thread.
 */
package com.velvinix.mp3bad.newmusic;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a track's tags with MediaMetadataRetriever and hands them to the callback. */
abstract class TagLoaderTask<Params> extends InfoLoaderTask<Params, TrackInfo> {
    private final TrackInfoCallback callback;

    TagLoaderTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

    @SafeVarargs
    @Override
    protected final TrackInfo doInBackground(Params... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty sources array throws ArrayIndexOutOfBoundsException, a RuntimeException, so
            // it also ends in null.
            setDataSource(retriever, sources[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The source could not be read: the screen shows the track with blank tags.
            return null;
        } finally {
            try {
                // Runs whether reading succeeded or not; the IOException release declares is only
                // logged, so the returned result stands.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
