/*
 * Runs an Android service that owns the in-memory audio cache map, downloads remote audio into it
 * and keeps the map in step with its saved copy. Requests arrive as onStartCommand actions or as
 * direct calls through the binder. The work is handed to the FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater services, whose results come back as local broadcasts to
 * four inner receivers. Those receivers update item states, the set of queued URLs and the active
 * download count, then re-broadcast AudioCache events for the rest of the app. Maps are shared by
 * filename through a static registry, and the status listener stamps lastChangeTime so that saves
 * can compare it with lastSaveTime.
 */
package com.velvinix.mp3bad.newmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the audio download cache: starts downloads, tracks their status and
 * loads and saves the cache maps through AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater.
 *
 * Four receivers:
 *  FileDownloaderReceiver    — FileDownloader progress / completion / error
 *  AudioCacheSaverReceiver   — AudioCacheSaver save complete / error
 *  AudioCacheLoaderReceiver  — AudioCacheLoader load complete / error
 *  AudioCacheUpdaterReceiver — AudioCacheUpdater save complete / error
 */
public class AudioCacheService extends Service implements BackgroundTask
{

    //region Fields for services, managers, and receivers
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so each progress update changes this
     * same builder and rebuilds the notification from it.
     */
    private NotificationCompat.Builder notificationBuilder;

    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered on the local broadcast manager in onCreate, and is
     * unregistered and nulled in onDestroy; the null checks let onCreate skip a receiver that
     * already exists.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    //endregion Fields for services, managers, and receivers

