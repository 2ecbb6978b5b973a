/*
 * Runs playlist work for other components, with cancel handled at once in onStartCommand and load,
 * expand and save handled in turn by onHandleIntent. Each step records a PlaylistStatus in a field
 * and in shared preferences, so static helpers such as isExpanding can answer from any context
 * while the work runs. A successful load or expand is stored in the static lastPlaylist, which a
 * later expand or save then takes as its input. The loader and expander fields are shared between
 * the worker that uses them and the cancel and destroy paths that stop them.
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

/**
 * Background service for loading, expanding and saving playlists. Intents are handled one at a
 * time on a worker thread, and every outcome is reported through local broadcasts.
 */
public class Audio498773_PlaylistManager extends IntentService {
    /**
     * getActionPrefix returns this prefix to other classes, and every action this service accepts
     * is built on it.
     */
    private static final String ACTION_PREFIX = "com.velvinix.mp3bad.newmusic.Audio498773.PlaylistManager.";
    /**
     * Receivers match on this prefix followed by PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
     * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
     */
    private static final String BROADCAST_PREFIX = "com.velvinix.mp3bad.newmusic.Audio498773.PlaylistManager.broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extra keys are built on a prefix without the Audio498773 segment, unlike the action and
     * broadcast names.
     */
    private static final String EXTRA_PREFIX = "com.velvinix.mp3bad.newmusic.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Read with getLongExtra, so a value stored under this key as an int is not seen, and the
     * 24-hour default applies instead.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only by expand intents, and only with a non-empty filename, after which
     * savePlaylist runs once the expansion succeeds.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() on PLAYLIST_NOT_LOADED and ERROR broadcasts, which
     * PlaylistStatus.valueOf turns back into the enum.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * The in-memory copy of the status. setStatus also persists it so the static helpers can read
     * it without a service instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds only the STATUS key, which setStatus writes and getStatus reads.
     */
    private static final String PREFERENCES_FILE = "com.velvinix.mp3bad.newmusic.Audio498773.PlaylistManager";
    /**
     * Static, so it is shared by every service instance and by callers of getCurrentPlaylist. It
     * is replaced after each successful load or expand.
     */
    private static Playlist lastPlaylist = null;
    /**
     * Replaced for every load and every save and kept after the work ends, so onStartCommand and
     * onDestroy act on the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Created once per expansion and kept afterwards, and the cancel checks in onHandleIntent read
     * it.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Obtained in onCreate, so broadcasts can only be sent once the service has been created.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent and never cleared in this class, so it lasts for the life of this
     * service instance.
     */
    private volatile boolean cancelled = false;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio498773_PlaylistManager() {
        super("Audio498773_PlaylistManager");
    }

