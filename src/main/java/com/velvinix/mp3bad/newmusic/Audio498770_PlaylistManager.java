/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a stored playlist through
 * Playlist.PlaylistLoader and rejects it when it is too old. An expand rebuilds the static current
 * playlist with tracks taken from string-array resources via Playlist.PlaylistExpander, and can
 * save the result. A save writes the current playlist back through a loader, and each step records
 * a PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static query methods. The current playlist is static and shared across
 * service instances, so an expand or save only has something to work on once a load has succeeded
 * or a playlist has been set.
 */
package com.velvinix.mp3bad.newmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio498770_PlaylistManager extends IntentService
{
    /**
     * Actions accepted by onHandleIntent; each one starts with the string returned by
     * getActionPrefix.
     */
    private static final String ACTION_LOAD = "com.velvinix.mp3bad.newmusic.Audio498770.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.velvinix.mp3bad.newmusic.Audio498770.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.velvinix.mp3bad.newmusic.Audio498770.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.velvinix.mp3bad.newmusic.Audio498770.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions are sent through LocalBroadcastManager, so only receivers in this process
     * get them; EVENT_ERROR and EVENT_PLAYLIST_NOT_LOADED carry the status name in EXTRA_STATUS.
     */
    private static final String EVENT_ERROR = "com.velvinix.mp3bad.newmusic.Audio498770.PlaylistManager.broadcast.ERROR";
    private static final String EVENT_PLAYLIST_LOADED = "com.velvinix.mp3bad.newmusic.Audio498770.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String EVENT_PLAYLIST_EXPANDED = "com.velvinix.mp3bad.newmusic.Audio498770.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EVENT_PLAYLIST_SAVED = "com.velvinix.mp3bad.newmusic.Audio498770.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EVENT_PLAYLIST_NOT_LOADED = "com.velvinix.mp3bad.newmusic.Audio498770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Extras use a different prefix than the actions and broadcasts.
    private static final String EXTRA_FILENAME = "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.STATUS";

    /**
     * IDs of the four string arrays read by the expand path; each must name an existing array
     * resource, because they go straight to Resources.getStringArray.
     */
    private static final String EXTRA_FILES_RES_ID = "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 = 86400000, which is one day; it applies only when a load intent carries
     * no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    
    /**
     * Assigned in onCreate, so every broadcast depends on the service having been created first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Status is persisted under this preferences file and key so that static callers with no
     * service instance can read the last state.
     */
    private static final String PREFS_NAME = "com.velvinix.mp3bad.newmusic.Audio498770.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Static, so it outlives a service instance: a playlist loaded in one run of the service is
     * the one a later expand or save uses.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast copy it out,
     * and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio498770_PlaylistManager() {
        super("Audio498770_PlaylistManager");
    }

    /**
     * Lets other classes in the package set or read the playlist that expand and save operate on,
     * without going through a load.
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
        
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Abort unfinished work, unless a save is in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // The loader is signalled by writing its state field directly rather than through a
            // method call.
            loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
        }
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel can reach a loader or
        // expander while the worker thread is still busy with an earlier intent.
        if (
        intent != null && 
        ACTION_CANCEL.equals(intent.getAction())
        ) {
            cancelled = true;
            
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
            }
            
            if (expander != null) {
                expander.cancel();
            }
            
            // The cancel intent is still handed to super below and so gets queued as well;
            // onHandleIntent does nothing with it.
            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is one day; createLoadIntent sends 0, which turns the
                // age check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename skips loading and reports ERROR_LOADING; with a null
                // name the error broadcast has no filename extra.
                if (filename != null && !"".equals(filename)) {
                    // On failure this has already set STALE, NOT_FOUND or ERROR_LOADING; a
                    // cancelled load leaves status at LOADING.
                    final Playlist playlist = loadPlaylist(filename,maxAgeMillis);

                    // Any of the three cancel signals outranks the result, even when a playlist
                    // was returned; the expander check also catches an expand cancelled earlier in
                    // this instance.
                    if (
                    cancelled || 
                    ((loader != null) && loader.isCancelled()) || 
                    ((expander != null) && expander.isCancelled())
                    ) {
                        // Status is set before broadcastError, which copies it into EXTRA_STATUS.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent bIntent = new Intent();                            
                            bIntent.setAction(EVENT_PLAYLIST_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared current playlist is replaced only on success, before
                            // listeners are told about it.
                            currentPlaylist = playlist;
                            bIntent.putExtra(EXTRA_FILENAME,filename);
                            bIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                            broadcastManager.sendBroadcast(bIntent);
                        }
                    } else {
                        final Intent bIntent = new Intent();
                        bIntent.setAction(EVENT_PLAYLIST_NOT_LOADED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND or ERROR_LOADING as set inside loadPlaylist, so
                        // receivers can tell a too-old file from a missing or unreadable one.
                        bIntent.putExtra(EXTRA_STATUS,status.name());
                        bIntent.putExtra(EXTRA_FILENAME,filename);
                        broadcastManager.sendBroadcast(bIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist;
                // Read once into a local so that a concurrent setCurrentPlaylist cannot swap the
                // playlist partway through the expansion.
                final Playlist loadedPlaylist = currentPlaylist;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String storeFile = "";
                boolean saveAfterExpanding = false;
                
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
                    
                    // When the extra is absent, storeFile is null, which does not equal the empty
                    // string, so the save flag still decides; savePlaylist then turns the null
                    // name into ERROR_SAVING.
                    storeFile = intent.getStringExtra(EXTRA_FILENAME);
                    if ("".equals(storeFile)) {
                        saveAfterExpanding = false;
                    } else {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,null);
                    return;
                }

                // Checked once before building; a cancel that arrives during addTracks is caught
                // by the isCancelled check after the build.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                    return;
                } else if (loadedPlaylist == null) {
                    playlist = null;
                } else {
                    final Resources res = getResources();
                    
                    if (res == null) {
                        playlist = null;
                    } else {
                        expander = new Playlist.PlaylistExpander(playlistId,loadedPlaylist.title);

                        if (expander != null) {
                            // Each resource ID extra must hold a valid array ID, because the
                            // default of 0 makes getStringArray throw Resources.NotFoundException.
                            final String[] filenames = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Folder, shuffle, repeat and owner are copied from the loaded
                            // playlist so the expanded one keeps its settings; the id and title
                            // were passed to the constructor.
                            expander.path = loadedPlaylist.assetFolder;
                            expander.shuffleMode = loadedPlaylist.shuffleMode;
                            expander.repeatMode = loadedPlaylist.repeatMode;
                            expander.ownerClassName = loadedPlaylist.ownerClassName;

                            playlist = expander.addTracks(filenames,titles,descriptions,trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    }
                }
                
                // Cancellation is tested before the result, so a playlist from a cancelled
                // expander is never published.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    
                    // AudioService takes the expanded playlist if it holds this one.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent bIntent = new Intent();
                        bIntent.setAction(EVENT_PLAYLIST_EXPANDED);
                        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
                        broadcastManager.sendBroadcast(bIntent);
                    }
                    
                    // The save runs after the EXPANDED broadcast, so listeners first see EXPANDED
                    // and then either SAVED or an error, while the stored status moves on to
                    // SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist,storeFile);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current at this moment; if none has been loaded or
                // set, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist,filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // All cancel handling has already happened in onStartCommand.
                ;
            }
        }
    }
    
    /**
     * Returns a playlist only when the load finished, was not cancelled and is fresh enough; every
     * other path returns null, with a status set on each one except cancellation.
     */
    private Playlist loadPlaylist(String filename,long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The clock is read before loading, so the time spent reading the file does not
                // count toward its age.
                final long nowMillis = System.currentTimeMillis();
                loader.load(this,filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with timestamp 1000 and now 90000000 the age is 89999000 ms, which
                    // is over the one-day default of 86400000, so STALE. A timestamp later than
                    // now gives a negative age, which is also STALE, and a maxAgeMillis of 0 or
                    // less skips the check.
                    final long ageMillis = nowMillis - loader.timestamp;
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(Audio498770_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService is told here, before onHandleIntent sends the loaded
                        // broadcast after this method returns.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    
    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING. The new loader
     * replaces the field, so onDestroy sees it, but with status SAVING it is left to finish.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader != null) {
                try {
                    loader.save(this,filename);
                    setStatus(PlaylistStatus.SAVED);

                    final Intent bIntent = new Intent();
                    bIntent.setAction(EVENT_PLAYLIST_SAVED);
                    bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bIntent.putExtra(EXTRA_FILENAME,filename);
                    broadcastManager.sendBroadcast(bIntent);
                    // Returns early so that the error path below runs only for invalid input or an
                    // IOException.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
    }        

    /**
     * The field is written first, then the value is committed to preferences synchronously, so any
     * getStatus call after this returns sees it; the commit blocks the calling worker thread.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            
            if (editor != null) {
                editor.putString(STATUS_KEY,status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Reads only the persisted value, not the field, so it works with no running service. It gives
     * UNKNOWN when nothing has been stored yet, and valueOf throws IllegalArgumentException if the
     * stored text matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)
    {   
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY,PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return status;
    }
    
    static boolean isExpanding(ContextWrapper cw)
    {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a load or an expand is recorded as in progress; saving is not counted here.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw)
    {
        final PlaylistStatus status = getStatus(cw);
        
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * True while a save or an expand is recorded as in progress; loading is not counted here.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw)
    {
        final PlaylistStatus status = getStatus(cw);
        
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * The max age of 0 disables the staleness check, so a load started from this intent accepts a
     * stored file of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD,null,context,Audio498770_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME,filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);

        return intent;
    }
    
    /**
     * The filename and playlist ID are added only when non-null; the status comes from the field,
     * so callers must call setStatus first.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(EVENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME,filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,playlistId);
        }                                                    
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Joined from two literals, it equals the shared start of the action and broadcast strings,
     * which lets callers match them by prefix; the extras do not share it.
     */
    public static String getActionPrefix() {
        return "com.velvinix.mp3bad.newmusic.Audio498770." + "PlaylistManager.";
    }
}
