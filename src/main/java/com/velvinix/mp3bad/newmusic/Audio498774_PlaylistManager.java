/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. Each status change is also written to
 * SharedPreferences, so other components can poll it through getStatus and the is* helpers. The
 * current playlist sits in a static field shared with setLoadedPlaylist and getLoadedPlaylist. An
 * expand works on whatever that field holds, so a load or setLoadedPlaylist must come first, and a
 * plain save writes that field out. Cancel intents are handled in onStartCommand on the main
 * thread, which flags the loader or expander the worker thread is using, so those fields are
 * volatile.
 */
package com.velvinix.mp3bad.newmusic;

import static com.velvinix.mp3bad.newmusic.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.velvinix.mp3bad.newmusic.Playlist.PlaylistExpander;
import com.velvinix.mp3bad.newmusic.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The class used to load/save/expand playlists in the background.
 */
public class Audio498774_PlaylistManager extends IntentService
{
    /**
     * PREFS_NAME names the SharedPreferences file, so setStatus and getStatus stay in step only
     * while both use this same value.
     */
    private static final String PREFS_NAME = "com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager";
    /**
     * Common start of the ACTION_ and BROADCAST_ strings, handed out by getActionPrefix.
     */
    private static final String ACTION_PREFIX = "com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.";
    /**
     * Key under which setStatus writes the status name and getStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Load, expand and save are matched in onHandleIntent; cancel is matched only in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * exact strings.
     */
    private static final String EXTRA_FILENAME = "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME";
    /**
     * When absent, onHandleIntent uses DEFAULT_MAX_AGE_MILLISECS; createLoadIntent puts 0, which
     * turns the staleness check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.STATUS";
    /**
     * Resource ids of the string arrays an expand reads; when missing, getIntExtra gives 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the expand intent also carries a non-empty filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // One day in milliseconds
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so the playlist outlives each service instance and stays reachable from the static
     * accessors.
     */
    private static Playlist              loadedPlaylist;      // The loaded playlist
    /**
     * Written only through setStatus; broadcastError and the not-loaded broadcast read it, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus      status  = UNKNOWN;   // The file loading status
    /**
     * Replaced on every load and every save, so after a save it holds the saving loader.
     */
    private volatile PlaylistLoader      loader;
    private volatile PlaylistExpander    expander;
    private        LocalBroadcastManager broadcaster;         // Local broadcaster
    /**
     * Set by a cancel intent and read before an expand and after a load.
     */
    private volatile boolean             cancelled;

    public Audio498774_PlaylistManager()
    {
        // Names the worker thread that runs onHandleIntent.
        super("Audio498774_PlaylistManager");
    }

