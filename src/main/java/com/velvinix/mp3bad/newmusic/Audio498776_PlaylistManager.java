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
 * Helper class to manage playlist loading and saving in the background.
 */
public class Audio498776_PlaylistManager extends IntentService {
  // Action names
  private static final String ACTION_LOAD =
      getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND =
      getActionPrefix() + "action.EXPAND";
  private static final String ACTION_CANCEL =
      getActionPrefix() + "action.CANCEL";
  private static final String ACTION_SAVE =
      getActionPrefix() + "action.SAVE";

  // Broadcast names
  private static final String BROADCAST_PLAYLIST_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
      getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
      getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR =
      getActionPrefix() + "broadcast.ERROR";

  // Extra names
  private static final String EXTRA_STATUS =
      "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILENAME =
      "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID =
      "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID =
      "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  // Categories
  private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";

  // Shared preferences
  private static final String PREFS_NAME =
      "com.velvinix.mp3bad.newmusic.Audio498776.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Local broadcasts stay inside this app's process; the field is set in onCreate, so it is ready
   * before any intent is handled.
   */
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because the worker thread writes it in saveStatus while onDestroy reads it on the
   * main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  /**
   * Static because an IntentService instance is destroyed once its queue drains, so an instance
   * field would lose the playlist between LOAD and a later EXPAND or SAVE.
   */
  private static Playlist currentPlaylist; // shared by all service instances

  /**
   * @return The string that will prefix all action names for this service.
   */
  public static String getActionPrefix() {
    // Every action and broadcast name starts with this, so receivers must match the full prefixed
    // string.
    return "com.velvinix.mp3bad.newmusic.Audio498776.PlaylistManager.";
  }
  
