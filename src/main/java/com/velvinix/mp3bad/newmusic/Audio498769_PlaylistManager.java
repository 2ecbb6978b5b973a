/*
 * Runs playlist work on an IntentService worker thread, picked by the intent action: load a saved
 * playlist file, expand the current playlist with tracks from string-array resources, or save the
 * current playlist. The static currentPlaylist carries results between requests, so EXPAND and
 * SAVE act on whatever the last successful LOAD or EXPAND stored, or what setCurrentPlaylist set.
 * Each step records its state both in the status field and in a private SharedPreferences file,
 * which the static getStatus helpers read from other components. Outcomes go out as local
 * broadcasts, and AudioService is told of each loaded or expanded playlist. A CANCEL intent is
 * caught in onStartCommand, which flags the running loader or expander.
 */
package com.velvinix.mp3bad.newmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests run one at a time on the worker thread, while onStartCommand and onDestroy run on the
 * main thread; the volatile fields below are what the two threads share.
 */
public class Audio498769_PlaylistManager extends IntentService {

	/**
	 * FILENAME names the SharedPreferences file that holds the status, and STATUS is its key
	 * there.
	 */
	public static final String
		FILENAME = "com.velvinix.mp3bad.newmusic.Audio498769.PlaylistManager",
		STATUS = "STATUS" ;

	// On-the-fly loaded or expanded playlist
	private static Playlist currentPlaylist ;

	/**
	 * Lets other code seed the playlist that a later EXPAND or SAVE request reads.
	 */
	static void setCurrentPlaylist ( Playlist playlistIn )
	{
		currentPlaylist = playlistIn ;
	}
	
	static Playlist getCurrentPlaylist ()
	{
		return currentPlaylist ;
	}

	/**
	 * Replaced on each load or save (loader) or expand (expander), and read from the main thread
	 * by onDestroy and onStartCommand to cancel the work that the worker thread is running.
	 */
	private volatile Playlist.PlaylistLoader loader ;
	private volatile Playlist.PlaylistExpander expander ;
	/**
	 * Holds the last value written by setStatus; broadcasts report it by name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent and never cleared, so any LOAD or EXPAND that this instance still
	 * handles afterwards ends as cancelled.
	 */
	private volatile boolean cancelled ;
	
	private LocalBroadcastManager broadcaster ;
	
	public Audio498769_PlaylistManager ()
	{
		super ( "Audio498769_PlaylistManager" ) ;
	}

