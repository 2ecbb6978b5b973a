/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and uses a static current playlist as the input and output of those steps. Loading reads a file
 * through Playlist.PlaylistLoader, checks its age, stores the result as the current playlist and
 * broadcasts it. Expanding builds a new playlist from four string-array resources plus the current
 * playlist's settings, replaces the current playlist and can then save it. Each step records a
 * PlaylistStatus in a volatile field and in SharedPreferences, which the static readStatus helpers
 * read back. CANCEL is caught on the main thread in onStartCommand and sets flags that the worker
 * checks after its work.
 */
package com.velvinix.mp3bad.newmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Handles playlist operations on a background thread:
// * Loading playlist files.
// * Saving playlist files.
// * Expanding playlists from string array resources.
public class Audio498778_PlaylistManager extends IntentService {
    /**
     * Action names and the preferences file name both derive from this prefix; it ends in a dot,
     * which setStatus and readStatus drop by cutting off the last character.
     */
    public static String getActionPrefix()
    {
        return "com.velvinix.mp3bad.newmusic.Audio498778.PlaylistManager.";
    }

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus also mirrors it into SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a CANCEL arrives every later request handled by this service
     * instance counts as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so the main thread can mark it CANCELLED while
     * the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;

    /**
     * Holds the expander of the latest expansion, so a CANCEL arriving mid-build can call cancel()
     * on it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives a single service instance; the load and expand handlers replace it
     * before they broadcast.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public Audio498778_PlaylistManager() {
        super(Audio498778_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts depend on this, so no handler may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone when the service is destroyed; only an unfinished load is
        // marked CANCELLED.
        if (status != PlaylistStatus.SAVING)
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
                playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Special case to cancel: since the service thread may be busy with another intent,
        // the cancel must be done here.
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so cancelling takes effect
            // even while onHandleIntent is busy.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistLoader.FileState.CANCELLED;

                if (playlistExpander != null)
                    playlistExpander.cancel();

                // The CANCEL intent is still passed to super below and queued, where
                // onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action))
                handleActionLoad(intent);
            else
            if ((getActionPrefix() + "action.EXPAND").equals(action))
                handleActionExpand(intent);
            else
            if ((getActionPrefix() + "action.SAVE").equals(action))
                handleActionSave(intent);
            else
            if ((getActionPrefix() + "action.CANCEL").equals(action))
                ; // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Sets LOADING, loads the file, then broadcasts PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR,
     * depending on the result and on any cancel.
     */
    private void handleActionLoad(Intent intent) {
        setStatus(PlaylistStatus.LOADING);

        // Source file location must be provided.
        String filename =
                intent.getStringExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME");

        // The default of 86400000 ms is 24 hours; createLoadIntent passes 0 instead, which turns
        // off the age check.
        long maxAgeMillisecs =
                intent.getLongExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

        if (filename != null && !"".equals(filename)) {
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Checked after loading, because a cancel can arrive on the main thread while the load
            // is still running.
            if (!cancelled &&
                    (playlistFile == null || !playlistFile.isCancelled()) &&
                    (playlistExpander == null || !playlistExpander.isCancelled()))
            {
                if (playlist != null) {
                    if (playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastIntent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Notify that no playlist was loaded, e.g. because the file was stale or missing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing was loaded.
                    broadcastIntent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.STATUS",
                            status.name());
                    broadcastIntent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        }
        else {
            // Reached when the filename extra is missing or empty.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        }
    }

    private void handleActionExpand(Intent intent) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist expandedPlaylist = null;
        // A local copy of the static field, so a concurrent setCurrentPlaylist cannot swap the
        // playlist during expansion.
        Playlist currentPlaylist = Audio498778_PlaylistManager.currentPlaylist;

        if (currentPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }

        String playlistId = currentPlaylist.id;

        // Get resource IDs.
        int trackFilesResId =
                intent.getIntExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILES_RES_ID", 0);
        // All four resource IDs default to 0, which names no resource, so callers must supply
        // every one of them.
        int trackTitlesResId =
                intent.getIntExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.TITLES_RES_ID", 0);
        int trackDescriptionsResId =
                intent.getIntExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId =
                intent.getIntExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename =
                intent.getStringExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME");
        // A save needs both the flag and a non-empty filename; a null filename still passes this
        // test, but savePlaylist then reports ERROR_SAVING.
        boolean saveAfterExpanding =
                !"".equals(filename) &&
                intent.getBooleanExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        false);
        // A cancel that came earlier stops the work before any resources are read.
        if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, currentPlaylist.id);
            return;
        }
        else {
            if (currentPlaylist != null) {
                // Need the resources to expand the playlist.
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field rather than a local, so onStartCommand and onDestroy can
                    // cancel it while addTracks or build runs.
                    playlistExpander = new Playlist.PlaylistExpander(
                        currentPlaylist.id,
                        currentPlaylist.title);

                    if (playlistExpander != null) {
                        String[] trackFilenameRefs = resources.getStringArray(trackFilesResId);
                        String[] trackTitles = resources.getStringArray(trackTitlesResId);
                        String[] trackDescriptions = resources.getStringArray(trackDescriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Expanded playlist properties are copied from the current one.
                        playlistExpander.path = currentPlaylist.assetFolder;
                        playlistExpander.shuffleMode = currentPlaylist.shuffleMode;
                        playlistExpander.repeatMode = currentPlaylist.repeatMode;
                        playlistExpander.ownerClassName = currentPlaylist.ownerClassName;

                        expandedPlaylist =
                            playlistExpander
                                .addTracks(trackFilenameRefs, trackTitles, trackDescriptions,
                                        trackTypes)
                                .build();
                    }
                }
            }
        }