  static void setCurrentPlaylist (Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static Playlist getCurrentPlaylist () {
    return currentPlaylist;
  }

  public Audio498776_PlaylistManager() {
    super("Audio498776_PlaylistManager");
  }

  @Override
  public void onCreate () {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A running save is left to finish, but a load or expansion in progress is marked cancelled.
   */
  @Override
  public void onDestroy () {
    // Stop loading or expanding
    if (status != PlaylistStatus.SAVING) { // don't interrupt saving
      if (loader != null && (loader.isRunning() || loader.isPending())) {
        loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
        expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand (Intent intent, int flags, int startId) {
    // This runs on the main thread before the intent is queued, so CANCEL takes effect while
    // another intent is still in onHandleIntent. The cancelled flag is never reset in this class.
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      // Cancel loading or expanding
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }

      // Cancel current Intent(s)
      stopSelf();
    }

    // The CANCEL intent is still queued; onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent (Intent intent) {
    String filename;
    boolean saveAfterExpanding;
    Playlist res = null;
    Playlist playlist;

    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) { // load cached playlist
        // Cache status
        saveStatus(PlaylistStatus.LOADING);

        // Load playlist
        filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. createLoadIntent passes 0
        // instead, which accepts any age.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60l * 60l * 24l); // day
        if ((filename != null) && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // A cancel from the flag, the loader or a leftover expander discards a playlist that was
          // read successfully and reports CANCELLED_LOADING.
          if (! (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))) {
            if (playlist != null) {
              // Build result
              res = playlist;
            }
            if (res != null) {
              Intent bcIntent = new Intent();
              bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              bcIntent.addCategory(CATEGORY_DEFAULT);

             // currentPlaylist is replaced only after a successful load that was not cancelled.
             currentPlaylist = res;
              // Save full filename plus type
              bcIntent.putExtra(EXTRA_FILENAME, filename);
              // Save playlist ID
              bcIntent.putExtra(EXTRA_PLAYLIST_ID, res.id);
              broadcaster.sendBroadcast(bcIntent);
            } else {
              Intent bcIntent = new Intent();
              bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              bcIntent.addCategory(CATEGORY_DEFAULT);
              // Receivers learn the reason from the status loadPlaylist cached: STALE, NOT_FOUND,
              // or ERROR_LOADING.
              bcIntent.putExtra(EXTRA_STATUS, status.name());
              bcIntent.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(bcIntent);
            }
          } else {
            // Cache status
            saveStatus(PlaylistStatus.CANCELLED_LOADING);

            // Build result
            broadcastError(filename, null);
          }
        } else {
          // Cache status
          saveStatus(PlaylistStatus.ERROR_LOADING);

          // Build result
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) { // expand playlist
        // Cache status
        saveStatus(PlaylistStatus.EXPANDING);

        // Get current playlist
        playlist = currentPlaylist;

        if (playlist != null) {
          // Kept so error broadcasts can name the playlist that was current when expansion began,
          // even after currentPlaylist changes.
          String oldPlaylistId = playlist.id;

          // Get resource IDs from intent
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          filename = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty filename turns saving off here. A null filename still reaches
          // savePlaylist, which then reports ERROR_SAVING.
          saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

          // This checks only the flag set by onStartCommand. A cancel that arrives during
          // addTracks is caught by expander.isCancelled() below.
          if (cancelled) {
            // Cache status
            saveStatus(PlaylistStatus.CANCELLED_EXPANDING);

            // Build result
            broadcastError(null, playlist.id);
            return;
          } else {
            // Have playlist and resources - can expand
            if (playlist != null) {
              Resources resources = getResources();
              if (resources != null) {
                // Stored in the field so onStartCommand and onDestroy can cancel it from the main
                // thread while addTracks runs.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                if (expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  // The expanded playlist keeps the asset folder, modes and owner of the
                  // current one.
                  expander.path = playlist.assetFolder;
                  expander.shuffleMode = playlist.shuffleMode;
                  expander.repeatMode = playlist.repeatMode;
                  expander.ownerClassName = playlist.ownerClassName;
                  res = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }

          // Cancellation takes priority over a built result, and currentPlaylist is left
          // unchanged.
          if ((expander != null) && expander.isCancelled()) {
            // Cache status
            saveStatus(PlaylistStatus.CANCELLED_EXPANDING);

            // Build result
            broadcastError(null, oldPlaylistId);
          } else if (res != null) {
            // Cache status
            saveStatus(PlaylistStatus.EXPANDED);

            // Notify audio service
            AudioService.onPlaylistExpanded(res);

            // Build result
            if (res != null) {
              Intent bcIntent = new Intent();
              bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              bcIntent.addCategory(CATEGORY_DEFAULT);

              // Set before sendBroadcast so receivers that call getCurrentPlaylist see the
              // expanded playlist.
              currentPlaylist = res;

              bcIntent.putExtra(EXTRA_PLAYLIST_ID, res.id);
              broadcaster.sendBroadcast(bcIntent);
            }

            // Saving runs on this same worker thread after the EXPANDED broadcast, so the status
            // moves on to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(res, filename);
            }
          } else {
            // Cache status
            saveStatus(PlaylistStatus.ERROR_EXPANDING);

            // Build result
            broadcastError(null, oldPlaylistId);
          }
        } else {
          // Cache status
          saveStatus(PlaylistStatus.ERROR_EXPANDING);

          // Build result
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Cache status
        saveStatus(PlaylistStatus.SAVING);

        // Get filename from intent
        filename = intent.getStringExtra(EXTRA_FILENAME);

        // Save playlist from intent
        savePlaylist (currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Already cancelled in onStartCommand
      } // else ignore unknown actions
    }
  }

  /**
   * Tries to load and parse cached playlist.
   *
   * @param filename Full filename plus type (without full path) of playlist.
   * @param maxAgeMilliseconds Max age (in milliseconds) of cached playlist that can be (re-)loaded
   * (set 0 to load no matter how old).
   * @return Instance of Playlist if successful, otherwise null.
   */
  private Playlist loadPlaylist (String filename, long maxAgeMilliseconds) {
    Playlist res = null;

    // Kept in the field so a cancel on the main thread can set its state during load.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      // FileNotFoundException is caught before IOException, its superclass, so a missing file is
      // cached as NOT_FOUND rather than ERROR_LOADING.
      try {
        // The time is taken before loading, so the time spent reading the file doesn't count
        // toward the age.
        final long nowMillisecs = System.currentTimeMillis();

        // Load and parse playlist
        loader.load(this, filename);
        // A cancel leaves the status unchanged, so it remains LOADING.
        if (loader.isCancelled() || loader.hasFailed()) { // cancelled or stopped
          // Ignore playlist
          if (loader.hasFailed()) {
            saveStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          // Accept playlist unless its age is invalid (future) or older than allowed
          final long ageMilliseconds = nowMillisecs - loader.timestamp;
          // With a max age of 86,400,000 ms and a timestamp 90,000,000 ms old, the playlist is
          // STALE. A future timestamp gives a negative age and is rejected unless maxAge is 0 or
          // less.
          if ((maxAgeMilliseconds <= 0) ||
              ((ageMilliseconds >= 0) && (ageMilliseconds <= maxAgeMilliseconds))) {
            // Have playlist
            res = loader.toPlaylist(this);
            saveStatus(PlaylistStatus.FRESH);
            // AudioService is told here, before onHandleIntent checks for cancellation.
            AudioService.onPlaylistLoaded(res);
          } else {
            // Cache status
            saveStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        // Cache status
        saveStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();

        // Cache status
        saveStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return (res);
  }

  /**
   * Saves playlist with specified filename plus type.
   *
   * @param playlist Playlist to save (can be null).
   * @param filename Full filename plus type (without full path) of playlist.
   */
  private void savePlaylist (Playlist playlist, String filename) {
    // Do playlist and filename look okay?
    if ((playlist != null) &&
        (filename != null) && !"".equals(filename)) {
      // Cache status
      saveStatus(PlaylistStatus.SAVING);

      // Save playlist
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      // This replaces the loader field, and onDestroy leaves it alone while the status is SAVING.
      // An IOException falls through to ERROR_SAVING below; the return after the broadcast keeps
      // success from reaching that code.
      try {
        loader.save(this, filename);

        // Cache status
        saveStatus(PlaylistStatus.SAVED);

        // Broadcast to inform caller that playlist was saved
        Intent bcIntent = new Intent();
        bcIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcIntent.addCategory(CATEGORY_DEFAULT);
        bcIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(bcIntent);

        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // Cache status
    saveStatus(PlaylistStatus.ERROR_SAVING);

    // Build result
    broadcastError(filename, null);
  }

  private void saveStatus (PlaylistStatus status) {
    // Cache status
    this.status = status;
    // Mode 0 is Context.MODE_PRIVATE. commit() writes synchronously, so readStatus elsewhere sees
    // the new value once this returns.
    SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * This reads the last persisted status, which outlives the service. A process killed mid-load
   * keeps reporting LOADING. valueOf throws if the stored name is not a PlaylistStatus constant.
   */
  static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
    PlaylistStatus res = PlaylistStatus.UNKNOWN;
    SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains(PREF_STATUS)) {
        res = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return (res);
  }

  /**
   * @param contextWrapper ContextWrapper to pass to readStatus(ContextWrapper).
   * @return True if service is expanding, false otherwise.
   */
  static boolean isExpanding (ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * @param contextWrapper ContextWrapper to pass to readStatus(ContextWrapper).
   * @return True if service is loading or expanding, false otherwise.
   */
  static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);

    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * @param contextWrapper ContextWrapper to pass to readStatus(ContextWrapper).
   * @return True if service is saving or expanding, false otherwise.
   */
  static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);

    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  /**
   * @param filename Full filename plus type of playlist to load.
   * @return Intent with necessary parameters added to send to start service.
   */
  static Intent createLoadIntent (Context context, String filename) {
    Intent res = new Intent(ACTION_LOAD, null, context, Audio498776_PlaylistManager.class);
    res.putExtra(EXTRA_FILENAME, filename);
    // 0 accepts the cached playlist however old it is; leaving the extra out would apply the
    // one-day default.
    res.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

    return (res);
  }

  /**
   * Broadcasts an error with the current status.
   */
  private void broadcastError (String filename, String playlistId) {
    // The status extra is whatever the caller cached just before. Filename and ID are added only
    // when non-null, so receivers must allow for either to be missing.
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      errorIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(errorIntent);
  }

}