    /**
     * Sets the playlist that the next expand or save intent works on, without going through a
     * load.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Returns whatever was last set here or by a successful load or expand, or null before any of
     * these.
     */
    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * Reads the persisted status, not the field, so it works from any component that has a
     * context. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for text that is not a PlaylistStatus name,
            // and setStatus here writes only name() values.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * True only while an expand intent is being handled. EXPANDED and the error statuses count as
     * false.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return PlaylistStatus.EXPANDING.equals(getStatus(context));
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return PlaylistStatus.LOADING.equals(playlistStatus) ||
                PlaylistStatus.EXPANDING.equals(playlistStatus);
    }

    /**
     * This also covers the save that follows an expand, because savePlaylist sets SAVING again
     * after EXPANDED.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return PlaylistStatus.SAVING.equals(playlistStatus) ||
                PlaylistStatus.EXPANDING.equals(playlistStatus);
    }

    /**
     * Builds an explicit load intent aimed at this service for the given filename.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent loadIntent = new Intent(
                Audio498773_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Audio498773_PlaylistManager.class
        );
        loadIntent.putExtra(Audio498773_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check, so any stored playlist is accepted however old
        // it is.
        loadIntent.putExtra(Audio498773_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here and not in the constructor, because the service context is not ready before
        // onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /* Cancel any background running process */
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // This runs on the main thread before the intent is queued. Cancellation therefore acts at
        // once instead of waiting behind the work it is meant to stop.
        if (intent != null) {
            if (Audio498773_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
                // Set before the loader and expander are touched, so an expand intent that has not
                // yet created its expander still sees the cancel.
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id asks to end the service no matter which intents are
                // still queued.
                this.stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Playlist playlist;
        boolean saveAfterExpanding;
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio498773_PlaylistManager.ACTION_LOAD.equals(action)) {
                /* Load playlist */
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(Audio498773_PlaylistManager.EXTRA_FILENAME);
                // Without the extra, the max age is 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra(Audio498773_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename is reported as ERROR_LOADING without creating a
                // loader.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist loaded during a
                    // cancel is still reported as cancelled.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        // Replaces whatever status loadPlaylist set. The error broadcast carries
                        // the filename but no playlist id.
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        /* The playlist was successfully loaded */
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(Audio498773_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is replaced only on this success path, so a failed or
                            // cancelled load keeps the previous playlist for later expand or save
                            // intents.
                            lastPlaylist = playlist;
                            playlistLoadedIntent.putExtra(Audio498773_PlaylistManager.EXTRA_FILENAME, filename);
                            // Receivers get the id rather than the playlist, and
                            // getCurrentPlaylist returns the playlist itself.
                            playlistLoadedIntent.putExtra(Audio498773_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        /* The playlist could not be loaded */
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(Audio498773_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        playlistNotLoadedIntent.putExtra(Audio498773_PlaylistManager.EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(Audio498773_PlaylistManager.EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Audio498773_PlaylistManager.ACTION_EXPAND.equals(action)) {
                /* Expand playlist */
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from lastPlaylist, so a load or setCurrentPlaylist must have
                // happened first. Otherwise ERROR_EXPANDING is broadcast with neither a filename
                // nor an id.
                final Playlist currentPlaylist = lastPlaylist;
                if (currentPlaylist != null) {
                    // The id is captured first so that error broadcasts name the playlist the
                    // expansion started from.
                    final String lastPlaylistId = currentPlaylist.id;
                    // All four resource IDs must be supplied, because 0 is not a valid resource ID
                    // for getStringArray.
                    final int filesResId = intent.getIntExtra(Audio498773_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(Audio498773_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(Audio498773_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(Audio498773_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Audio498773_PlaylistManager.EXTRA_FILENAME);
                    // A null filename also passes this test. savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(Audio498773_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The cancel is checked before any resource array is read, so nothing is
                    // built, and the EXPANDING status set just before is overwritten.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        playlist = null;
                        final Resources res = getResources();
                        if (res != null) {
                            // Only the id and title go through the constructor. Path, shuffle,
                            // repeat and owner class are copied below, so the expanded playlist
                            // keeps the settings of the one it replaces.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] containedFiles = res.getStringArray(filesResId);
                                final String[] containedTitles = res.getStringArray(titlesResId);
                                final String[] containedDescriptions = res.getStringArray(descriptionsResId);
                                final String[] containedTrackTypes = res.getStringArray(trackTypesResId);
                                expander.path = currentPlaylist.assetFolder;
                                expander.shuffleMode = currentPlaylist.shuffleMode;
                                expander.repeatMode = currentPlaylist.repeatMode;
                                expander.ownerClassName = currentPlaylist.ownerClassName;
                                // The tracks from the four arrays are added and build produces the
                                // new Playlist. A null result falls through to ERROR_EXPANDING
                                // below.
                                playlist = expander.addTracks(
                                        containedFiles,
                                        containedTitles,
                                        containedDescriptions,
                                        containedTrackTypes
                                ).build();
                            }
                        }
                    } else {
                        playlist = null;
                    }
                    // Checked after building, because a cancel from onStartCommand can arrive
                    // while addTracks is running.
                    if ((expander != null) && expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                    } else if (playlist != null) {
                        // EXPANDED is stored before AudioService is told and before the broadcast,
                        // so any getStatus call they trigger sees it.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(Audio498773_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces lastPlaylist, so a later save or
                            // expand starts from it.
                            lastPlaylist = playlist;
                            playlistExpandedIntent.putExtra(Audio498773_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // The status moves on from EXPANDED to SAVING and then to SAVED or
                            // ERROR_SAVING, and its broadcast follows PLAYLIST_EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or build returned null.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, lastPlaylistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio498773_PlaylistManager.ACTION_SAVE.equals(action)) {
                /* Save playlist */
                this.setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(Audio498773_PlaylistManager.EXTRA_FILENAME);
                // If no playlist has been loaded or expanded, this ends in ERROR_SAVING and an
                // error broadcast.
                savePlaylist(lastPlaylist, filename);
            } else if (Audio498773_PlaylistManager.ACTION_CANCEL.equals(action)) {
                /* Nothing to do, cancelling is handled in onStartCommand */
            }
        }
    }

    /**
     * Returns a playlist only for a fresh, successful load. Every other outcome returns null and
     * leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        /* A maxAge bigger than zero rejects a stored playlist that is older than it
           (status STALE). Otherwise, the playlist is returned directly if it is
           stored locally */
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the time spent loading does not count toward
                // the age.
                final long checkInitTime = System.currentTimeMillis();
                // The catches below treat FileNotFoundException as NOT_FOUND and any other
                // IOException as ERROR_LOADING. Their order matters because FileNotFoundException
                // is a subclass of IOException.
                loader.load(this, filename);
                // A cancelled load that has not failed sets no status here, so it stays LOADING
                // until onHandleIntent replaces it with CANCELLED_LOADING.
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    // For example, a check at 100000 with a stored timestamp of 40000 gives 60000
                    // ms, which is fresh under the 24-hour default. A timestamp later than the
                    // check time gives a negative difference and counts as stale unless the age
                    // check is off.
                    final long differenceMillis = checkInitTime - loader.timestamp;
                    if ((maxAgeMillis <= 0) || ((differenceMillis >= 0) && (differenceMillis <= maxAgeMillis))) {
                        /* Use it, the difference is not negative and lesser or equals to
                           the evaluated one */
                        playlist = loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores lastPlaylist and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        /* It is stale */
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fnfe) {
                // No playlist is returned for any of these outcomes, so the caller broadcasts
                // PLAYLIST_NOT_LOADED with this status.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                // Any other read error counts as ERROR_LOADING, the same as a loader that reports
                // failure.
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Serves both the save action and save-after-expand. A successful save ends in PLAYLIST_SAVED,
     * and invalid input or an IOException ends in an ERROR broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            // The SAVING status keeps onDestroy from cancelling this loader while it writes.
            this.setStatus(PlaylistStatus.SAVING);
            // The shared loader field is reused for saving, so cancel intents also reach the save.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(playlistSavedIntent);
                // Returning here is what keeps a successful save from falling through to the error
                // path below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached both for null or empty inputs and after an IOException, so the status alone does
        // not tell receivers which one happened.
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * The field and the preferences are both written, so status reads inside this instance agree
     * with getStatus called from elsewhere.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows, and getStatus in a receiver sees it.
                prefsEditor.commit();
            }
        }
    }

    /**
     * ERROR is sent for every failure and every cancel. Filename and playlist id are added only
     * when non-null, so receivers must check whether these extras are present.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(Audio498773_PlaylistManager.BROADCAST_PREFIX + "ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status is sent, so setStatus must be called before this.
        errorIntent.putExtra(Audio498773_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(Audio498773_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(Audio498773_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Gives other classes the action prefix that this service matches on.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