    //region Fields
    private BackgroundTask.StatusCallback externalListener;
    /**
     * Declared before cache because field initializers run in textual order, and the cache
     * initializer below reads this field; placed after it, the map would be handed a null
     * callback. A successful delete broadcasts DELETED, and a failed one broadcasts an ERROR
     * carrying the localized message with the path.
     */
    private AudioCacheMap.DeleteCallback mapDeleteCallback = new AudioCacheMap.DeleteCallback() // fired when AudioCacheMap deletes an item
    {
        @Override
        public final void onDeleteResult(String url, String path, boolean success)
        {
            if (success)
                broadcastDeleted(url, path);
            else
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Starts as a fresh map and is replaced by switchCache or by a merge-and-delete load. It is
     * set to null only in onDestroy, and the public accessors fall back to empty results when it
     * is null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapDeleteCallback); // in-memory map; null after onDestroy
    /**
     * Name of the map that cache belongs to, empty until a switch sets it. Downloads are tagged
     * with this name so their results can be matched to this map after a switch.
     */
    private String currentFileName = "";
    /**
     * Set when a SAVED result arrives for the pending save; isDirty compares it with
     * lastChangeTime. Example: a change at 1000 and a save at 900 make the map dirty, so
     * persistIfChanged starts a save.
     */
    private long lastSaveTime;
    private long lastChangeTime;                                // set when the map is loaded or an item's status changes
    private String pendingSaveName;                             // filename currently being saved, or ""
    private String loadingFileName;                             // filename currently being loaded, or ""
    /**
     * Cleared by startLoader when that name is loaded. Otherwise it is consumed by the saver
     * receiver once the pending save ends with SAVED, CANCELLED or ERROR, so the load starts only
     * after that save.
     */
    private String pendingLoadName = "";                        // filename to load once the current save has finished
    /**
     * Number of downloads started by downloadFile that have not yet reported an outcome; while it
     * is above zero the service stays in the foreground. Each outcome lowers it and clamps it at
     * zero, and reaching zero saves a changed map and leaves the foreground.
     */
    private int activeDownloadCount;
    /**
     * URLs with a download in flight. downloadFile returns true at once for any URL found here, so
     * a second request for the same URL starts nothing. The field is set back to null when its
     * last entry is removed.
     */
    private Set<String> queuedUrls;                             // null when empty

    //endregion Fields

    private static Map<String, AudioCacheMap> cacheMaps;  // null until first putCache call

    /**
     * Registers cache under filename in the static registry, which every instance of this service
     * shares; the concurrent map is created on first use. A null cache removes the entry instead,
     * and a null or empty filename is ignored. startSaver registers a map here before it starts a
     * save whose intent carries only the filename.
     */
    public static void putCache(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (AudioCacheService.cacheMaps == null)
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();

            if (AudioCacheService.cacheMaps != null)
            {
                if (cache != null)
                    AudioCacheService.cacheMaps.put(filename, cache);
                else
                    AudioCacheService.cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns the map registered under filename, or null when the name is null or empty, when
     * nothing has been registered yet, or when the name has no entry.
     */
    public static AudioCacheMap getCache(String filename)
    {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0)
        {
            if (AudioCacheService.cacheMaps != null)
                cache = AudioCacheService.cacheMaps.get(filename);
        }
        return cache;
    }

    /**
     * Records in the service's private preferences that filename has no saved file, under the key
     * notfound_ followed by the name. apply writes asynchronously; mergeAndDelete reads the flag
     * and skips that name from then on.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Asks AudioCacheLoader to load filename with the merge-and-delete flag, so the loader
     * receiver folds that map into the current one and removes its file. filename must be
     * non-null. Names flagged by markNotFound and the current map's own name start no loader.
     */
    public final void mergeAndDelete(String filename)
    {
        if (filename.length() > 0)
        {
            boolean notFound = false;

            if (filename.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null)
                    notFound = prefs.getBoolean("notfound_" + filename, false);
            }

            if (!notFound && !filename.equals(currentFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.velvinix.mp3bad.newmusic.extra.FILENAME", filename);
                intent.putExtra("com.velvinix.mp3bad.newmusic.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Makes filename the current map. With no map registered under that name, a fresh one is
     * created, optionally seeded by merging the old in-memory map, registered, and filled by a
     * loader. With a registered map, its callbacks are pointed at this service, and the old map is
     * merged into it when mergePending is set and the two differ. Example: selecting a name for
     * the first time while items are held in memory keeps those items, because selectCache passes
     * mergePending true.
     */
    private void switchCache(String filename, boolean mergePending)
    {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null)
        {
            // The old map is held here so that its items can still be merged after cache is
            // replaced.
            AudioCacheMap pending = cache;
            cache = new AudioCacheMap(mapDeleteCallback);
            if (mergePending && pending != null)
                cache.merge(pending);
            // The new map must report status changes to this listener; otherwise lastChangeTime
            // would not advance and saves requested with ONLY_IF_CHANGED would be skipped.
            cache.statusCallback = statusListener;
            putCache(filename, cache);
            // When the loader reports LOADED for this name while it is still current, the loader
            // receiver calls switchCache again with mergePending true.
            startLoader(filename);
        }
        else
        {
            newCache.deleteCallback = mapDeleteCallback;
            newCache.statusCallback = statusListener;
            // The reference check keeps a map from being merged into itself.
            if (mergePending && cache != null && newCache != cache)
                newCache.merge(cache);
            cache = newCache;
        }
        currentFileName = filename;

    }

    /**
     * Switches to the map named filename; an empty name, or the name already current, does
     * nothing. When no name has been current yet, the in-memory items are carried into the new
     * map. Otherwise the current map is registered under its own name and saved before the switch,
     * and its items stay out of the new map. If cache is null the save is skipped and the switch
     * runs without a merge.
     */
    public final void selectCache(String filename)
    {
        if (filename.length() > 0)
        {
            if (cache != null)
            {
                if (filename.equals(currentFileName))
                    return;
                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    switchCache(filename, true);
                    return;
                }
                // Registering first keeps the outgoing map reachable by its name after cache has
                // been replaced.
                putCache(currentFileName, cache);
                startSave(currentFileName);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Sets up the notification channel, makes sure a map exists with the status listener attached,
     * and registers the four receivers for the services' outcome broadcasts.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast into and out of this service goes through this in-process manager, so
        // the events stay inside the app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; this one has low importance, no badge,
        // lights or vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The map is replaced when it is missing or is the shared EMPTY instance, so the listener
        // below is never attached to that shared object.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(mapDeleteCallback);
        cache.statusCallback = statusListener;

        if (downloaderReceiver == null)
        {
            // An IntentFilter matches only an intent whose categories it lists in full, so the
            // default category is added to match the intents this code uses.
            IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.velvinix.mp3bad.newmusic.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.velvinix.mp3bad.newmusic.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.velvinix.mp3bad.newmusic.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.velvinix.mp3bad.newmusic.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.velvinix.mp3bad.newmusic.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.velvinix.mp3bad.newmusic.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clearing the pending save name at registration means no save is treated as in
                // flight when the service starts; loadingFileName is cleared the same way below.
                pendingSaveName = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.velvinix.mp3bad.newmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.velvinix.mp3bad.newmusic.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.velvinix.mp3bad.newmusic.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.velvinix.mp3bad.newmusic.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.velvinix.mp3bad.newmusic.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches on the intent's action, so the intent must be non-null and carry an action.
     * SAVE_CACHE and LOAD_CACHE fall back to the current map's name when no filename is given, and
     * SAVE_CACHE with ONLY_IF_CHANGED saves only a dirty map. DOWNLOAD and DELETE forward the URL
     * to downloadFile and deleteCached. START_NOT_STICKY keeps the system from restarting the
     * service with a null intent after it kills the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.velvinix.mp3bad.newmusic.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.velvinix.mp3bad.newmusic.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra("com.velvinix.mp3bad.newmusic.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isDirty())
                startSave(filename);
        }
        else if (action.equals("com.velvinix.mp3bad.newmusic.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                filename = currentFileName;
            startLoader(filename);
        }
        else if (action.equals("com.velvinix.mp3bad.newmusic.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("com.velvinix.mp3bad.newmusic.AudioCache.action.DOWNLOAD"))
        {
            String fromUrl = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velvinix.mp3bad.newmusic.extra.OVERWRITE", false);
            // The autoplay PendingIntent is passed on to the downloader, and the downloader
            // receiver fires it once the file has arrived.
            boolean autoplay = intent.getBooleanExtra("com.velvinix.mp3bad.newmusic.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvinix.mp3bad.newmusic.extra.AUTOPLAY_INTENT");
            downloadFile(fromUrl, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.velvinix.mp3bad.newmusic.AudioCache.action.DELETE"))
        {
            String fromUrl = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI");
            deleteCached(fromUrl);
        }
        return START_NOT_STICKY;
    }

    /**
     * True when a status change or a load came after the last confirmed save. Both times start at
     * zero, so a fresh service counts as clean until something changes.
     */
    private boolean isDirty()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current map under its own name only when it is dirty. It is called when the active
     * downloads drain to zero and from onDestroy.
     */
    private void persistIfChanged()
    {
        if (isDirty())
        {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Saves the in-memory map under the given name.
     */
    private void startSave(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * Registers the map under filename and starts AudioCacheSaver as a foreground service. A
     * repeat request for the name whose save is still pending is dropped; pendingSaveName is
     * cleared only by the saver receiver's SAVED, CANCELLED or ERROR handling, or by onCreate and
     * onDestroy. ContextCompat uses startForegroundService from API 26 on and plain startService
     * before that.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cache != null && !filename.equals(pendingSaveName))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCache(filename, cache);
                intent.putExtra("com.velvinix.mp3bad.newmusic.extra.FILENAME", filename);
                pendingSaveName = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for filename unless that name is already loading; the loader
     * receiver clears loadingFileName when the load ends. A matching pendingLoadName is cleared
     * here because the load it was waiting for is now running.
     */
    final void startLoader(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(loadingFileName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.velvinix.mp3bad.newmusic.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                if (filename.equals(pendingLoadName))
                    pendingLoadName = "";
            }
        }
    }

    /**
     * The set is created lazily and set back to null by the receivers once it is empty, so reads
     * go through isQueued, which treats null as empty.
     */
    private void addQueued(String fromUrl)
    {
        if (queuedUrls == null)
            queuedUrls = new ArraySet<String>();
        queuedUrls.add(fromUrl);
    }

    final boolean isQueued(String fromUrl)
    {
        boolean queued = false;
        if (queuedUrls != null && fromUrl != null)
            queued = queuedUrls.contains(fromUrl);
        return queued;
    }

    /**
     * Queues a plain download, with no overwrite and no autoplay.
     */
    public final boolean queueDownload(String url)
    {
        return downloadFile(url, false, false, null);
    }

    /**
     * Returns the silent, ongoing download notification on the audio_cache channel;
     * setOnlyAlertOnce stops each progress rebuild from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Starts a download of fromUrl into the current map and returns whether the URL is now
     * handled. It returns true when the URL is already queued, when a saved copy exists and
     * overwrite is false, or when a download was started. It returns false when cache is null,
     * when the URL is empty, or when CacheSettings reports the cache unavailable. A URL flagged as
     * downloaded whose file has gone missing is downloaded again.
     */
    public final boolean downloadFile(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean success = false;
        if (isQueued(fromUrl))
        {
            success = true;
        }
        else
        {
            if (cache != null)
            {
                if (fromUrl != null && fromUrl.length() > 0)
                {
                    boolean canDownload = true;
                    // overwrite only bypasses this check; the downloader below is always told not
                    // to overwrite.
                    if (!overwrite && cache.isDownloaded(fromUrl))
                    {
                        String toPath = cache.getPath(fromUrl);
                        if (new File(toPath).exists())
                        {
                            canDownload = false;
                            success = true;
                            // Marks the item READY and tells listeners where the existing file is,
                            // instead of downloading it again.
                            cache.setStatus(fromUrl, CacheItem.CacheState.READY);

                            Intent intent = new Intent();
                            intent.setAction("com.velvinix.mp3bad.newmusic.AudioCache.broadcast.ALREADY_IN_CACHE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI", fromUrl);
                            intent.putExtra("com.velvinix.mp3bad.newmusic.extra.TO_PATH", toPath);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }

                    if (canDownload)
                    {
                        if (CacheSettings.isAvailable())
                        {
                            // QUEUED is set first, so the status listener stamps lastChangeTime
                            // and broadcasts the new state before the downloader starts.
                            cache.setStatus(fromUrl, CacheItem.CacheState.QUEUED);

                            // Creates the cache directory if it is missing; mkdirs returns false
                            // when the directory already exists, and that result is not checked.
                            File dir = new File(cache.getDirectory());
                            dir.mkdirs();
                            String toPath = cache.createPath(fromUrl);
                            cache.setPath(fromUrl, toPath);
                            Intent downloaderIntent = new Intent(this, FileDownloader.class);
                            downloaderIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI", fromUrl);
                            downloaderIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.TO_PATH", cache.getPath(fromUrl));
                            downloaderIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.ACCEPT_HEADER", "audio/*");
                            downloaderIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.AUTOPLAY", autoplay);
                            // Tags the job with the map that is current now, so the receivers can
                            // tell whether a result still belongs to the current map after
                            // selectCache switches away.
                            downloaderIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.AUDIO_CACHE_FILENAME", currentFileName);
                            downloaderIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.TIMESTAMP", System.currentTimeMillis());
                            if (autoplayIntent != null)
                                downloaderIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.AUTOPLAY_INTENT", autoplayIntent);
                            downloaderIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.OVERWRITE", false);
                            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                            unacceptableMimeTypes.add("text/html");
                            downloaderIntent.putStringArrayListExtra("com.velvinix.mp3bad.newmusic.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                            // start a foreground service for downloads
                            Notification notification = getNotificationBuilder().setContentText("").build();
                            // The count rises and the service enters the foreground for every
                            // download started. Each DOWNLOADED, CANCELLED or ERROR for a tracked
                            // URL lowers it again.
                            activeDownloadCount++;
                            // Reusing one notification id means each new download refreshes the
                            // same foreground notification instead of adding another. Example:
                            // three downloads started give a count of three and one notification,
                            // and the service leaves the foreground only after the third outcome.
                            startForeground(R.id.audio_download_notification, notification);
                            startService(downloaderIntent);
                            // Recorded after the start, so a later call for the same URL returns
                            // true without starting a second job.
                            addQueued(fromUrl);
                            success = true;
                        }
                    }
                }
            }
        }
        return success;
    }

    /**
     * Asks FileDownloader to cancel fromUrl, but only when its item is QUEUED or DOWNLOADING. The
     * result arrives later as a CANCELLED broadcast, and that broadcast updates the status and the
     * count.
     */
    public final void cancelDownload(String fromUrl)
    {
        if (cache != null)
        {
            if (fromUrl != null && fromUrl.length() > 0)
            {
                CacheItem.CacheState state = cache.getStatus(fromUrl);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
                {
                    Intent intent = new Intent("com.velvinix.mp3bad.newmusic.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI", fromUrl);
                    intent.putExtra("com.velvinix.mp3bad.newmusic.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.velvinix.mp3bad.newmusic.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Removes the saved file for fromUrl and clears its downloaded flag. It returns true whenever
     * the item is flagged as downloaded, before the delete has finished; the outcome is reported
     * later as a DELETED or ERROR broadcast. A missing file only has its flag cleared and its
     * status reset, with no broadcast, and an empty path leaves the item unchanged.
     */
    public final boolean deleteCached(String fromUrl)
    {
        boolean success = false;
        if (cache != null)
        {
            if (fromUrl != null && fromUrl.length() > 0)
            {
                if (CacheSettings.isAvailable())
                {
                    if (cache.isDownloaded(fromUrl))
                    {
                        final String toPath = cache.getPath(fromUrl);
                        if (toPath != null && toPath.length() > 0)
                        {
                            if (new File(toPath).exists())
                            {
                                // FileDeleter reports the result through this listener; the map is
                                // changed only in the callback, after a successful delete.
                                new FileDeleter(new FileDeleter.DeleteListener()
                                {
                                    @Override
                                    public final void onResult(boolean success)
                                    {
                                        if (success)
                                        {
                                            cache.setDownloaded(fromUrl, false);
                                            cache.setStatus(fromUrl, CacheItem.CacheState.READY);
                                            broadcastDeleted(fromUrl, toPath);
                                        }
                                        else
                                            broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }).execute(toPath);
                            }
                            else
                            {
                                cache.setDownloaded(fromUrl, false);
                                cache.setStatus(fromUrl, CacheItem.CacheState.READY);
                            }
                        }
                        success = true;
                    }
                }
            }
        }
        return success;
    }

    /**
     * These accessors delegate to the current map, and when the map is null after onDestroy they
     * return an empty item, false or an empty path.
     */
    public final CacheItem getItem(String url)
    {
        if (cache != null)
            return cache.getItem(url);
        else
            return CacheItem.empty();
    }

    public final boolean isStored(String url)
    {
        if (cache != null)
            return cache.contains(url);
        else
            return false;
    }

    public final boolean hasCached(String fromUrl)
    {
        if (cache != null)
            return cache.isDownloaded(fromUrl);
        else
            return false;
    }

    /**
     * Sets the downloaded flag on the item without touching its file.
     */
    public final void setFlagged(String url, boolean flagged)
    {
        if (cache != null)
            cache.setDownloaded(url, flagged);
    }

    public final void setProgress(String url, int progress)
    {
        if (cache != null)
            cache.setProgress(url, progress);
    }

    public final void setStatus(String url, CacheItem.CacheState status)
    {
        if (cache != null)
            cache.setStatus(url, status);
    }

    /**
     * Unregisters the receivers first, so no broadcast arrives while the map is torn down, then
     * saves a dirty map while cache is still set. The callbacks are detached because the map can
     * stay reachable in the static registry after this service is gone, and would otherwise still
     * call into it.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        persistIfChanged();
        if (cache != null)
        {
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    public final String getPath(String url)
    {
        if (cache != null)
            return cache.getPath(url);
        else
            return "";
    }

    /**
     * Tells app listeners that fromUrl is stored at toPath; it is sent for the current map and for
     * maps updated through AudioCacheUpdater.
     */
    final void broadcastDownloaded(String fromUrl, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.velvinix.mp3bad.newmusic.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI", fromUrl);
        intent.putExtra("com.velvinix.mp3bad.newmusic.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when an ordinary load or a merge-and-delete finishes for filename.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.velvinix.mp3bad.newmusic.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvinix.mp3bad.newmusic.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.velvinix.mp3bad.newmusic.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvinix.mp3bad.newmusic.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUrl, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.velvinix.mp3bad.newmusic.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI", fromUrl);
        intent.putExtra("com.velvinix.mp3bad.newmusic.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with no URL and no message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.velvinix.mp3bad.newmusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvinix.mp3bad.newmusic.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An error tied to url with a readable message, as used by the delete paths.
     */
    final void broadcastErrorMessage(String url, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.velvinix.mp3bad.newmusic.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velvinix.mp3bad.newmusic.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.velvinix.mp3bad.newmusic.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Each bind returns a new LocalBinder wrapping this service, so clients can call its public
     * methods directly.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Handles the outcome of the save started by startSaver, ignoring outcomes for any other
     * filename, because pendingSaveName names the one save this service is waiting for. Each
     * matching outcome clears pendingSaveName and starts a waiting load. Only SAVED moves
     * lastSaveTime, so a cancelled or failed save leaves the map dirty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velvinix.mp3bad.newmusic.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.FILENAME");
                // Only act if we're the one that initiated this save.
                if (filename != null && filename.equals(pendingSaveName))
                {
                    // Example: changes at 1000 and a save confirmed at 1200; isDirty stays false
                    // until the next change stamps a later time.
                    lastSaveTime = System.currentTimeMillis();

                    Intent saveIntent = new Intent();
                    saveIntent.setAction("com.velvinix.mp3bad.newmusic.AudioCache.broadcast.SAVED");
                    saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    saveIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saveIntent);
                    // Cleared before the waiting load starts, so a new save of the same name can
                    // begin.
                    pendingSaveName = "";
                    // Start the pending load, if any.
                    if (pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.velvinix.mp3bad.newmusic.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName))
                {
                    broadcastCancelled(filename);
                    pendingSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            else if ("com.velvinix.mp3bad.newmusic.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveName))
                {
                    broadcastError();
                    pendingSaveName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0)
                    {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader events into map updates, re-broadcasts and foreground bookkeeping. An
     * event is handled when it is tagged with the current map's name or when its URL is already in
     * the current map. The receiver is unregistered in onDestroy before cache is nulled, so cache
     * is set whenever this runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.AUDIO_CACHE_FILENAME");
            // False for downloads started under a map that has since been switched away from.
            boolean isCurrent = audioCacheFilename != null && audioCacheFilename.equals(currentFileName);
            if ("com.velvinix.mp3bad.newmusic.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0)
                {
                    if (isCurrent || cache.contains(fromUrl))
                    {
                        String toPath = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.TO_PATH");
                        cache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADING);
                        // Marks the URL as in flight even when this instance did not queue it, so
                        // downloadFile will not start it again.
                        addQueued(fromUrl);

                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.velvinix.mp3bad.newmusic.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI", fromUrl);
                        downloadingIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.velvinix.mp3bad.newmusic.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0)
                {
                    if (isCurrent || cache.contains(fromUrl))
                    {
                        String toPath = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.TO_PATH");

                        // update the cache item manager
                        cache.setDownloaded(fromUrl, true);
                        cache.setStatus(fromUrl, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay intent is fired once the file exists; a cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.velvinix.mp3bad.newmusic.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvinix.mp3bad.newmusic.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                }
                            }
                        }

                        // Checked before the URL is removed from queuedUrls below; removing it
                        // first would make isQueued false and leave the count raised, keeping the
                        // service in the foreground.
                        boolean wasTracked = isCurrent || isQueued(fromUrl);
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(fromUrl);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        broadcastDownloaded(fromUrl, toPath);

                        // Example: two downloads in flight give a count of two. The first
                        // DOWNLOADED drops it to one and the service stays in the foreground; the
                        // second drops it to zero, which saves a dirty map and removes the
                        // notification. The clamp keeps extra outcomes from driving the count
                        // below zero.
                        if (wasTracked)
                        {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the block above has already updated the current map, for
                    // example when a URL is present here but tagged with another map's name. The
                    // original extras are copied and KEY and PATH added, and AudioCacheUpdater
                    // records the download in that map; its answer reaches
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrent)
                    {
                        // the download belongs to another cache map; let AudioCacheUpdater record it there
                        String path = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && fromUrl != null && !fromUrl.isEmpty() && path != null && !path.isEmpty())
                        {
                            Intent updaterIntent = new Intent("com.velvinix.mp3bad.newmusic.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updaterIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.KEY", fromUrl);
                            updaterIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            }

            // Shows progress in the foreground notification without touching the map.
            if ("com.velvinix.mp3bad.newmusic.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0)
                {
                    if (isCurrent || cache.contains(fromUrl))
                    {
                        // update the progress bar
                        long progress = intent.getLongExtra("com.velvinix.mp3bad.newmusic.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.velvinix.mp3bad.newmusic.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.TO_PATH");

                        // Example: a TO_PATH of /files/audio/track.mp3 gives track.mp3. With no
                        // forward slash the last backslash is used, and with neither the whole
                        // path is shown.
                        String filename = "";
                        if (path != null)
                        {
                            int lastSlash = path.lastIndexOf('/');
                            if (lastSlash < 0)
                                lastSlash = path.lastIndexOf('\\');
                            if (lastSlash >= 0)
                                filename = path.substring(lastSlash + 1);
                            else
                                filename = path;
                        }

                        Notification progressNotification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            }

            // A cancel sets the CANCELLED state, and for a tracked download it releases that
            // download's slot in the count, as a completion does.
            if ("com.velvinix.mp3bad.newmusic.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0)
                {
                    if (isCurrent || cache.contains(fromUrl))
                    {
                        cache.setStatus(fromUrl, CacheItem.CacheState.CANCELLED);
                        boolean wasTracked = isCurrent || isQueued(fromUrl);
                        if (wasTracked)
                        {
                            if (queuedUrls != null)
                            {
                                queuedUrls.remove(fromUrl);
                                if (queuedUrls.isEmpty())
                                    queuedUrls = null;
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // A failure sets the ERROR state and broadcasts an error, using the downloader's
            // message when one is given; that message is put in the FILE extra.
            if ("com.velvinix.mp3bad.newmusic.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUrl = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI");
                if (fromUrl != null && fromUrl.length() > 0)
                {
                    if (isCurrent || cache.contains(fromUrl))
                    {
                        cache.setStatus(fromUrl, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.velvinix.mp3bad.newmusic.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();
                        // The same release as for a cancel: untrack the URL, lower the count, and
                        // at zero save and leave the foreground.
                        boolean wasTracked = isCurrent || isQueued(fromUrl);
                        if (wasTracked)
                        {
                            if (queuedUrls != null)
                            {
                                queuedUrls.remove(fromUrl);
                                if (queuedUrls.isEmpty())
                                    queuedUrls = null;
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0)
                            {
                                activeDownloadCount = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader outcomes for both ordinary loads and merge-and-delete loads, told
     * apart by the MERGE_AND_DELETE extra on the result.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velvinix.mp3bad.newmusic.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.FILENAME");
                if (filename != null && filename.length() > 0)
                {
                    // Merge-and-delete: when the loaded name is not current and a map is
                    // registered under it, the current map's items are merged into that loaded
                    // map, which becomes cache and is registered under the current name. The
                    // loaded name's file in app-private storage is then deleted, flagged as not
                    // found so that mergeAndDelete skips it later, and dropped from the registry.
                    if (intent.getBooleanExtra("com.velvinix.mp3bad.newmusic.extra.MERGE_AND_DELETE", false))
                    {
                        // merge the loaded map into the current one, then delete its file
                        boolean done = false;
                        if (!filename.equals(currentFileName))
                        {
                            AudioCacheMap otherCache = getCache(filename);
                            if (otherCache != null)
                            {
                                if (otherCache != null)
                                {
                                    otherCache.deleteCallback = mapDeleteCallback;
                                    otherCache.statusCallback = statusListener;
                                    if (otherCache != cache && cache != null)
                                        otherCache.merge(cache);
                                    cache = otherCache;
                                    putCache(currentFileName, cache);
                                }
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    new FileDeleter(new FileDeleter.DeleteListener()
                                    {
                                        @Override
                                        public final void onResult(boolean success)
                                        {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && AudioCacheService.cacheMaps != null)
                                    AudioCacheService.cacheMaps.remove(filename);
                                done = true;
                            }
                        }
                        if (done)
                        {
                            // Stamping the change time makes the merged map dirty, so the next
                            // persistIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFileName))
                    {
                        // An ordinary load is adopted only while its name is still current, and a
                        // load for a map already switched away from is ignored. switchCache merges
                        // the in-memory items into the loaded map when the two differ.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadName))
                            pendingLoadName = "";
                        // A finished load counts as a change, so the next save check treats the
                        // map as dirty.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.velvinix.mp3bad.newmusic.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.velvinix.mp3bad.newmusic.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.FILENAME");
                // For a merge-and-delete, the missing file is remembered so it is not requested
                // again; an ordinary load of the loading name reports an error instead.
                if (intent.getBooleanExtra("com.velvinix.mp3bad.newmusic.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.velvinix.mp3bad.newmusic.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.FILENAME");
                // Failures of merge-and-delete loads are not reported.
                if (!intent.getBooleanExtra("com.velvinix.mp3bad.newmusic.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in a map other than the current
     * one. SAVED fires a waiting autoplay intent and broadcasts DOWNLOADED. On each outcome, a key
     * still tracked in queuedUrls is untracked and its slot in the active count released, with the
     * same zero handling as the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.velvinix.mp3bad.newmusic.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.PATH");
                    if (intent.getBooleanExtra("com.velvinix.mp3bad.newmusic.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.velvinix.mp3bad.newmusic.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                            }
                        }
                    }
                    // The DOWNLOADED broadcast goes out whether or not the key was tracked; only
                    // the count update depends on it.
                    if (isQueued(key))
                    {
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                        broadcastDownloaded(key, path);
                }
            }
            else if ("com.velvinix.mp3bad.newmusic.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isQueued(key))
                    {
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.velvinix.mp3bad.newmusic.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isQueued(key))
                    {
                        if (queuedUrls != null)
                        {
                            queuedUrls.remove(key);
                            if (queuedUrls.isEmpty())
                                queuedUrls = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Attached to every map adopted as cache. Each status change stamps lastChangeTime, which
     * makes isDirty true, and broadcasts STATUS_CHANGE with the state's enum name and the URL. It
     * then forwards the change to externalListener when one is set.
     */
    private final StatusCallback statusListener = new StatusCallback()
    {
        @Override
        public void onStatusChanged(final String url, final CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.velvinix.mp3bad.newmusic.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.velvinix.mp3bad.newmusic.extra.STATUS", status.name());
            intent.putExtra("com.velvinix.mp3bad.newmusic.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);

            // if anyone else is listening notify them as well
            if (externalListener != null)
                externalListener.onStatusChanged(url, status);
        }
    };

}
