/*
 * Holds one CacheItem per track URL in a HashMap and converts it to and from a JSON object keyed
 * by URL, each value holding path, downloaded, state and progress. Reads return CacheItem.empty()
 * for an unknown URL and never add an entry; writes go through item(). Every access to items holds
 * this object's monitor, but setStatus calls statusCallback only after releasing it.
 */
package com.velvinix.mp3bad.newmusic;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache entries by track URL. Setters add an entry for an unknown URL; a status change is
 * reported to statusCallback. Its methods lock the map, because screens call them from worker
 * threads.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleteResult(String url, String path, boolean success);
    }

    /**
     * An ordinary instance shared by all users, so anything set on it is seen by every holder of
     * EMPTY.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    DeleteCallback deleteCallback;
    /**
     * setStatus copies it into a local before the null check, so a change to null between the
     * check and the call can't throw.
     */
    BackgroundTask.StatusCallback statusCallback;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    /**
     * Get-or-create. Callers must hold the lock: every caller here is synchronized, or is
     * fromJson, the only holder of its new map.
     */
    private CacheItem item(String url)
    {
        CacheItem item = items.get(url);
        if (item == null)
        {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized boolean contains(String url)
    {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url)
    {
        CacheItem item = items.get(url);
        // An unknown URL yields CacheItem.empty() rather than null, and the getters below read
        // fields from it with no null check.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String url)
    {
        return getItem(url).flagged;
    }

    public synchronized void setDownloaded(String url, boolean downloaded)
    {
        item(url).flagged = downloaded;
    }

    public synchronized String getPath(String url)
    {
        return getItem(url).filePath;
    }

    public synchronized void setPath(String url, String path)
    {
        item(url).filePath = path;
    }

    public synchronized CacheItem.CacheState getStatus(String url)
    {
        return getItem(url).state;
    }

    /**
     * Setting the status it already has returns early and reports nothing. The callback runs
     * outside the lock, so it can call back into this map or take other locks without deadlocking
     * against a thread waiting here.
     */
    public void setStatus(String url, CacheItem.CacheState status)
    {
        synchronized (this)
        {
            CacheItem item = item(url);
            if (item.state == status)
                return;
            item.state = status;
        }
        BackgroundTask.StatusCallback callback = statusCallback;
        if (callback != null)
            callback.onStatusChanged(url, status);
    }

    public synchronized void setProgress(String url, int progress)
    {
        item(url).progress = progress;
    }

    public String getDirectory()
    {
        // Read from CacheSettings on every call, so a changed directory applies to the next
        // createPath.
        return CacheSettings.getDirectory().getAbsolutePath();
    }

    /**
     * A path in the directory, named after the URL, that no file and no other entry uses yet.
     */
    public synchronized String createPath(String url)
    {
        // Example: if guessFileName gives song.mp3 and that file exists, 1_song.mp3 is tried, then
        // 2_song.mp3, until a name is free on disk and no entry's filePath uses it.
        String name = URLUtil.guessFileName(url, null, null);
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isPathUsed(file.getAbsolutePath()); i++)
            file = new File(getDirectory(), i + "_" + name);
        return file.getAbsolutePath();
    }

    private boolean isPathUsed(String path)
    {
        for (CacheItem item : items.values())
            if (path.equals(item.filePath))
                return true;
        return false;
    }

    /**
     * Copies the entries of other into this map; they replace entries for the same URL.
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> entries;
        // Copies other's entries under other's lock, then adds them under this lock. The two
        // monitors are never held together, so two maps merging into each other can't deadlock.
        // The CacheItem objects themselves are shared, not copied.
        synchronized (other)
        {
            entries = new HashMap<>(other.items);
        }
        synchronized (this)
        {
            items.putAll(entries);
        }
    }

    synchronized JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            CacheItem item = entry.getValue();
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("path", item.filePath);
            jsonItem.put("downloaded", item.flagged);
            // State is stored by enum name and fromJson turns it back with valueOf, so renaming a
            // CacheState constant makes saved entries with the old name unreadable.
            jsonItem.put("state", item.state.name());
            jsonItem.put("progress", item.progress);
            json.put(entry.getKey(), jsonItem);
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException
    {
        // The loaded map has no callbacks. Any missing key throws JSONException, and no map is
        // returned.
        AudioCacheMap map = new AudioCacheMap(null);
        Iterator<String> urls = json.keys();
        while (urls.hasNext())
        {
            String url = urls.next();
            JSONObject jsonItem = json.getJSONObject(url);
            CacheItem item = map.item(url);
            item.filePath = jsonItem.getString("path");
            item.flagged = jsonItem.getBoolean("downloaded");
            item.state = CacheItem.CacheState.valueOf(jsonItem.getString("state"));
            item.progress = jsonItem.getInt("progress");
        }
        return map;
    }
}