        // A cancel wins even if build returned a playlist, so a cancelled expansion is never
        // published.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
        }
        else {
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before the static field is replaced
                // and the broadcast goes out.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio498778_PlaylistManager.currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                if (saveAfterExpanding) {
                    // Saving follows the EXPANDED broadcast, so receivers see the status move from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
    }

    private void handleActionSave(Intent intent) {
        setStatus(PlaylistStatus.SAVING);

        String filename =
                intent.getStringExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME");

        // Saves the static current playlist; if it is null, savePlaylist reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;

        savePlaylist(playlist, filename);
    }

    /**
     * Returns the loaded playlist only when the file loaded, was not cancelled and is fresh
     * enough; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        playlistFile = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // The time is taken before load, so the load's own duration is not counted toward
                // the file's age.
                long currentTimeMillisecs = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // Allow file loading to be cancelled.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long playlistAgeMillisecs = currentTimeMillisecs - playlistFile.timestamp;
                    // For example, with now at 100000000 and a timestamp of 99000000, the age is
                    // 1000000, which is within 86400000, so the file is FRESH. A negative age,
                    // meaning a timestamp in the future, counts as STALE unless maxAge is 0 or
                    // less.
                    if (maxAgeMillisecs <= 0 ||
                            playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before handleActionLoad stores and broadcasts the
                        // playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    // A load that was cancelled but did not fail leaves status at LOADING;
                    // handleActionLoad then sets CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field means a later CANCEL or onDestroy acts on this saver; onDestroy
            // skips it because status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist the status so that it can be read from other components.
        SharedPreferences prefs =
                getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so other components calling readStatus right after
                // see the new value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        getActionPrefix().substring(0, getActionPrefix().length() - 1),
                        MODE_PRIVATE);
        // If no status was ever written, UNKNOWN is returned.
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted status, so it works from other components without a reference to the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this service with the LOAD action; the caller still has to
        // start it.
        Intent serviceIntent = new Intent(getActionPrefix() + "action.LOAD",
                null,
                context,
                Audio498778_PlaylistManager.class);
        serviceIntent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check.
        serviceIntent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return serviceIntent;
    }

    /**
     * Always includes the current status name; the filename and playlist id extras are added only
     * when they are not null.
     */
    private void broadcastError(String filename, String sourceId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME",
                    filename);
        if (sourceId != null)
            broadcastIntent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.PLAYLIST_ID",
                    sourceId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
