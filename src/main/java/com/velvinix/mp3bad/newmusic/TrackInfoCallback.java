/*
 * Receives the result TagLoaderTask delivers from onPostExecute.
 */
package com.velvinix.mp3bad.newmusic;

/** Called on the main thread with a track's tags, or null when they could not be read. */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