	@Override public void onCreate ()
	{
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy ()
	{
		// If destroyed mid-loading or expanding, kill the loader/expander
		if ( ( status != PlaylistStatus.SAVING )
				&& loader != null && ( loader.isRunning() || loader.isPending() ) )
		{
			loader.state = Playlist.PlaylistLoader.FileState.CANCELLED ;
		}
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override public int onStartCommand ( Intent intent, int flags, int startId )
	{
		// Runs before the intent is queued, so a cancel takes effect while onHandleIntent is still
		// busy with an earlier request; the queued CANCEL intent then reaches onHandleIntent and
		// does nothing.
		if ( intent != null && ACTION_CANCEL.equals ( intent.getAction() ) )
		{
			cancelled = true ;

			if ( loader != null )
			{
				loader.state = Playlist.PlaylistLoader.FileState.CANCELLED ;
			}
			if ( expander != null )
			{
				expander.cancel();
			}
	
			stopSelf();
		}
			
		return super.onStartCommand ( intent, flags, startId ) ;
	}
	
	@Override protected void onHandleIntent ( Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
		
			if ( ACTION_LOAD.equals ( action ) )
			{
				setStatus ( PlaylistStatus.LOADING ) ;
				
				final String filename = intent.getStringExtra ( EXTRA_FILENAME ) ;
				// When the extra is absent, the maximum age is one day (86,400,000 ms);
				// createLoadIntent passes 0 instead.
				final long maxAgeMillisecs = intent.getLongExtra ( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS ) ;
				
				final Playlist playlist ;
				
				if ( filename != null && ! "".equals ( filename ) )
				{
					playlist = loadPlaylist ( filename, maxAgeMillisecs ) ;
				}
				else
				{
					// Nothing to do without a filename
					setStatus ( PlaylistStatus.ERROR_LOADING ) ;
					broadcastError ( filename, null ) ;
					return ;
				}
				
				// Checked after the load returns, so a cancel that arrived during the load
				// discards even a successful result.
				if ( cancelled || ( ( loader != null ) && loader.isCancelled() )
							|| ( ( expander != null ) && expander.isCancelled() ) )
				{
					setStatus ( PlaylistStatus.CANCELLED_LOADING ) ;
					broadcastError ( filename, null ) ;
					return ;
				}
				
				// loadPlaylist leaves this null for NOT_FOUND, STALE or ERROR_LOADING; the status
				// name sent lets receivers tell these apart.
				if ( playlist != null )
				{
					final Intent messageIntent = new Intent() ;
					messageIntent.setAction ( BROADCAST_PLAYLIST_LOADED ) ;
					messageIntent.addCategory ( Intent.CATEGORY_DEFAULT ) ;

					// Stored before broadcasting, so a receiver that reacts by sending EXPAND or
					// SAVE finds this playlist.
					currentPlaylist = playlist ;
					messageIntent.putExtra ( EXTRA_FILENAME, filename ) ;
					messageIntent.putExtra ( EXTRA_PLAYLIST_ID, playlist.id ) ;
					broadcaster.sendBroadcast ( messageIntent ) ;
				}
				else
				{
					final Intent messageIntent = new Intent() ;
		            messageIntent.setAction ( BROADCAST_PLAYLIST_NOT_LOADED ) ;
		            messageIntent.addCategory ( Intent.CATEGORY_DEFAULT ) ;
					messageIntent.putExtra ( EXTRA_STATUS, status.name() ) ;
					messageIntent.putExtra ( EXTRA_FILENAME, filename ) ;
		            broadcaster.sendBroadcast ( messageIntent ) ;
				}
			}
			else if ( ACTION_EXPAND.equals ( action ) )
			{
				setStatus ( PlaylistStatus.EXPANDING ) ;
				
				Playlist playlist ;
				
				// Preserve playlistID to report in any ensuing error messages
				final Playlist unexpandedPlaylist =
						Audio498769_PlaylistManager.getCurrentPlaylist() ;
				if ( unexpandedPlaylist == null )
				{
					setStatus ( PlaylistStatus.ERROR_EXPANDING ) ;
					broadcastError ( null, null ) ;
					return ;
				}
				final String unexpandedPlaylistId = unexpandedPlaylist.id ;
				
				// Each id defaults to 0, so all four extras must be supplied. The arrays are
				// passed to addTracks() in this order.
				final int filesResId = intent.getIntExtra
					( EXTRA_FILES_RES_ID, 0 ) ;
				final int titlesResId = intent.getIntExtra
					( EXTRA_TITLES_RES_ID, 0 ) ;
				final int descriptionsResId = intent.getIntExtra
					( EXTRA_DESCRIPTIONS_RES_ID, 0 ) ;
				final int trackTypesResId = intent.getIntExtra
					( EXTRA_TRACK_TYPES_RES_ID, 0 ) ;
				
				final String saveToFilename = intent.getStringExtra
					( EXTRA_FILENAME ) ;
				
				// A missing filename still asks for saving, which then reports the error
				final boolean saveAfterExpanding =
						( ! "".equals ( saveToFilename ) )
							&& intent.getBooleanExtra
								( EXTRA_SAVE_AFTER_EXPANDING, false ) ;
				
				// Only the flag is checked here; a cancel that arrives during addTracks is caught
				// by the expander check after building.
				if ( cancelled )
				{
					setStatus ( PlaylistStatus.CANCELLED_EXPANDING ) ;
					broadcastError ( null, unexpandedPlaylist.id ) ;
					return ;
				}
				else
				{
					final Resources resources = getResources();
					
					if ( resources != null )
					{
						// Seeded with the unexpanded playlist's id and title; its asset folder,
						// shuffle and repeat modes and owner class are copied onto the expander
						// before the tracks are added.
						expander =
								new Playlist.PlaylistExpander
									( unexpandedPlaylist.id,
											unexpandedPlaylist.title ) ;
						if ( expander != null )
						{
							final String[] files =
								resources.getStringArray ( filesResId ) ;
							final String[] titles =
								resources.getStringArray ( titlesResId ) ;
							final String[] descriptions =
								resources.getStringArray ( descriptionsResId ) ;
							final String[] trackTypes =
								resources.getStringArray ( trackTypesResId ) ;
								
							expander.path = unexpandedPlaylist.assetFolder ;
							expander.shuffleMode = unexpandedPlaylist.shuffleMode ;
							expander.repeatMode = unexpandedPlaylist.repeatMode ;
							expander.ownerClassName = unexpandedPlaylist.ownerClassName ;
							
							playlist = expander.addTracks ( files, titles, descriptions, trackTypes ).build() ;
						}
						else
						{
							playlist = null ;
						}
					}
					else
					{
						playlist = null ;
					}
				}

				// A cancel from the main thread may land while tracks are added, so the result is
				// dropped here even when one was built.
				if ( ( expander != null ) && expander.isCancelled() )
				{
					setStatus ( PlaylistStatus.CANCELLED_EXPANDING ) ;
					broadcastError ( null, unexpandedPlaylistId ) ;
					return ;
				}
				
				if ( playlist != null )
				{
					setStatus ( PlaylistStatus.EXPANDED ) ;
					
					// Hand the expanded playlist to AudioService
					AudioService.onPlaylistExpanded ( playlist ) ;
					
					final Intent messageIntent = new Intent() ;
		            messageIntent.setAction
		            	( BROADCAST_PLAYLIST_EXPANDED ) ;
		            messageIntent.addCategory ( Intent.CATEGORY_DEFAULT ) ;
					
					// Replaces the stored playlist, so a following SAVE writes the expanded
					// version.
					currentPlaylist = playlist ;
					messageIntent.putExtra
						( EXTRA_PLAYLIST_ID, playlist.id ) ;
		            broadcaster.sendBroadcast(messageIntent);
				}
				else
				{
					setStatus
						( PlaylistStatus.ERROR_EXPANDING ) ;
					broadcastError ( null, unexpandedPlaylistId ) ;
					return ;
				}
				
				// Saving runs in the same request after the EXPANDED broadcast, so receivers see
				// expanded first and then saved or an error.
				if ( saveAfterExpanding )
				{
					savePlaylist ( playlist, saveToFilename ) ;
				}
			}
			else if ( ACTION_SAVE.equals ( action ) )
			{
				// Set before saving, so onDestroy will not mark the save's loader cancelled.
				setStatus ( PlaylistStatus.SAVING ) ;
				
				// currentPlaylist in this case is the one to save
				final Playlist playlist = Audio498769_PlaylistManager.currentPlaylist ;
				final String filename = intent.getStringExtra
					( EXTRA_FILENAME ) ;
				
				// A null current playlist or a missing filename ends as ERROR_SAVING inside
				// savePlaylist.
				savePlaylist ( playlist, filename ) ;
			}
			else if ( ACTION_CANCEL.equals ( action ) )
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}
	
	/**
	 * Accepts the file only if its timestamp lies within maxAgeMillisecs of the moment before
	 * loading began. With the default of 86,400,000 ms, a file stamped 2 hours earlier (delta
	 * 7,200,000) is FRESH and one 25 hours old is STALE. A timestamp ahead of the clock gives a
	 * negative delta and is also STALE. The method sets the status for each outcome and returns
	 * null unless the file is FRESH.
	 */
	private Playlist loadPlaylist
		( final String filename, final long maxAgeMillisecs )
	{
		Playlist playlist = null ;
		
		// Published in the field before loading, so the main thread can cancel it mid-load.
		loader = new Playlist.PlaylistLoader() ;
		if ( loader != null )
		{
			try
			{
				final long millisecs = System.currentTimeMillis() ;
				loader.load ( this, filename ) ;
				if ( ! loader.isCancelled ()
						&& ( ! loader.hasFailed() ) )
				{
					final long deltaMillisecs =
						millisecs - loader.timestamp ;

					// A non-positive maximum age accepts a playlist of any age
					if ( ( maxAgeMillisecs <= 0 )
							|| ( ( deltaMillisecs >= 0 )
								&& ( deltaMillisecs <= maxAgeMillisecs ) ) )
					{
						playlist = loader.toPlaylist ( this ) ;
	
						setStatus ( PlaylistStatus.FRESH ) ;
						
						// AudioService hears of the playlist before onHandleIntent sends the
						// LOADED broadcast.
						AudioService.onPlaylistLoaded ( playlist ) ;
					}
					else
					{
						setStatus ( PlaylistStatus.STALE ) ;
					}
				}
				else if ( loader.hasFailed () )
				{
					setStatus ( PlaylistStatus.ERROR_LOADING ) ;
				}
			}
			catch ( FileNotFoundException e )
			{
				setStatus ( PlaylistStatus.NOT_FOUND ) ;
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus ( PlaylistStatus.ERROR_LOADING ) ;
			}
		}
		
		return playlist ;
	}

	/**
	 * Wraps the playlist in a PlaylistLoader and writes it. Success sends PLAYLIST_SAVED with the
	 * filename; missing input or an IOException sends an error broadcast with status ERROR_SAVING.
	 */
	private void savePlaylist
		( final Playlist playlist, final String filename )
	{
		// Report an error if there is no playlist or no filename
		
		if ( playlist == null || filename == null ||
				"".equals ( filename ) )
		{
			setStatus ( PlaylistStatus.ERROR_SAVING ) ;
			broadcastError ( filename, null ) ;
			return ;
		}
		
		// Repeated here because the EXPAND path reaches this method with status EXPANDED; without
		// SAVING, onDestroy would cancel this loader.
		setStatus ( PlaylistStatus.SAVING ) ;
		loader = new Playlist.PlaylistLoader ( playlist ) ;
		if ( loader == null )
		{
			return ;
		}

		try
		{
			loader.save ( this, filename ) ;

			// saved successfully!
		
			setStatus ( PlaylistStatus.SAVED ) ;
			
			final Intent intent = new Intent() ;
		    intent.setAction ( BROADCAST_PLAYLIST_SAVED ) ;
		    intent.addCategory ( Intent.CATEGORY_DEFAULT ) ;
			intent.putExtra ( EXTRA_FILENAME, filename ) ;
		    broadcaster.sendBroadcast ( intent ) ;
		}
		catch ( IOException e )
		{
			e.printStackTrace() ;

			setStatus ( PlaylistStatus.ERROR_SAVING ) ;
			broadcastError ( filename, null ) ;
		}
	}
	
	/**
	 * commit() writes synchronously on the worker thread, so the stored status is current before
	 * any broadcast that follows it is sent.
	 */
	private void setStatus ( final PlaylistStatus statusIn )
	{
		status = statusIn ;
		
		SharedPreferences sharedPrefs = getSharedPreferences ( FILENAME, Context.MODE_PRIVATE ) ;
		if ( sharedPrefs != null )
		{
			final SharedPreferences.Editor editor = sharedPrefs.edit() ;
			if ( editor != null )
			{
				editor.putString ( STATUS, statusIn.name() ) ;
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status stored by setStatus, which persists across service instances; returns
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus ( final ContextWrapper ctxWrapper )
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN ;
		
		SharedPreferences sharedPrefs =
				ctxWrapper.getSharedPreferences ( FILENAME, Context.MODE_PRIVATE ) ;
		if ( sharedPrefs != null )
		{
			if ( sharedPrefs.contains ( STATUS ) )
			{
				final String statusStr =
						sharedPrefs.getString
							( STATUS, PlaylistStatus.UNKNOWN.name() ) ;
				result = PlaylistStatus.valueOf ( statusStr ) ;
			}
		}
		
		return result ;
	}
	
	/**
	 * Each helper reads the stored status once; for example, a stored EXPANDING makes all three
	 * true, while SAVING is true only for isSavingOrExpanding.
	 */
	static boolean isExpanding ( final ContextWrapper ctxWrapper )
	{
		return ( getStatus ( ctxWrapper ) == PlaylistStatus.EXPANDING ) ;
	}

	static boolean isLoadingOrExpanding ( final ContextWrapper ctxWrapper )
	{
		final PlaylistStatus status = getStatus ( ctxWrapper ) ;
		
		return ( status == PlaylistStatus.LOADING )
				|| ( status == PlaylistStatus.EXPANDING ) ;
	}
	
	static boolean isSavingOrExpanding ( final ContextWrapper ctxWrapper )
	{
		final PlaylistStatus status = getStatus ( ctxWrapper ) ;
		
		return ( status == PlaylistStatus.SAVING )
				|| ( status == PlaylistStatus.EXPANDING ) ;
	}
	
	// Builds a LOAD intent whose maximum age of 0 accepts a playlist of any age

	static Intent createLoadIntent
		( final Context context, final String filename )
	{
		final Intent intent = new Intent
			( Audio498769_PlaylistManager.ACTION_LOAD,
					null, context, Audio498769_PlaylistManager.class ) ;

		intent.putExtra ( Audio498769_PlaylistManager.EXTRA_FILENAME, filename ) ;
		// Must be a long: getLongExtra in onHandleIntent would not read an int extra and would
		// fall back to the one-day default.
		intent.putExtra ( Audio498769_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L ) ;
		
		return intent ;
	}
	
	/**
	 * Carries the current status name, plus the filename or playlist id only when they are
	 * non-null; the EXPAND path, for example, passes only the playlist id.
	 */
	private void broadcastError
		( final String filename, final String playlistId )
	{
		final Intent intent = new Intent() ;
	    intent.setAction ( BROADCAST_ERROR ) ;
	    intent.addCategory ( Intent.CATEGORY_DEFAULT ) ;
		intent.putExtra ( EXTRA_STATUS, status.name() ) ;
		if ( filename != null )
		{
			intent.putExtra ( EXTRA_FILENAME, filename ) ;
		}
		if ( playlistId != null )
		{
			intent.putExtra ( EXTRA_PLAYLIST_ID, playlistId ) ;
		}
	    broadcaster.sendBroadcast ( intent ) ;
	}


	/**
	 * Actions and broadcasts share this prefix, while extra keys use the separate EXTRA_PREFIX
	 * below, which does not begin with it.
	 */
	public static final String
		ACTION_PREFIX = "com.velvinix.mp3bad.newmusic.Audio498769.PlaylistManager." ;
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX ;
	}
	
	public static final String
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD" ;
	
	public static final String
		EXTRA_PREFIX = "com.velvinix.mp3bad.newmusic.PlaylistManager.extra." ;

	public static final String
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS" ;

	public static final String
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND" ;
	
	public static final String
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE" ;

	/**
	 * Broadcast actions nest under the action prefix, and every broadcast here also carries the
	 * default category.
	 */
	public static final String
			BROADCAST_PREFIX = ACTION_PREFIX + "broadcast." ;
			
	public static final String
			BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
			BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR" ;
	
	public static final String
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;

}