    /**
     * Assigns the loaded playlist so that the service's intent methods can access it.
     *
     * @param playlist The playlist to use
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Gets the loaded playlist that the service's intent methods have access to.
     * @return The currently loaded playlist
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // onCreate runs before any onHandleIntent, so broadcaster is set before the first
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader field also serves saves, so the SAVING check keeps a save that is under way
        // from being marked cancelled.
        if (status != SAVING && loader != null &&
                (loader.isRunning() || loader.isPending()))
        {
            loader.state = PlaylistLoader.FileState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Cancels the loading/expanding currently running in the IntentService. The cancel
     * request is handled here, before it reaches the queue of {@link #onHandleIntent(Intent)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Cancel is caught here, before the intent is queued, because onHandleIntent runs
            // intents one after another and would reach a queued cancel only after the running
            // work finished.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = PlaylistLoader.FileState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // super.onStartCommand still queues this intent, but onHandleIntent has no branch
                // for ACTION_CANCEL and ignores it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename is checked, so a poll can briefly see
                // LOADING even for a missing name.
                setStatus(LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                // A null name sends ERROR_LOADING with no filename extra; an empty name is not
                // null, so the extra is sent as the empty string.
                if (filename == null || "".equals(filename))
                {
                    setStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked three ways: the service flag, the loader's own
                    // state, and the expander, which is whatever the last expand left behind. For
                    // example, a cancel during load gives CANCELLED_LOADING and an error broadcast
                    // with the filename.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                // Broadcast the loaded playlist
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The field is set before the broadcast, so a receiver calling
                                // getLoadedPlaylist already sees the new playlist.
                                loadedPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                // Only the id travels in the intent; receivers fetch the playlist
                                // object through getLoadedPlaylist.
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // Broadcast that the playlist was not loaded
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status holds the reason loadPlaylist left: NOT_FOUND, STALE or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // This overwrites whatever loadPlaylist stored, so the error broadcast
                        // carries CANCELLED_LOADING.
                        setStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(EXPANDING);

                // A local copy keeps the whole expand on one source, even if setLoadedPlaylist is
                // called meanwhile.
                final Playlist source = loadedPlaylist;
                String playlistId;

                if (source != null)
                {
                    playlistId = source.id;
                    // Callers must supply all four ids, since 0 is not a valid resource id and
                    // Resources.getStringArray throws NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving here. A null filename passes this test,
                    // but savePlaylist then rejects it, so the EXPANDED broadcast is followed by
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // A cancel that arrives before the expand starts skips all the work and
                    // reports CANCELLED_EXPANDING with the source id.
                    if (cancelled)
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else
                    {
                        if (source != null)
                        {
                            final Resources resources = getResources();
                            if (resources != null)
                            {
                                // The new expander goes into the field so that onStartCommand and
                                // onDestroy can cancel it while addTracks runs.
                                expander = new PlaylistExpander(source.id, source.title);
                                if (expander != null)
                                {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Copies the folder, shuffle and repeat modes and owner from
                                    // the source, so the expanded playlist keeps them.
                                    expander.path = source.assetFolder;
                                    expander.shuffleMode = source.shuffleMode;
                                    expander.repeatMode = source.repeatMode;
                                    expander.ownerClassName = source.ownerClassName;

                                    // build() gives the expanded playlist; a null result leads to
                                    // ERROR_EXPANDING below.
                                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Only the expander's own state is checked here; a cancel during the expand
                    // sets it through expander.cancel().
                    if (expander == null || !expander.isCancelled())
                    {
                        if (playlist != null)
                        {
                            // EXPANDED is stored before AudioService is told and before the
                            // broadcast, so both see the final status.
                            setStatus(EXPANDED);

                            // AudioService is given the expanded playlist.
                            AudioService.onPlaylistExpanded(playlist);

                            if (playlist != null)
                            {
                                // Broadcast the expanded playlist
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Replaces the source in the shared field, so a later ACTION_SAVE
                                // writes the expanded playlist.
                                loadedPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }

                            // The save runs on the same worker thread after the expanded
                            // broadcast, so SAVED or ERROR_SAVING follows EXPANDED.
                            if (saveAfterExpanding)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
                        else
                        {
                            setStatus(ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                    else
                    {
                        setStatus(CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // With no loaded playlist there is nothing to expand, and the error carries
                    // only the status extra.
                    setStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again for valid input; a null playlist or filename
                // moves straight to ERROR_SAVING.
                setStatus(SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    /**
     * Gets the playlist as a file resource
     *
     * @param filename The file name
     * @param maxAge The maximum allowed file age in milliseconds, or 0 (or less) for no limit
     * @return A Playlist object loaded from the file
     */
    private Playlist loadPlaylist(final String filename, final long maxAge)
    {
        Playlist playlist = null;
        // Stored in the field before load starts, so a cancel from the main thread can reach this
        // loader mid-load.
        loader = new PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The time is taken before the load, so the age is measured from when loading
                // began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancel leaves the status at LOADING, a failure sets ERROR_LOADING; the caller
                // gets null.
                if (loader.isCancelled() || loader.hasFailed())
                {
                    // Loading was cancelled or failed
                    if (loader.hasFailed())
                    {
                        setStatus(ERROR_LOADING);
                    }
                }
                else
                {
                    // Make sure that the file is not stale
                    long fileAge = now - loader.timestamp;

                    // With maxAge 86400000 and a timestamp two hours old, fileAge is 7200000,
                    // within the limit, so the file is fresh. A timestamp in the future gives a
                    // negative age and STALE. A maxAge of 0 skips the check.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
                    {
                        setStatus(STALE);
                    }
                    else
                    {
                        // The loaded playlist is fresh
                        playlist = loader.toPlaylist(this);
                        setStatus(FRESH);

                        // AudioService gets the playlist before onHandleIntent sends the loaded
                        // broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is its subclass.
                setStatus(NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the playlist to a file
     *
     * @param playlist The playlist to save
     * @param filename The name of the file
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(SAVING);
            // A loader built from the playlist is used for writing; storing it in the field is why
            // onDestroy checks for SAVING.
            loader = new PlaylistLoader(playlist);

            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(SAVED);

                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    // Returning here skips the shared error path below.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException while writing.
        setStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the class member status and also to SharedPreferences (for the UI access)
     *
     * @param status The new status
     */
    private void setStatus(final PlaylistStatus status)
    {
        // The field is updated first because broadcastError reads the status from it.
        this.status = status;

        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the stored status is already readable when the
                // broadcasts that follow arrive.
                editor.commit();
            }
        }
    }

    /**
     * Gets the playlist status stored in {@link android.content.SharedPreferences}.
     *
     * @param contextWrapper Supplies a Context for getSharedPreferences()
     * @return The stored status, if any
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            // A missing key gives UNKNOWN. The stored string must be a PlaylistStatus name, since
            // valueOf throws IllegalArgumentException otherwise; setStatus writes only names.
            if (prefs.contains(PREF_STATUS))
            {
                String statusString = prefs.getString(PREF_STATUS, UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        // Reads the persisted status, so it works from any component, not just this service.
        return getStatus(contextWrapper) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // True while onHandleIntent is between starting a load or expand and storing its outcome.
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // True during a save or an expand; a save started after an expand shows SAVING.
        return status == SAVING || status == EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename)
    {
        // The explicit component makes this intent start this service with ACTION_LOAD.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio498774_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Sends an error message containing the status along with the filename or
     * playlist ID as extras.
     *
     * @param filename Set if intent to load (or save) was from a file
     * @param playlistId Set if intent to expand was from a Playlist object
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, so callers must call setStatus before this.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Lets other classes build or recognise action strings without the private constants.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

}
