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
 * The PlaylistManager Service handles the grunt-work involved in saving,
 * fetching and filling out playlists.
 */
public class Audio498777_PlaylistManager extends IntentService {
	/**
	 * Actions are matched with equals() in onStartCommand and onHandleIntent, so senders must use
	 * these exact constants.
	 */
	private static final String ACTION = "com.velvinix.mp3bad.newmusic.Audio498777.PlaylistManager.action.";
	/** Action for loading a Play List */
	public static final String ACTION_LOAD = ACTION + "LOAD";
	/** Action for expanding a Play List */
	public static final String ACTION_EXPAND = ACTION + "EXPAND";
	/** Action for saving a Play List */
	public static final String ACTION_SAVE = ACTION + "SAVE";
	/** Action for cancelling a Play List operation */
	public static final String ACTION_CANCEL = ACTION + "CANCEL";

	private static final String BROADCAST = "com.velvinix.mp3bad.newmusic.Audio498777.PlaylistManager.broadcast.";
	/** Broadcast Action for notifying that a Play List has been loaded */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
	/** Broadcast Action for notifying that a Play List could not be loaded */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	/** Broadcast Action for notifying that a Play List has been expanded */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
	/** Broadcast Action for notifying that a Play List has been saved */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";
	/** Broadcast Action to notify of general errors/state changes */
	public static final String BROADCAST_ERROR = BROADCAST + "ERROR";

	/**
	 * Extra keys use their own prefix, not the one returned by getPrefix(), so build keys only
	 * from these constants.
	 */
	private static final String EXTRA = "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.";
	/** The key uniquely identifying the file being loaded */
	public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
	/** The key uniquely identifying the Play List being expanded */
	public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
	/** The key referring to a resource identifying the Play List tracks */
	public static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
	/** The key referring to a resource identifying the Play List titles */
	public static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	/** The key referring to a resource identifying the Play List descriptions */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	/** The key referring to a resource identifying the Play List track types */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
	/** The key referring to the operation status */
	public static final String EXTRA_STATUS = EXTRA + "STATUS";
	/**
	 * The key for the maximum accepted age of the file being loaded
	 * (in milliseconds)
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
	/**
	 * Only takes effect when EXTRA_FILENAME is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";

	private LocalBroadcastManager broadcaster;
	/**
	 * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread, so
	 * the cancel state shared between them is volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives any one service instance; expand and save both read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio498777_PlaylistManager() {
		super("Audio498777_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * A loader used for saving is left alone, so a write in progress is not marked cancelled on
	 * shutdown.
	 */
	@Override
	public void onDestroy() {
		// Closing down, cancel any pending tasks
		
		if ((status != PlaylistStatus.SAVING) && (loader != null) &&
				(loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs before the intent is queued, so a cancel reaches a load or expand that is still being
	 * handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Flag that cancellation has been requested, stop what
				// we're doing as soon as possible
				
				cancelled = true;
				
				// Cancel loading our file if we can
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.FileState.CANCELLED;
				}
				
				// Cancel expanding our file if we can
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Stop the service now that we've cancelled
				
				stopSelf();
			}
		}
		// The cancel intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileToLoad = intent.getStringExtra(EXTRA_FILENAME);
			// Default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
			final long maxAgeMillisec =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			// Fail if we have no file to load
			
