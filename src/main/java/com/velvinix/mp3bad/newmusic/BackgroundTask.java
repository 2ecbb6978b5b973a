/*
 * Declares the callback through which background work reports the new cache state of the item at a
 * url.
 */
package com.velvinix.mp3bad.newmusic;

/**
 * Work that runs in the background and reports the state of its items.
 */
public interface BackgroundTask
{
    interface StatusCallback
    {
        void onStatusChanged(String url, CacheItem.CacheState status);
    }
}
