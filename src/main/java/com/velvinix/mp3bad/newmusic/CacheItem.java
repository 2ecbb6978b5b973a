/*
 * Holds the mutable record kept for one cached track: file location, download flag, state and
 * progress. All fields are public and are read and written directly by the code that owns the
 * entry.
 */
package com.velvinix.mp3bad.newmusic;

/**
 * One entry of an AudioCacheMap: where the downloaded copy of a track is kept, whether it was
 * downloaded, its state and its playback progress.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String filePath = "";                    // absolute path of the downloaded copy, or ""
    public boolean flagged;                         // true once the copy is downloaded
    public CacheState state = CacheState.NONE;
    public int progress;                            // playback progress

    /**
     * Returns a new instance on every call, so callers can change its fields without touching
     * other entries.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