			if ((fileToLoad == null) || "".equals(fileToLoad)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileToLoad, null);
				return;
			}
			
			// Try to load our playlist
			
			final Playlist playList = loadPlaylist(fileToLoad, maxAgeMillisec);
			
			// Handle anything that went wrong with the load
			
			if (cancelled || ((loader != null) && (loader.isCancelled())) ||
					((expander != null) && (expander.isCancelled()))) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileToLoad, null);
			} else if (playList == null) {
				// Status was set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) and goes out
				// with this broadcast.
				broadcastNotLoaded(fileToLoad);
			} else if (playList != null) {
				broadcastLoaded(playList, fileToLoad);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion works on the static current playlist, so a load or expand must have set it
			// first.
			final Playlist basePlaylist = getCurrentPlaylist();
			
			// Fail if there is no Play List to expand
			
			if (basePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String basePlaylistID = basePlaylist.id;
			// Missing resource extras default to 0, which names no resource.
			int filesResID =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResID =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResID =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResID =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name still lets the flag through; savePlaylist then reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(fileName) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// Cancel expanding if we've been asked to
			
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			} else if (basePlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(
							basePlaylist.id,
							basePlaylist.title);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResID);
						String[] titles = resources.getStringArray(titlesResID);
						String[] descriptions =
								resources.getStringArray(descriptionsResID);
						String[] trackTypes =
								resources.getStringArray(trackTypesResID);
						expander.path = basePlaylist.assetFolder;
						expander.shuffleMode = basePlaylist.shuffleMode;
						expander.repeatMode = basePlaylist.repeatMode;
						expander.ownerClassName = basePlaylist.ownerClassName;
						expandedPlaylist = expander.addTracks(
								files,
								titles,
								descriptions,
								trackTypes).build();
					}
				}
			}
			
			// Handle a cancellation that happened while expanding the
			// current Play List
			
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistID);
			}
			
			// Publish the newly expanded Play List
			else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService takes the expanded playlist if it holds the base one; broadcastExpanded
				// then makes it the manager's current one.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					broadcastExpanded(expandedPlaylist);
				}
				if (saveAfterExpanding) {
					// Runs after the broadcast, so the expanded playlist is already current when
					// saved.
					savePlaylist(expandedPlaylist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basePlaylistID);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String fileToSave = intent.getStringExtra(EXTRA_FILENAME);
			// A null current playlist or empty file name ends in an ERROR_SAVING broadcast.
			savePlaylist(getCurrentPlaylist(), fileToSave);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Returns null when the read is cancelled, fails, is stale, or the file is missing; the status
	 * records which.
	 */
	private Playlist loadPlaylist(
			String fileToLoad,
			long maxAgeMillisec) {
		// Start loading our file
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// Taken before the read so time spent reading does not count toward the file's
				// age.
				long timeNow = System.currentTimeMillis();
				loader.load(this, fileToLoad);
				
				// Only go on if the load wasn't cancelled and didn't fail
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Work out whether the Play List file on disk is
					// older than we'd like
					
					long fileAge = timeNow - loader.timestamp;
					// A max age of 0 or less turns the check off. A modification time in the
					// future counts as stale. Example: max 86,400,000 ms and file last modified
					// 90,000,000 ms ago gives STALE.
					if ((maxAgeMillisec > 0) &&
							((fileAge < 0) || (fileAge > maxAgeMillisec))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// Must come before the IOException catch, since FileNotFoundException is a subclass of
			// it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String fileToSave) {
		if ((playlist == null) || (fileToSave == null) ||
				("".equals(fileToSave))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileToSave, null);
			return;
		}
		
		// Save our file
		
		setStatus(PlaylistStatus.SAVING);
		// loader now refers to the writer; onDestroy skips cancelling it while status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, fileToSave);
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, fileToSave);
			broadcaster.sendBroadcast(intent);
			
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Broadcast a failure if we get to this point, something's
		// gone wrong
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileToSave, null);
	}
	
	/**
	 * Persisted with commit(), which writes synchronously, so getStatus in other components sees
	 * it at once. The field also feeds EXTRA_STATUS in broadcasts.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.velvinix.mp3bad.newmusic.Audio498777.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor == null) {
				return;
			}
			editor.putString("STATUS", status.name());
			editor.commit();
		}
	}
	
	/**
	 * Reads the persisted value, so callers need no service instance; UNKNOWN if never set.
	 * Renaming a PlaylistStatus constant makes valueOf throw on a stored old name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.velvinix.mp3bad.newmusic.Audio498777.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Max age 0 turns off the staleness check for this load.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				Audio498777_PlaylistManager.ACTION_LOAD,
				null,
				context,
				Audio498777_PlaylistManager.class);
		intent.putExtra(Audio498777_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio498777_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void broadcastLoaded(Playlist playlist, String filename) {
		Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_LOADED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Made current before broadcasting so receivers can read it through getCurrentPlaylist().
		this.currentPlaylist = playlist;
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(result);
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status so receivers can tell stale, missing and failed loads apart.
		result.putExtra(EXTRA_STATUS, status.name());
		result.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(result);
	}
	
	private void broadcastExpanded(Playlist playlist) {
		Intent result = new Intent();
		result.setAction(BROADCAST_PLAYLIST_EXPANDED);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		this.currentPlaylist = playlist;
		result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(result);
	}
	
	/**
	 * File name and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			result.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			result.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(result);
	}
	
	/**
	 * Matches the root of the action and broadcast prefixes and the preferences file name, but not
	 * the extra keys.
	 */
	public static String getPrefix() {
		return "com.velvinix.mp3bad.newmusic.Audio498777.PlaylistManager.";
	}
}
