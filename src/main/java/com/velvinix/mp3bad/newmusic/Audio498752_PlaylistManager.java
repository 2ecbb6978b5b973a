/*
 * Runs playlist work one request at a time on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist with tracks from string-array resources, and saving the
 * current playlist to a file. Results go out as local broadcasts, and each step also records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can poll it through
 * the static getStatus helpers. The static currentPlaylist is shared state: a successful load or
 * expand replaces it, and expand and save work on whatever it holds, so a load, or a call to
 * setCurrentPlaylist, must come before either. Cancel requests skip the queue in onStartCommand
 * and stop the loader and expander that the worker is using.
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

public class Audio498752_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts are built from ACTION_PREFIX and extras from EXTRA_PREFIX, and the
     * two prefixes differ, so callers and receivers have to use these constants rather than
     * rebuild the strings.
     */
    private static final String ACTION_PREFIX = "com.velvinix.mp3bad.newmusic.Audio498752.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.velvinix.mp3bad.newmusic.PlaylistManager.";
    private static final String PREFS_NAME = "com.velvinix.mp3bad.newmusic.Audio498752.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; a load intent that carries no max-age extra
     * uses this value.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Lets receivers register for, or match, every broadcast action, since all of them start with
     * this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread;
     * setStatus keeps it in step with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with callers of the static
     * accessors; expand and save read it, and a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * a new service instance starts with it false.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each load and each save replaces this with a new loader; onStartCommand and onDestroy reach
     * it from the main thread to cancel a load.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * The name passed to the superclass names the worker thread.
     */
    public Audio498752_PlaylistManager() {
        super(Audio498752_PlaylistManager.class.getSimpleName());
    }

    /**
     * Seeds the playlist that ACTION_EXPAND expands and ACTION_SAVE writes out.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is not interrupted, so the file write can finish; otherwise a running
        // or pending loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status is.
        if (playlistExpander != null) {
            if ((playlistExpander.isRunning() || playlistExpander.isPending())) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the work it is meant to stop.
     */
    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the worker thread with one queued intent at a time, so a load, expand and save
     * never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading and reports ERROR_LOADING through the
                // error broadcast.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked in three places: the service flag, the loader, and
                    // any expander left from an earlier expand; any one of them turns the result
                    // into CANCELLED_LOADING.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                            (playlistExpander == null || playlistExpander.isCancelled() == false)) {

                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bi = new Intent();
                                bi.setAction(BROADCAST_PLAYLIST_LOADED);
                                bi.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared current playlist before
                                // receivers hear of it, so a receiver that calls
                                // getCurrentPlaylist gets this playlist.
                                currentPlaylist = playlist;
                                bi.putExtra(EXTRA_FILENAME, filename);
                                bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                localBroadcastManager.sendBroadcast(bi);
                            }
                        } else {
                            Intent bi = new Intent();
                            bi.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            // Here the status set inside loadPlaylist says why nothing came back,
                            // for example STALE, NOT_FOUND or ERROR_LOADING.
                            bi.putExtra(EXTRA_STATUS, status.name());
                            bi.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(bi);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                String playlistId = null;
                // Expansion needs a current playlist from an earlier load or from
                // setCurrentPlaylist; without one it reports ERROR_EXPANDING with neither filename
                // nor id.
                final Playlist unexpandedPlaylist = Audio498752_PlaylistManager.getCurrentPlaylist();
                if (unexpandedPlaylist != null) {
                    playlistId = unexpandedPlaylist.id;
                    // The four resource ids default to 0 when missing, and getStringArray throws
                    // for id 0, so the caller must supply all four.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean doSave = false;

                    // Only an empty filename turns saving off. A null filename still reads the
                    // flag, and if that flag is true, savePlaylist then ends in ERROR_SAVING.
                    if (!"".equals(filename)) {
                        doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel that arrived before any expansion work started is reported at once,
                    // with the id of the unexpanded playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (playlistExpander != null) {
                                String[] fileNames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The folder, modes and owner come from the current playlist so the
                                // expanded playlist keeps them.
                                playlistExpander.path = unexpandedPlaylist.assetFolder;
                                playlistExpander.shuffleMode = unexpandedPlaylist.shuffleMode;
                                playlistExpander.repeatMode = unexpandedPlaylist.repeatMode;
                                playlistExpander.ownerClassName = unexpandedPlaylist.ownerClassName;
                                // The four arrays are passed in parallel, in the same order, to
                                // the expander, which builds the new playlist.
                                playlist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked before success, so a playlist built after cancel()
                    // is thrown away.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // The order is: status, then the AudioService notification, then replacing
                        // the current playlist and broadcasting, then the optional save, which
                        // moves the status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent bi = new Intent();
                            bi.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bi.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            bi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(bi);
                        }

                        if (doSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist reports ERROR_SAVING if there
                // is none or the filename is empty.
                savePlaylist(Audio498752_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh; in every other case it returns
     * null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // initialize the loader
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Do the actual loading
                final long nowMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long lastModified = playlistLoader.timestamp;
                    long ageMillis = nowMillis - lastModified;
                    boolean fresh = false;
                    // Example with the default one-day limit: a timestamp 25 hours old gives
                    // 90,000,000 ms, which is more than 86,400,000, so the result is STALE and
                    // null. A timestamp in the future gives a negative age and is also stale. A
                    // limit of 0 or less skips the check.
                    if (maxAgeMillis > 0) {
                        if (ageMillis < 0 || ageMillis > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            fresh = true;
                        }
                    } else {
                        // not checking the age of the playlist, so it's fresh
                        fresh = true;
                    }
                    if (fresh) {
                        // Convert to a playlist
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // broadcasts that it was loaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The playlist is wrapped in a loader and kept in playlistLoader. Because status is SAVING
     * during the write, onDestroy leaves that loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader == null) {
                    return;
                }
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent bi = new Intent();
                    bi.setAction(BROADCAST_PLAYLIST_SAVED);
                    bi.addCategory(Intent.CATEGORY_DEFAULT);
                    bi.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(bi);
                    // Success returns here. A null playlist, a null or empty filename, or an
                    // IOException all fall through to the error below.
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes the status synchronously, so getStatus in another component sees the new value
     * as soon as this returns; it runs on the worker thread, so the blocking write stays off the
     * main thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored, and afterwards the last stored value,
     * whether or not the service is still running.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * These checks read the stored status, not the field, so they can be called from anywhere with
     * a Context, without a service instance.
     */
    static boolean isExpanding(ContextWrapper cw) {
        boolean isExpanding = false;
        PlaylistStatus status = getStatus(cw);
        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }

        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = getStatus(cw);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {

            isLoadingOrExpanding = true;
        }

        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = getStatus(cw);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            isSavingOrExpanding = true;
        }

        return isSavingOrExpanding;
    }

    /**
     * Sets the max age to 0, so loadPlaylist skips the freshness check and any file that loads
     * successfully is returned; the result is meant for startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent();
        if (intent != null) {
            intent.setAction(ACTION_LOAD);
            intent.setClass(context, Audio498752_PlaylistManager.class);
            intent.putExtra(Audio498752_PlaylistManager.EXTRA_FILENAME, filename);
            intent.putExtra(Audio498752_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l); // skip the age check
        }

        return intent;
    }

    /**
     * Receivers tell error causes apart by the required EXTRA_STATUS; the filename and playlist id
     * are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bi = new Intent();
        bi.setAction(BROADCAST_ERROR);
        bi.addCategory(Intent.CATEGORY_DEFAULT);
        bi.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bi.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(bi);
    }
}
