/*
 * Shows a list of audio tracks in a RecyclerView with play, pause, skip, shuffle, repeat and seek
 * controls, and hands playback to a bound AudioService and downloads to a bound AudioCacheService.
 * onCreate builds the playlist from resource arrays or asks Audio498774_PlaylistManager to load or
 * expand it. onStart binds both services and registers local broadcast receivers, and onStop saves
 * the playlist, unbinds and unregisters. The manager passes results back through its static
 * loaded-playlist slot and broadcasts that PlaylistManagerReceiver handles. Shuffle and repeat
 * modes are kept in shared preferences and copied onto both the activity's playlist and the
 * service's playlist.
 */
package com.velvinix.mp3bad.newmusic;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity showing a list of audio items and controls for playing them.
 */
public class Audio498774 extends AndromoActivity 
                         implements View.OnClickListener, 
                                    PlaylistAdapter.PlaylistItemClickListener, 
                                    PlaylistAdapter.ContextMenuListener
{
    /**
     * Holds -1 until onCreate resolves it once through AppInfo; the share paths use it to name the
     * app when no track text is available.
     */
    int appNameResId = -1;

    private static boolean enabled = true;
    /**
     * Static, so one helper serves every instance of this activity; the only use here is the
     * parent-reachability check.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper, passing the "material" style name along with this
        // activity.
        return activityHelper.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio498774_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        // onCreate calls methods on the recycler view without a null check, so this layout must
        // contain R.id.recycler; it must also hold the music_controls ViewStub and the control
        // button ids.
        setContentView(R.layout.audio_main);
    }

    /**
     * The body is empty and super is not called, so the superclass's handling of the user-leave
     * hint never runs for this activity.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Holds the action code (1 ringtone, 2 notification, 3 alarm) of a sound request that is
     * waiting for a dialog, a permission answer or the settings screen; -1 means nothing is
     * pending. Every completion or cancel path sets it back to -1.
     */
    private int pendingPermissionRequest = -1; // track request in progress
    /**
     * Playlist index that the pending sound request applies to, -1 when none; onActivityResult
     * only continues the request when both this and pendingPermissionRequest are not -1.
     */
    private int pendingTrackIndex = -1; // passed to callback
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's current playlist. After the player service connects, this can become the same
     * object the service holds (see onServiceConnected), so changes made here can reach what the
     * service plays.
     */
    private Playlist playlist;
    
    // Audio service
    private AudioService audioService;
    /**
     * Taken from the cache service's binder in cacheConnection; cacheServiceBound tells whether
     * the connection is still up.
     */
    private AudioCacheService cacheService;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The running cache check started by syncCache; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private BackgroundTask backgroundTask;
    
    // View for displaying info about the current track
    private View trackInfoView;
    
    // Track data for displaying track info
    int trackInfoScrollY;
    /**
     * The track info strings are cached in fields so that dialog 2 can be filled again after the
     * activity is recreated; onSaveInstanceState writes them and onCreate reads them back.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info lookup is in progress, or null. onSaveInstanceState stores it only when
     * it is non-null, and onCreate treats its presence as a sign that a lookup was running before
     * recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader (metadata, asset info or cover art); the progress dialog's cancel
     * listener and onDestroy cancel it.
     */
    InfoLoaderTask trackInfoTask;
    /**
     * URL that isNewTrackHtml compares against to decide whether a live stream's metadata must be
     * fetched again; it is saved and restored with instance state.
     */
    volatile String lastTrackHtml;

    /**
     * A single Toast reused by showToast, so quick repeated messages replace the shown text
     * instead of queueing one toast after another.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause, previous and next buttons and the time and title text; applyColors
     * overwrites it.
     */
    private int themeColor = -536870913;
    /**
     * Tint for the shuffle and repeat buttons in their inactive state; updateShuffleIcon and
     * updateRepeatIcon switch to themeColor when a mode is on.
     */
    private int accentColor = -536870913;
    /**
     * Background of the music controls, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int swatchColor;
    
    /**
     * Mirrors the last text passed to setTrackTitle. Several places compare it with the no_track
     * string to decide whether the title needs replacing, and it survives recreation through the
     * saved bundle.
     */
    private String statusText;
    
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called, so onStart does not bind twice while a connection is still on its
     * way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * syncCache only runs when both this and serviceBound are true.
     */
    private boolean cacheServiceBound;    
    /**
     * Set when showRefreshing is called before the refresh menu item exists; onCreateOptionsMenu
     * checks it and starts the progress view once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it to true only on
     * the expandable-playlist paths.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;  
    
    /**
     * True while the track info dialog is meant to be showing; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Chooses between having the playlist manager load or expand the playlist and building it
     * directly from resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and the player connection start track 0 if the player is idle, then
     * clear the flag.
     */
    private boolean resumePending;

    /**
     * Feature switches read by onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu
     * to offer or hide the ringtone, notification, alarm, share and share-menu entries.
     */
    private boolean ringtoneEnabled = true;    
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;    
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;    

    /**
     * The visibility that the blink runnable applies on its next run; it flips after each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on
     * that thread; showTrackInfo and onPrepareDialog use it for dialog work.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    
    private LocalBroadcastManager broadcastManager;    

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever runs
     * first with both a playlist and a service, refreshList or onServiceConnected, consumes it and
     * sets it back to -1.
     */
    private int autoPlayTrack = -1;
    
    /**
     * Null until onCreateOptionsMenu runs, and null again when that menu has no refresh entry;
     * showRefreshing and hideRefreshing only touch the action view when it is set.
     */
    private MenuItem refreshMenuItem;
        
    private static String getEventName()
    {
        // Lower-cases the type name and adds a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    
//************* Activity lifecycle events **************//
    
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        
        // Must be set before onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio498774_activity_title);
        // Inflate the music controls before they are used
        final ViewStub musicControlsViewStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is only present before it has been inflated. With setInflatedId(View.NO_ID) the
        // inflated view keeps whatever id its layout root declares, so later lookups reach the
        // inflated controls and not the stub id.
        if (musicControlsViewStub != null)
        {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsViewStub.inflate();
            
            if (musicControlsView == null)
            {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }
        
        // The play and pause buttons are cached in fields and looked up only when null;
        // updatePlayButtons uses the same lazy pattern, so either method may fill them first.
        if (indicatorPlay == null)
        {
            indicatorPlay = (ImageButton)findViewById(R.id.play);
        }
        if (indicatorPlay != null)
        {
            indicatorPlay.setOnClickListener(this);
        }
        
        if (indicatorPause == null)
        {
            indicatorPause = (ImageButton)findViewById(R.id.pause);
        }
        if (indicatorPause != null)
        {
            indicatorPause.setOnClickListener(this);
        }
        
        // The previous, next, shuffle and repeat buttons are not cached; each gets this activity
        // as its click listener, and onClick dispatches on the view id.
        ImageButton indicatorPrev = (ImageButton)findViewById(R.id.prev);
        if (indicatorPrev != null)
        {
            indicatorPrev.setOnClickListener(this);
        }
        
        ImageButton indicatorNext = (ImageButton)findViewById(R.id.next);
        if (indicatorNext != null)
        {
            indicatorNext.setOnClickListener(this);
        }
        
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }
        
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setOnClickListener(this);
        }
 
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that changes to the adapter's content do not change the view's own
        // size, so it can skip laying out the container again when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Set when the saved bundle holds a pending track item, which means an info lookup was
        // running before recreation; it affects the maximum playlist age chosen below.
        boolean gettingTrackInfo = false;
        
        // The bundle is non-null only on recreation, and its keys must match those written in
        // onSaveInstanceState.
        if (icicle != null)
        {
            showingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            lastTrackHtml = icicle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)icicle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                gettingTrackInfo = true;
            }
            
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
            
            statusText = icicle.getString("StatusText");
            // The last status text is shown at once, so the title does not go blank while the
            // service is reconnecting.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        if (intent != null)
        {
            // A missing extra gives -1, which means no track is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        resumePending = false;
        
        // If the manager is already loading or expanding, for example one started before a
        // rotation, no second request is sent; PlaylistManagerReceiver handles the result when it
        // arrives.
        if (!Audio498774_PlaylistManager.isLoadingOrExpanding(this)) 
        {
            // Whether the playlist can be expanded is decided from the track type and file
            // resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio498774_track_types, R.array.Audio498774_track_files);

            if (playlistExpandable)
            {
                // Load the saved playlist; it is expanded if it can't be loaded
                needRefreshAction = true;
                // The maximum age 86400000 ms is 24 hours (24 × 60 × 60 × 1000). While the info
                // dialog is showing or an info lookup is pending, 0 is passed as the maximum age
                // instead.
                loadPlaylist(
                    (!showingTrackInfo && !gettingTrackInfo) ? 
                        86400000L : 
                        0L);
            }
            else
            {
                // Playlist can't be expanded; build it from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);    
                // The same path is set in expandPlaylist, so a playlist built here and one
                // produced by the manager carry the same path.
                builder.path = "Audio498774/playlist_869205_647135_498774";
                // addTracks reads the file, title, description and type arrays and returns the
                // expander that is configured and built next.
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Audio498774_track_files, R.array.Audio498774_track_titles, R.array.Audio498774_track_descriptions, R.array.Audio498774_track_types);
                // Modes come from the saved preferences, so a newly built playlist starts with the
                // user's last shuffle and repeat choice.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();  
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // On a first onCreate the player service is not bound yet (binding starts in
                // onStart), so refreshList only installs the adapter; any requested auto-play
                // waits for onServiceConnected.
                refreshList();
            }
        }
        else
        {
            // A load or expand is in progress; the broadcast receivers handle the result
            if (icicle == null)
            {
                // Only on a fresh start; after recreation both flags were already restored from
                // the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio498774_track_types, R.array.Audio498774_track_files);                
                needRefreshAction = playlistExpandable;
            }
            // Show the progress indicator if it's expanding
            if (Audio498774_PlaylistManager.isExpanding(this))
            {
                // The menu does not exist yet at this point, so this only sets
                // startProgressWhenReady for onCreateOptionsMenu to act on.
                showRefreshing();
            }
        }        
        
        // Make MEDIA STREAM the volume for the up/down keys	    
        setVolumeControlStream(AudioManager.STREAM_MUSIC);		
        
        // Initialize ad slot
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Keep track of rotation
        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // The rotation at creation time is recorded in lastRotation.
            lastRotation = display.getRotation();
        }
        
        // Initially colors will just be the default theme colors
        applyColors(-1);
    }
    
    //***** Colors *****//
    
    private void applyColors(int rgba)
    {
        // -1 is the sentinel for using the toolbar theme's text color; when the theme attribute
        // resolves to 0, themeColor keeps its previous value. Because -1 is also opaque white as
        // an int, a caller cannot pass opaque white as an explicit color.
        if (rgba == -1)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        }
        else
        {
            themeColor = rgba;
        }
        
        // The accent starts as themeColor and becomes the toolbar theme's secondary text color,
        // derived from themeColor, when that theme exists.
        accentColor = themeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), themeColor);
        }
        
		// SRC_IN keeps each icon's shape (its alpha) and replaces its pixels with the given color.
		ImageView indicatorPlay = (ImageView)findViewById(R.id.play);
		if (indicatorPlay != null)
		{
			indicatorPlay.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView indicatorPause = (ImageView)findViewById(R.id.pause);
		if (indicatorPause != null)
		{
            indicatorPause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		
        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(themeColor);
        }
        
        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(themeColor);
        }
        
        ImageView indicatorPrev = (ImageView)findViewById(R.id.prev);
        if (indicatorPrev != null)
        {
            indicatorPrev.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView indicatorNext = (ImageView)findViewById(R.id.next);
        if (indicatorNext != null)
        {
            indicatorNext.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        
        // Shuffle and repeat start in the accent color; their icon update methods switch to
        // themeColor when the mode is on.
        ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(themeColor);
        }
        
    }    
    
    @Override
    protected void onToolbarSwatchReady(int rgbaPrimary, int rgbaSecondary)
    {
        // A primary of -1 means no swatch is available, and the controls background is left
        // unchanged.
        if (rgbaPrimary != -1)
        {
            swatchColor = rgbaPrimary;
            LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
            if (view != null)
            {
                view.setBackgroundColor(swatchColor);
            }
        }
 
        // The secondary color is passed even when it is -1, in which case applyColors falls back
        // to the theme colors.
        applyColors(rgbaSecondary);
    }    
    
    //***** Activity lifecycle *****//
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // The player type is read again from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
    
        // Binding only happens when neither a connection nor a bind in progress exists, so calling
        // onStart again without an onStop between does not bind a second time.
        if (!serviceBound && !serviceBinding)
        {
            // Create and bind the service if it doesn't exist
            // If already running, bind to it
            serviceBinding = true;
            // The START action and player type 0 ride along on the bind intent; BIND_AUTO_CREATE
            // creates the service if it is not already running.
            Intent intent = new Intent("com.velvinix.mp3bad.newmusic.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound at the same moment. Its connection and the player's may
            // arrive in either order, and syncCache only starts its work once both have arrived.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Filters for status broadcasts
        if (audioServiceReceiver == null)
        {
    	    // Each receiver is created and registered only when its field is null. onStop
    	    // unregisters it and nulls the field, so every onStart registers a fresh one.
    	    IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.broadcast.STATE_CHANGED");
    	    filter.addAction("com.velvinix.mp3bad.newmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");   
    	    filter.addAction("com.velvinix.mp3bad.newmusic.broadcast.POSITION_CHANGED");   
    	    filter.addAction("com.velvinix.mp3bad.newmusic.broadcast.TRACK_CHANGED");
    	    filter.addAction("com.velvinix.mp3bad.newmusic.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	    audioServiceReceiver = new AudioServiceReceiver();
    	    if (audioServiceReceiver != null)
    	    {
    	        broadcastManager.registerReceiver(audioServiceReceiver, filter);
    	    }
        }
	    
        if (setRingtoneReceiver == null)
        {
	        IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.velvinix.mp3bad.newmusic.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	    
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null)
	        {
	            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
	        }
        }
	    
	    if (playlistManagerReceiver == null)
	    {
    	    // These manager broadcast actions are read back in PlaylistManagerReceiver; a load,
    	    // expand or error result that arrives while no receiver is registered is not delivered
    	    // to this activity.
    	    IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    	    filter.addAction("com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	    filter.addAction("com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    	    filter.addAction("com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	    playlistManagerReceiver = new PlaylistManagerReceiver();
    	    if (playlistManagerReceiver != null)
    	    {
    	        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
    	    }
	    }

        if (audioCacheServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.AudioCache.broadcast.DOWNLOADED");
            // Builds the five further cache actions from a shared prefix, so the filter holds six
            // actions in all, DOWNLOADED among them.
            for (String action : new String[] { "LOADED", "CANCELLED", "DELETED", "ERROR", "ALREADY_IN_CACHE" })
                filter.addAction("com.velvinix.mp3bad.newmusic.AudioCache.broadcast." + action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
	    
        // If the player reference is still held from before onStop, the controls reflect it at
        // once; otherwise they fall back to the idle "no track" state until onServiceConnected
        // calls this again.
        updatePlayerState();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
		
        // Only expandable playlists are refreshed on restart; a playlist built from resources
        // stays as it is.
        if (playlistExpandable)
        {		
	        AdManager.reload();
	
	        // Just trigger the expand or load, the receiver will handle the rest.             
	        PlaylistStatus status = Audio498774_PlaylistManager.getStatus(this);
	        // EXPANDED triggers a new expand and SAVED triggers a load with a 24-hour limit; any
	        // other status leaves the playlist unchanged.
	        if (status == PlaylistStatus.EXPANDED)
	        {
	            expandPlaylist();
	        }
	        else if (status == PlaylistStatus.SAVED)
	        {
	            // Maximum age of 24 hours
	            loadPlaylist(86400000L);
	        }
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    protected void onPause()
    {
        // The list position and player state are written on every pause, so they are stored before
        // the activity can be stopped or its process ended.
        super.onPause();
        
        // Save list position and player state
        saveListState();
        
        // Cleared here, since onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change retains the instance.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() 
    {        
        super.onDelayedAdLoad();
 
        // The ad slot is loaded again when the delayed-load hook fires.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }   
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // No save is started while a save or an expand is in flight; expandPlaylist already asks
        // the manager to save after expanding.
        if (playlistExpandable)
        {
            // Save the playlist in the background
            if (!Audio498774_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }
        
		// cancel(true) may interrupt the background pass, and onPostExecute skips its list update
		// for a cancelled task.
		if (cacheSyncTask != null)
		{
		    cacheSyncTask.cancel(true);
		    cacheSyncTask = null;
		}
        
        // Unbind from the audio service
        if (serviceBound)
        {
            // serviceBinding is reset together with serviceBound so the next onStart binds again.
            // The audioService reference itself is kept until onDestroy.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            // cacheService keeps its reference, but with cacheServiceBound false syncCache will
            // not start a new pass.
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        
        // Unregister the broadcast receivers
        if (audioServiceReceiver != null)
        {
            // Each receiver is unregistered from the same local broadcast manager it was
            // registered on, and its field is nulled so onStart can register a new one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (audioCacheServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        
        // Dropping these makes them be looked up again. A null trackTitle also makes
        // updatePlayerState reload the title from the service's now-playing text on the next call.
        trackTitle = null;
        indicatorSeek = null;
        // Collapses the refresh action view and clears startProgressWhenReady, so no spinner
        // reappears on its own when the menu is rebuilt.
        hideRefreshing();
    }
    
    @Override
    protected void onDestroy()
    {
        // The info loader is cancelled so it stops running for an activity that is being
        // destroyed.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        
        pendingTrackItem = null;
        
        audioService = null;
        
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that this instance is being retained and returns the superclass's object
        // unchanged.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // Stored only when non-null, so onCreate sees the key only when a lookup was really
        // running.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        
        outState.putString("LastBad7Html", lastTrackHtml);
        
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        
        // The scroll offset is captured only while the info dialog is showing and its view exists;
        // otherwise the key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        // The key names written here are exactly those read in onCreate, and both must change
        // together.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);        
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);        
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All restoring happens in onCreate, so this override only calls super.
        super.onRestoreInstanceState(savedInstanceState);
        
        // State restoration is handled in onCreate()
    }

    // Expand the playlist in the playlist manager service and save it afterwards
    private void expandPlaylist()
    {
        // Uses the application context so the request is not tied to this activity instance.
        Intent intent = new Intent("com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio498774_PlaylistManager.class);
        // The playlist built here has only a path, modes and an owner, and no tracks; the resource
        // ids below describe the tracks to the manager. It is placed in the manager's static slot
        // before the service is started.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio498774/playlist_869205_647135_498774";
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist newPlaylist = expander.build();
        
        Audio498774_PlaylistManager.setLoadedPlaylist(newPlaylist);
        
        // FILENAME matches the one used by loadPlaylist and savePlaylist, so the expanded result
        // is saved to the same file a later load reads.
        intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio498774_track_files);
        intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio498774_track_titles);
        intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio498774_track_descriptions);
        intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio498774_track_types);
        intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME", "Audio498774_playlist.json");
        // Asks the manager to save after expanding, which is why onStop skips its own save while
        // an expand is running.
        intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        // The progress view is hidden again when PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        showRefreshing();
    }

    private void refreshList() 
    {
        // Guards calls that arrive before onCreate has found the recycler view.
        if (recyclerView == null)
        {
            return;
        }
        
        // The first call creates the adapter; later calls only swap the playlist into the existing
        // one, keeping its view holders.
        if (recyclerView.getAdapter() == null)
        {
            // This activity is passed three times: as context, as item-click listener and as
            // context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio498774));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
	        
        // Restore list scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Restores the index saved by saveListState, 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
                       
        // Auto-play and resume need both a playlist and a connected player; when one is missing,
        // onServiceConnected handles autoPlayTrack and resumePending instead.
        if (playlist != null && audioService != null)
        {
            // If there was a track index specified in the started intent, play it
            if (autoPlayTrack >= 0)
            {
                boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // The requested track is played only if the player is stopped, or paused on
                // another playlist. For example, when it is paused on this same playlist nothing
                // starts. autoPlayTrack is cleared either way, so the request is used only once.
                if (audioService.isStopped() || 
                    (audioService.isPaused() && !(playingSamePlaylist)))
                {
                    playTrack(autoPlayTrack);
                }
                
                // Clear this
                autoPlayTrack = -1;
                resumePending = false;
            }
            else
            {
                // Resume starts track 0 under the same condition and is also cleared whether or
                // not it played.
                if (resumePending)
                {
                    boolean playingSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || 
                        (audioService.isPaused() && !(playingSamePlaylist)))
                    {
                        playTrack(0);
                    }

                    resumePending = false;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int index) 
    {
        // A negative index, such as RecyclerView's NO_POSITION (-1), is ignored.
        if (index < 0)
        {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Play the specified track
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // The playlist cursor moves even if nothing ends up being sent to the service below.
            playlist.setCurrentIndex(trackIndex);
        }

        // Check for non-null (layout/adapter initialization complete)
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null)
        {
            // Start the service playing the track
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.velvinix.mp3bad.newmusic.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            
            // Clearing the cached title view makes updatePlayerState take the new now-playing
            // text.
            trackTitle = null;
            // Bind to the service if it wasn't already bound
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerState();
            }
        }
    }

    /**
     * Returns the shared preferences for the activity.
     */
    private SharedPreferences getAudioPrefs()
    {
        // A named preferences file used for the shuffle and repeat modes, separate from
        // getPreferences, which stores the list position and player state.
        return getSharedPreferences("com.velvinix.mp3bad.newmusic.AudioActivity", MODE_PRIVATE);
    }

    // Set repeat mode and save it
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText)
    {
        // The new mode is applied to the service, the activity's playlist, the icon and the
        // preferences, in that order.
        if (audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("REPEAT_MODE", newMode.name());
                // commit writes to storage before returning.
                e.commit();
            }
        }

        // The options menu path passes null, so only the button toggles show a toast.
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }
    
    // Set shuffle mode and save it
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText)
    {
        // Entering SHUFFLE draws a new shuffle order; returning to SEQUENTIAL leaves the stored
        // order as it is.
        if (playlist != null)
        {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Sets new shuffle list order
                playlist.shuffle();
            }
        }
        // The service's playlist is reshuffled only when its order does not already match the
        // activity's playlist, as hasSameShuffle reports. With no activity playlist it is always
        // reshuffled. When both fields hold the same object, the activity's shuffle above already
        // set the order.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null ? !servicePlaylist.hasSameShuffle(playlist) : true)
                {
                    // Sets new shuffle list order
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null)
            {
                e.putString("PLAYLIST_MODE", newMode.name());
                e.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Gets the saved repeat mode.
     * 
     * @return The repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // newMode is null only when prefs is null, because valueOf either returns a constant or
        // throws IllegalArgumentException for a stored name that is not one. The playlist or
        // service fallback only applies in that case, and OFF is used when there is neither.
        SharedPreferences prefs = getAudioPrefs();
        Playlist.RepeatMode newMode = (prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null);
        if (newMode == null)
        {
            if (playlist != null)
            {
                newMode = playlist.repeatMode;
            }
            else
            {
                newMode = (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
            }
        }
        return newMode;
    }

    /**
     * Gets the saved shuffle mode.
     * 
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Works like getRepeatMode, with SEQUENTIAL as the default stored name and the final
        // fallback.
        SharedPreferences prefs = getAudioPrefs();
        Playlist.ShuffleMode newMode = (prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null);
        if (newMode == null)
        {
            if (playlist != null)
            {
                newMode = playlist.shuffleMode;
            }
            else
            {
                newMode = (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
            }
        }
        return newMode;
    }
    
    // Remember list position
    private void saveListState()
    {
        if (layoutManager != null)
        {
            // When no row is completely visible the result is NO_POSITION, which is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
        
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null)
                {
                    e.putInt("listIndex", index);

                    // Save player state
                    if (playlist != null)
                    {
                        // Playback state name and current index are saved next to the list
                        // position; refreshList reads back only the position.
                        e.putString("playerState", playlist.playbackState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }        
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
         
        // When enabled, the share entry is forced into the toolbar with its icon; otherwise it is
        // removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
        // The refresh item is kept only when needRefreshAction is set. If showRefreshing was
        // called before the menu existed, the progress view is started now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshing();
            }      
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass's three-argument overload with the inflater already used.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
        
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem submenuItem = null;
        SubMenu submenu = null;

        // Check playlist submenu radio for current mode
        submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null)
        {
            submenu = submenuItem.getSubMenu();
            if (submenu != null)
            {
                // SEQUENTIAL checks the "off" radio; any other mode checks "on".
                Playlist.ShuffleMode mode = getShuffleMode();
                int shuffleModeMenuId = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);
                MenuItem modeMenuItem = submenu.findItem(shuffleModeMenuId);                
                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        
        // Check repeat submenu radio for current mode
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null)
        {
            submenu = submenuItem.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts from "off", so any repeat mode other than ONE_TRACK or ALL_TRACKS leaves
                // the off radio checked.
                int repeatModeMenuId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        repeatModeMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeMenuItem = submenu.findItem(repeatModeMenuId);                
                if (modeMenuItem != null)
                {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        switch (id)
        {
            // For the shuffle radios handled stays false, so after the mode changes the item is
            // still passed on to super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat changes from the menu only apply when a playlist exists; otherwise the
                // item falls through to super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // This entry always shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // Share text is built from the player when it has a track: "listening to" with the
                // now-playing text, unless that is empty or the no_track string, plus the item's
                // URL when shareable. Otherwise it describes the playlist's current item; the app
                // name is the last fallback.
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl())
                    {
                        if (text.length() > 0) text += " ";
                        text += currentItem.url;
                    }
                }
                else if (playlist != null)
                {
                    // -1 means the playlist has no current track.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1)
                    {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                }
                
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                // Sends plain text through ACTION_SEND without wrapping it in a chooser.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
                
            case R.id.refresh:
                // The list position is saved first because the expanded playlist goes through
                // refreshList, which scrolls back to the saved index.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    // Stopping is requested through the service's stop action intent.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        if (handled)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean isPlayingPlaylist()
    {
        // True only when a service is connected and its playlist counts as the same as this one
        // according to isSamePlaylist.
        return audioService != null && playlist != null && 
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int trackIndex) 
    {
        // Menu entries are built only for a valid index. Each entry's item id is the track index
        // and its group id encodes the action, which onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // The track info entry (group 6) appears only when the item exists.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony hardware, as checked by hasTelephony.
            if (ringtoneEnabled && hasTelephony())
            {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }            
            if (shareEnabled)
            {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }

            // Groups 11 to 19 are offered only where their handlers in onContextItemSelected act on this track.
            if (item != null)
            {
                // Without a bound cache service, the empty CacheItem stands in, so download-state
                // checks see no cached entry.
                CacheItem cached = (cacheService != null ? cacheService.getItem(item.url) : CacheItem.empty());
                // A track counts as downloading when it is queued or its download is under way.
                boolean downloading = (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING);
                // current means this playlist is playing, this row is its current track and the
                // player is not stopped; isPlayingPlaylist checks the service first, so
                // audioService is not null when isStopped is called.
                boolean current = isPlayingPlaylist() && playlist.isCurrentTrack(trackIndex) && !audioService.isStopped();
                // Download options are offered only for cacheable, non-live tracks that are not
                // already flagged and not downloading.
                if (item.isCacheable() && !item.type.isLive() && !cached.flagged && !downloading)
                {
                    menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                }
                if (downloading)
                    menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                // Play appears for any row that is not current; resume, pause and stop only for
                // the current row, depending on the player state.
                if (audioService != null && !current)
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
                if (current && audioService.isPaused())
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_resume);
                if (current && audioService.isPlaying())
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                if (current)
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                // Reset needs a service, plus either the current row or a saved progress above 0
                // in the cache.
                if (audioService != null && (current || (cacheService != null && cached.progress > 0)))
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset);
                // Deleting the download is offered only for flagged cache entries.
                if (cached.flagged)
                    menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // In this context menu the item id carries the track index and the group id carries the
        // action. Groups 1 to 4 and 6 match those added in onCreateContextMenu.
        int trackIndex = item.getItemId();
        
        // An id of -1 does not carry a track index, so the item goes to the superclass.
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }      
        
        // Only the default case clears this, so every known group is reported as handled even when
        // its action did nothing.
        boolean handled = true;
        
        // For ringtone, alarm sound, and notification sound, check the permission 
        // for writing settings first.  If it's not granted, a dialog will ask the 
        // user for it.
        switch (item.getGroupId())
        {
            // Sound settings first need the write-settings permission, then storage permission.
            // The chain runs requestWriteSettings, onActivityResult with code 50,
            // requestStoragePermission, then setRingtone directly or through
            // onRequestPermissionsResult.
            case 1:
                // Set ringtone
                if (ringtoneEnabled)
                {
                    if (!canWriteSettings())
                    {
                        requestWriteSettings(1, trackIndex);
                    }
                    else
                    {
                        requestStoragePermission(1, trackIndex);
                    }
                }
                
                break;

            case 2:
                // Set notification sound
                if (notificationEnabled)
                {                
                    if (!canWriteSettings())
                    {
                        requestWriteSettings(2, trackIndex);
                    }
                    else
                    {
                        requestStoragePermission(2, trackIndex);
                    }
                }
                
                break;
                
            case 3:
                // Set alarm sound
                if (alarmEnabled)
                {                
                    if (!canWriteSettings())
                    {
                        requestWriteSettings(3, trackIndex);
                    }
                    else
                    {
                        requestStoragePermission(3, trackIndex);
                    }
                }
                
                break;  
                
            case 4:
                // Sharing builds the describeTrack text for that row and sends it with
                // ACTION_SEND; missing playlist or item produce an error toast instead.
                Intent shareIntent = null;                

                // Share track
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if (trackItem != null)
                        {
                            String text = describeTrack(trackItem);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
                
            // Download then play: builds a PendingIntent for AudioService's PLAY action carrying
            // the track index, player type 0, playlist id, manager action prefix, title and a
            // nested PendingIntent that loads the saved playlist. The cache service receives it to
            // fire when the download completes.
            case 11:
                // Download the track and play it when the download completes
                if (playlist != null) 
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        if (trackItem.isCacheable() && !trackItem.type.isLive())
                        {
                            // Two separate request codes from RequestCodes.next keep the play
                            // PendingIntent and the load PendingIntent distinct, since
                            // PendingIntents with the same request code and matching intents are
                            // treated as one.
                            int playRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = trackItem.title;
                            Intent playIntent = new Intent("com.velvinix.mp3bad.newmusic.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYLIST_MANAGER_PREFIX", Audio498774_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio498774_PlaylistManager.createLoadIntent(this, "Audio498774_playlist.json");
                            playIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent downloadCompleteIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                            if (downloadCompleteIntent != null)
                            {
                                // Uses the bound cache service when present; otherwise the same
                                // request goes to AudioCacheService as a DOWNLOAD intent with the
                                // autoplay extras.
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(trackItem.url, false, true, downloadCompleteIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = 
                                        new Intent("com.velvinix.mp3bad.newmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI", trackItem.url);
                                    downloadIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.AUTOPLAY_INTENT", downloadCompleteIntent);
                                    
                                    startService(downloadIntent);
                                }
                                
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Queues a download without autoplay, under the same cacheable and non-live conditions
            // as group 11.
            case 12:
                // Queue for download
                if (playlist != null) 
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        if (trackItem.isCacheable() && !trackItem.type.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.queueDownload(trackItem.url);
                            }
                            else
                            {
                                Intent downloadIntent = 
                                    new Intent("com.velvinix.mp3bad.newmusic.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI", trackItem.url);
                                downloadIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.AUTOPLAY", false);
                                
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling only works through the bound cache service; without it nothing happens.
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) 
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        cacheService.cancelDownload(trackItem.url);
                    }
                }
                break;  
                
            // Play and resume, group 15 below, both go through playTrack with the row's index.
            case 14:
                // Play track
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
                
            case 15:
                // Play track
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
                
            // Pause is sent only when this row is the current track of the playlist the service is
            // playing; the retry count and auto-play are reset first.
            case 16:
                // Pause playing
                if (audioService != null && playlist != null)
                {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex);
                    if (playing)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
                
            // Stop has the same current-track guard as pause.
            case 17:
                // Stop playing
                if (audioService != null && playlist != null)
                {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(trackIndex);
                    if (playing)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;  
                
            // Reset: on the current row it seeks to 0 and clears the saved progress; on any other
            // row it only clears the saved progress, and only when the cache service is bound. The
            // list is redrawn only when something changed.
            case 18:
                // Reset
                if (audioService != null && playlist != null)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playing = samePlaylist && playlist.isCurrentTrack(trackIndex);

                    boolean changed = false;                     
                    if (playing)
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(trackIndex), 0);
                            changed = true;
                        }
                    }
                    
                    // Refresh the adapter's view of the list                    
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;                
                
            // Deleting a download goes through the bound cache service when present, otherwise
            // through a DELETE intent to AudioCacheService.
            case 19:
                // Clear downloaded
                if (playlist != null) 
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(trackItem.url);
                        }
                        else
                        {
                            Intent clearIntent = 
                                new Intent("com.velvinix.mp3bad.newmusic.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            clearIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI", trackItem.url);
                            
                            startService(clearIntent);
                        }
                    }
                }
                break;
                
            // Track info stores the row's item in pendingTrackItem and shows dialog 3;
            // onPrepareDialog for id 3 starts the lookup.
            case 6:
                // Track info
                if (playlist != null)
                {                    
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        trackItem.type.isLive();
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
                
            default:
                handled = false;
                break;
        }
        
        if (handled)
        {
            return true;
        }        

        return super.onContextItemSelected(item);
    }    
    
    /**
     * requestCode is the action (1 ringtone, 2 notification, 3 alarm) and is also used as the
     * permission request code, so onRequestPermissionsResult can tell the actions apart. The track
     * index waits in pendingTrackIndex until the answer arrives.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex)
    {
        // The action and index are stored first because the answer comes back asynchronously, in
        // the dialog listener or in onRequestPermissionsResult.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE; 
            
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // When a rationale is due, a dialog is shown first. OK requests the permission using
            // the stored action as the request code; cancel, the negative button or any other
            // button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                // Show an explanation to the user asynchronously; after the user
                // sees the explanation, request the permission.
                String msg = getString(
                    R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Show permission request popup.
                                ActivityCompat.requestPermissions(Audio498774.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() 
                {
                    @Override
                    public void onCancel(DialogInterface dialog) 
                    {
                        pendingPermissionRequest = -1; 
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{permission},
                    requestCode);
            }            
        }
        else
        {
            // Already granted: the sound is set at once and the pending request is cleared.
            switch (requestCode)
            {
            case 1: setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
            case 2: setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
            case 3: setRingtone(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            
            pendingPermissionRequest = -1; 
            pendingTrackIndex = -1;
        }
    }
    
    private void showPermissionDialog(
        String permissionRequestMessage,
        final DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        // The same click listener serves both buttons; the listener's which argument tells them
        // apart.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(permissionRequestMessage)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    // Async callback on activity
    @Override
    public void onRequestPermissionsResult(int requestCode, 
                                           String permissions[], 
                                           int[] grantResults)
    {
        // The request code is the action 1, 2 or 3. An empty grantResults, as happens when the
        // request is interrupted, does nothing. Other codes go to the superclass. The pending
        // fields are cleared afterwards whatever the code.
        switch (requestCode)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        
        pendingPermissionRequest = -1; 
        pendingTrackIndex = -1;
    }
    
    private void requestWriteSettings(final int requestCode, final int trackIndex)
    {
        // Stores the action and index, then shows an explanation. OK opens the system
        // write-settings screen for this package with request code 50; the pending fields are
        // cleared only on cancel or the negative button.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        
        // Show an explanation to the user asynchronously; after the user
        // sees the explanation, open the system settings screen.
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open directly on this app's
                        // entry.
                        intent.setData(Uri.parse("package:com.velvinix.mp3bad.newmusic"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() 
        {
            @Override
            public void onCancel(DialogInterface dialog) 
            {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }    
    
    private boolean canWriteSettings() 
    {
        // Settings.System.canWrite exists from API 23; on older versions writing is treated as
        // allowed, so the settings dialog never appears there.
        return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);
    }  
    
    /**
     * The task and pending item are cleared at once. The dialog work is posted to the handler, so
     * it runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem track, final TrackResult metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() 
            {  
                @Override
                public void run()
                {
                    // removeDialog dismisses the progress dialog and discards it, so the next
                    // showDialog(3) creates it again and runs onPrepareDialog, which starts a new
                    // lookup.
                    removeDialog(3);
                    // TrackResult.empty() is compared by reference, as a marker for no metadata.
                    if (metadata != null && metadata != TrackResult.empty())
                    {
                        String separator = System.getProperty("line.separator");
                        
                        // A non-empty song title is placed after a blank line: for title "Radio"
                        // and song "Tune" the result is "Radio", newline, newline, "Tune".
                        if (metadata.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = track.title + separator + separator + metadata.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = track.title;
                        }
                        // The stream block is five lines joined with the line separator: online or
                        // offline, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        trackInfoShoutcast = 
                            getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator + 
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    
                    // Artist, album and year are set empty, so onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // Each newly fetched info starts at the top of the scroll view.
                    trackInfoScrollY = 0;
                    
                    // Showing track info
                    showingTrackInfo = true;
                    // The first showDialog(2) creates the dialog through onCreateDialog; every
                    // showDialog runs onPrepareDialog, which fills it from the fields above.
                    showDialog(2);
                    
                    isNewTrackHtml(track.url);
                }
            });  
        }
    }
    
    private boolean isNewTrackHtml(String url)
    {
        // False for a null URL, so a live item without a URL skips the metadata fetch and is shown
        // with empty metadata.
        return url != null && !url.equals(lastTrackHtml);
    }
        
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialog ids: 2 is the track info dialog and 3 is the progress dialog shown while
        // info loads.
        Dialog dialog = null;
        
        switch (id)
        {
        case 2:
            // Track info dialog
            int trackInfoLayout = R.layout.audio_track_info;
            LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset; it has no parent because the
            // AlertDialog hosts it.
            trackInfoView = factory.inflate(trackInfoLayout, null);
        
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                        // Both OK and cancel clear the flag, so a closed dialog is not reopened
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }) 
                .setOnCancelListener(new DialogInterface.OnCancelListener() 
                {
                    @Override
                    public void onCancel(DialogInterface dialog) 
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
            
        case 3:
            // An indeterminate progress dialog. Cancelling it stops the running loader and removes
            // the dialog, so a later request builds a fresh one; with no loader running, the
            // dialog simply closes.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
            {
                @Override
                public void onCancel(DialogInterface unused) 
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        
                        removeDialog(3);
                    }
                }
            });
            break;
            
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        
        // Runs before every show. For id 2 it fills the info view from the cached fields; for id 3
        // it starts the matching loader.
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)(trackInfoView.findViewById(R.id.title_text));
                if (titleText != null)
                {
                    // An empty or missing title is replaced by the "no title" string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)(trackInfoView.findViewById(R.id.artist_text));
                // Each section (artist, album, year, stream, description) shows its heading,
                // divider line and text only when its text is non-empty; otherwise all three are
                // hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)(trackInfoView.findViewById(R.id.album_text));
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)(trackInfoView.findViewById(R.id.year_text));
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)(trackInfoView.findViewById(R.id.description_text));
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription); 
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout has measured the text;
                        // scrolling before layout would stay at 0. The offset is only restored
                        // when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() 
                            {
                                @Override
                                public void run() 
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // For live tracks, metadata is fetched only when the URL differs from lastTrackHtml;
            // otherwise the info is shown with empty metadata. For other tracks, assets are read
            // through a file descriptor and anything else through a cover art loader using the
            // URL.
            AudioItem newTrackItem = pendingTrackItem;
            if (newTrackItem != null)
            {
                if (newTrackItem.type.isLive())
                {
                    if (isNewTrackHtml(newTrackItem.url))
                    {                        
                        pendingTrackItem = newTrackItem;
                        MetadataTask metadataTask = new MetadataTask(new Audio498774_MetadataLoadCallback(this, newTrackItem));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] { newTrackItem.url });
                    }
                    else
                    {
                        showTrackInfo(newTrackItem, TrackResult.empty());
                    }
                }
                else
                {
                    pendingTrackItem = newTrackItem;
                    if (newTrackItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio498774_CoverLoadCallback(this, newTrackItem));
                        trackInfoTask = assetInfoTask;
                        try
                        {
                            String trackFile = newTrackItem.url;
                            String assetDir = (playlist != null) ? playlist.assetFolder : null;
                            // The asset folder is prefixed only when it is non-empty: folder
                            // "music" and URL "a.mp3" give "music/a.mp3", while an empty folder
                            // gives "a.mp3".
                            String filepath = (assetDir != null && !"".equals(assetDir) ? (assetDir + "/") : "") + trackFile;
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // then clears the task and pending item and posts the asset error
                            // callback.
                            AssetFileDescriptor assetFile = getAssets().openFd(filepath);
    
                            assetInfoTask.execute(new AssetFileDescriptor[] { assetFile });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio498774_AssetErrorCallback(this, newTrackItem));
                            }
                        }
                    }
                    else
                    {
                        CoverArtLoader coverArtTask = new CoverArtLoader(new Audio498774_CoverLoadCallback(this, newTrackItem));
                        trackInfoTask = coverArtTask;
                        coverArtTask.execute(new String[] { newTrackItem.url });
                    }
                }
            }
            else
            {
                // With no pending item there is nothing to look up, so the progress dialog is
                // removed at once and the failure toast shown.
                if (handler != null)
                {
                    // With no pending item there is nothing to fetch, so only the failure callback
                    // is posted.
                    handler.post(new Audio498774_TrackInfoErrorCallback(this));
                }
            }
        }
    }        
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // 50 is the request code used by requestWriteSettings. The settings screen's result code
        // is not used; the permission is checked directly instead.
        if (requestCode == 50) 
        {
            if (canWriteSettings()) 
            {
                // Granted!
                if (pendingPermissionRequest != -1 && 
                    pendingTrackIndex != -1) 
                {
                    // Write access is now granted, so the stored request moves on to the
                    // storage-permission step.
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } 
            else 
            {
                pendingPermissionRequest = -1; 
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }    
    
    private boolean hasTelephony()
    {
        // Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE means the device
        // has no phone radio.
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            int phoneType = tm.getPhoneType();
            hasTelephony = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }
    
    private void setRingtone(final int trackIndex, final int type)
    {
        AudioItem item = null;

        // Is external drive mounted?
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        // getTypeLabel throws for any type other than ringtone, notification or
                        // alarm; the callers here pass only those three.
                        String typeName = getTypeLabel(type);
                        String error = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Start the service to save the file and set it
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                        setRingtoneIntent.putExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtoneIntent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getTypeLabel(type);
            String error = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    private String getTypeLabel(int type)
    {
        String typeName = null; 
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return typeName;
    }

    // Builds the "listening to" share text for a track
    private String describeTrack(AudioItem item)
    {
        // Uses the title, or the URL when the title is empty, or "" when both are empty. Only when
        // a title exists does it add the present artist, album and year in parentheses plus a
        // shareable URL. For example, title "Song", artist "A" and year "1999" give "Song (A,
        // 1999)". The result is always wrapped in the listening_to string.
        String trackTitle = "";
        if (item != null)
        {
            trackTitle = item.title;
            if (trackTitle == null || trackTitle.length() == 0)
            {
                // Track has no title, use its URI
                trackTitle = item.url;
                if (trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = "";
                }
            }
            else
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
    
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackTitle += " (";
                    if (hasArtist)
                    {
                        trackTitle += artist;
                        if (hasAlbum)
                        {
                            trackTitle += ", " + album;
                        }
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackTitle += album;
                        if (hasYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                
                if (item.hasShareableUrl())
                {
                    if ( trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += item.url;
                }
            }
        }
        
        return getString(R.string.listening_to, trackTitle);
    }
     
//************ Button & seekbar handling/updating ***************//

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            // Click handling dispatches on the view id; all playback commands are intents to the
            // connected service's class.
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Start the service playing
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.velvinix.mp3bad.newmusic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is playing this playlist it moves to the previous track.
                // Otherwise only the local cursor moves and the list is redrawn, without playing
                // anything.
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // Like previous, but the cursor advances with the MANUAL reason.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // This will do the update
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                // This will do the update
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }    
    
    private void showRefreshing()
    {
        // When the menu item exists its action view is expanded; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }
    
    private void hideRefreshing()
    {
        // Clears the remembered request even when no menu item exists yet.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }        
        startProgressWhenReady = false;
    }    
    
    /**
     * View references are looked up lazily by their setters; onStop clears trackTitle and
     * indicatorSeek so they are found again later.
     */
    private ImageButton indicatorPlay;
    private ImageButton indicatorPause;
    private TextView trackTitle;
    private SeekBar indicatorSeek;
    private TextView timeTotal;
    private TextView timeCurrent;    
    
    /**
     * Each run of this runnable flips the current-time view between visible and invisible;
     * BlinkHandler decides when it runs.
     */
    private BlinkHandler blinkHelper = new BlinkHandler(new Runnable()
    {
        @Override
        public void run()
        {
            // Flip the current time view between visible and invisible
            if (timeCurrent != null)
            {
                if (blinkVisible)
                {
                    timeCurrent.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                
                blinkVisible = !blinkVisible;
            }
        }
    });    
    
    // Make sure the player UI reflects the state of the player 
    private void updatePlayerState()
    {
        // The seek bar is looked up again on every call because onStop clears the cached
        // reference.
        indicatorSeek = (SeekBar)findViewById(R.id.seekbar);
        if (indicatorSeek != null)
        {
            // The active branch applies only when the service is playing this playlist; anything
            // else shows the idle controls.
            if (audioService != null && isPlayingPlaylist())
            {
                indicatorSeek.setEnabled(true);
                if (audioService.hasTrack()) 
                {
                    // The maximum is the duration in milliseconds, the same unit as the positions
                    // set as progress.
                    indicatorSeek.setMax(audioService.getDuration());
                    // The title is refreshed from the service when the title view was not cached
                    // yet, when no status is set, or when the status is the no_track string.
                    if (trackTitle == null ||
                        statusText == null || 
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int msec = audioService.getCurrentPosition();
                    // -1 means the position is not known, shown as 0:00.
                    if (msec != -1)
                    {
                        indicatorSeek.setProgress(msec);
                        setCurrentTime(TimeFormatter.format(msec));
                    }
                    else
                    {
                        indicatorSeek.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    msec = audioService.getDuration();
                    if (msec != -1)
                    {
                        setTotalTime(TimeFormatter.format(msec));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }
                    
                    if (audioService.isPlaying())
                    {
                        // The one-second progress loop starts only while playing; progressUpdater
                        // then schedules itself again.
                        indicatorSeek.postDelayed(progressUpdater, 1000);
                    }
                }
                else 
                {
                    indicatorSeek.setProgress(0);
                }
                
                // Only user drags seek. The service is asked to seek only while it is playing this
                // playlist, but the time label follows the drag in any case.
                indicatorSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) 
                    {
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) 
                    {
                    }
                    
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                
                // audioService is not null in this branch, since isPlayingPlaylist checked it.
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                // Idle state: seek bar disabled, play button shown, times 0:00, "no track" title,
                // no blinking, list redrawn.
                indicatorSeek.setEnabled(false);
                indicatorSeek.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis)
    {
        // The maximum age is in milliseconds; the result arrives as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.action.LOAD", null, this, Audio498774_PlaylistManager.class);
        intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME", "Audio498774_playlist.json");
        intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void savePlaylist()
    {
        // The current playlist is put in the manager's static slot before the service starts; the
        // file name matches loadPlaylist.
        Intent intent = new Intent("com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.action.SAVE", null, this, Audio498774_PlaylistManager.class);
        intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME", "Audio498774_playlist.json");
        Audio498774_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    
    // Refresh the seekbar every second while playing
    private Runnable progressUpdater = new Runnable() 
    {        
        @Override
        public void run()
        {
            // Runs every second while playing and stops rescheduling itself once the player is no
            // longer playing. A -1 position is passed to setProgress, which SeekBar clamps to its
            // minimum, and the label shows 0:00.
            if (audioService != null && indicatorSeek != null)
            {
                int msec = audioService.getCurrentPosition();
                if (msec != -1)
                {
                    indicatorSeek.setProgress(msec);
                    setCurrentTime(TimeFormatter.format(msec));
                }
                else
                {
                    indicatorSeek.setProgress(msec);
                    setCurrentTime("0:00");
                }
                
                if (audioService.isPlaying()) 
                {
                    indicatorSeek.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    
    // Show either the play or the pause button
    private void updatePlayButtons(boolean isPlaying)
    {
        // The pause button shows only when the player is playing this playlist; anything else
        // shows play.
        boolean isActuallyPlaying = (isPlaying && isPlayingPlaylist());
        if (indicatorPlay == null)
        {
            indicatorPlay = (ImageButton)findViewById(R.id.play);
        }
        if (indicatorPlay != null)
        {
            if (isActuallyPlaying)
            {
                indicatorPlay.setVisibility(View.GONE);
            }
            else
            {
                indicatorPlay.setVisibility(View.VISIBLE);
            }
        }
        
        if (indicatorPause == null)
        {
            indicatorPause = (ImageButton)findViewById(R.id.pause);
        }
        if (indicatorPause != null)
        {
            if (isActuallyPlaying)
            {
                indicatorPause.setVisibility(View.VISIBLE);
            }
            else
            {
                indicatorPause.setVisibility(View.GONE);
            }
        }
    }
    
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {            
            switch (mode)
            {
                // SEQUENTIAL restores the shuffle drawable in the accent color; SHUFFLE keeps the
                // current drawable and tints it with themeColor.
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            switch (mode)
            {
                // OFF uses the repeat drawable in the accent color, ONE_TRACK the repeat-one
                // drawable in themeColor, and ALL_TRACKS the repeat drawable in themeColor.
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The later SRC_IN filter replaces this colorPrimary filter, so the ALL_TRACKS
                    // icon ends up in themeColor.
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            // The toast is created once with empty text and then reused for every message.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time)
    {
        if (timeTotal == null)
        {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null)
        {
            timeTotal.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (timeCurrent == null)
        {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null)
        {
            timeCurrent.setText(time);
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the title view cannot be found, so later checks still
        // see the latest text.
        statusText = title;
        
        if (trackTitle == null)
        {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitle != null)
        {
            trackTitle.setText(title);
        }
    }
    
    private void stopBlink()
    {
        // Blinking is stopped and the time shown again only once the time view has been found;
        // before that this does nothing.
        if (blinkHelper != null && timeCurrent != null)
        {
            blinkHelper.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }    

    // Carries the service's current track over to the new playlist and hands the playlist to the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // When the service's playlist does not match the current one but is the same playlist as
        // the new one, the service's current track is carried over to the new playlist by index.
        // The new playlist then takes the service's playback state and is handed to the service.
        // If the service holds a different playlist, nothing is changed.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.clearCache();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    
                    int previousTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if it points at the item the service is
                    // playing. For example, index 3 whose item equals the current item stays 3;
                    // otherwise the new playlist is searched for that item, then for its URL.
                    if (previousTrackIndex == -1 || 
                        !AudioItem.sameTrack(
                            servicePlaylist.getItem(previousTrackIndex),
                            audioService.getCurrentItem()))
                    {
                        AudioItem newPlayingItem = audioService.getCurrentItem();
                        if (newPlayingItem != null)
                        {
                            // Look for same element
                            previousTrackIndex = newPlaylist.indexOf(newPlayingItem);
                            if (previousTrackIndex == -1)
                            {
                                // Look for the same audio URI
                                previousTrackIndex = newPlaylist.indexOf(newPlayingItem.url);
                            }
                        }
                        else
                        {
                            previousTrackIndex = -1;
                        }
                    }
                    
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(previousTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(previousTrackIndex);
                    }
                }
                
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            
            // Reached when the service has no playlist or its playlist matches or is the same as
            // the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

//************* Service connections ***************//
    
    // Receive notifications from AudioService    
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            
            // All service broadcasts are ignored unless the service is playing this activity's
            // playlist.
            if (!isPlayingPlaylist())
            {
                return;
            }
                        
            if ("com.velvinix.mp3bad.newmusic.broadcast.STATE_CHANGED".equals(action)) 
            {
                String playbackStateStr = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.STATE");
                intent.getIntExtra("com.velvinix.mp3bad.newmusic.extra.PLAYER_TYPE", 0);

                // valueOf throws IllegalArgumentException for a state name that is not a constant,
                // and NullPointerException when the extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateStr);
                switch (playbackState) 
                {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the position to zero.
                    case Preparing:
                        // Show the track that is being prepared
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        
                        updatePlayButtons(true);
                        stopBlink();
                        if (indicatorSeek != null)
                        {
                            indicatorSeek.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing runs the full update, which also starts the one-second progress
                        // loop.
                        updatePlayerState();
                        updatePlayButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        // Paused shows play and starts the time view blinking.
                        updatePlayButtons(false);
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets position and time and shows play; the title is blanked
                        // unless it already reads "no track".
                        if (indicatorSeek == null)
                        {
                            indicatorSeek = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (indicatorSeek != null)
                        {
                            indicatorSeek.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }    
                
                // The list is redrawn after any state change so the rows reflect the current track
                // and state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.velvinix.mp3bad.newmusic.broadcast.POSITION_CHANGED".equals(action))
            {
                if (indicatorSeek != null)
                {
                    // A missing position extra counts as 0.
                    int msec = intent.getIntExtra("com.velvinix.mp3bad.newmusic.extra.SEEK_POSITION", 0);
                    indicatorSeek.setProgress(msec);
                    setCurrentTime(TimeFormatter.format(msec));
                }
            }
            else if ("com.velvinix.mp3bad.newmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. When the player is stopped and the title
                // is not already no_track, the new text is replaced by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }       
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.velvinix.mp3bad.newmusic.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.velvinix.mp3bad.newmusic.broadcast.ERROR".equals(action))
            {
                // Show the error message as the track title
                String errorMessage = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.ERROR_MESSAGE");
                // An error message replaces the track title; a missing message leaves the title
                // unchanged.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
            
        }
    }
    
    /**
     * Receive notifications from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
            String action = intent.getAction();
            // Both ringtone outcomes are received but not acted on.
            if ("com.velvinix.mp3bad.newmusic.SetRingtoneService.RINGTONE_SET".equals(action)) 
            {
            }
            else if ("com.velvinix.mp3bad.newmusic.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receive notifications from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        }
    }

    /**
     * Listener for AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() 
    { 
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            // The service runs in our own process, so its binder gives direct access to it
            LocalBinder binder = (LocalBinder)service;
            // The player and cache services are reached through a LocalBinder's reference. The
            // cache is selected before the per-activity cache file is merged into it, and the
            // state check starts only after both calls.
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheServiceBound = true;
            
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio498774_cache.dat");
            syncCache();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) 
        {
            // Only the bound flag is cleared; the cacheService reference remains, but syncCache
            // will not start.
            cacheServiceBound = false;
            backgroundTask = null;
        }
    };

    /**
     * Listener for AudioService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() 
    { 
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            // The service runs in our own process, so its binder gives direct access to it
            LocalBinder binder = (LocalBinder)service;
            // After the connection the controls are brought up to date, and the time blinks if
            // this playlist is paused.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            
            // Make sure player status is updated
            updatePlayerState();
            
            // Blink if paused.
        	if (audioService != null)
        	{
        	    if (isPlayingPlaylist())
        	    {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                    	if (blinkHelper != null)
                    	{
                    		blinkHelper.start();
                    	}
                    }
        	    }
        	}

            if (playlist != null && audioService != null)
            {
                // If the service has no playlist hand it ours; otherwise use the
                // service's playlist if it is the same one
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one. A service playlist
                // that is the same playlist is adopted instead, so the activity, adapter and
                // service share one object.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else 
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                    	playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                
                // Handles an auto-play or resume request left over because the service was not
                // connected when refreshList ran; each request is used only once.
                if (autoPlayTrack >= 0)
                {
                    // Play requested track if request pending
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                }
                else 
                {
                    if (resumePending)
                    {
                        playTrack(0);
                        resumePending = false;
                    }
                }                
            }

            // Icons follow the saved modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            // Connections may arrive in either order; whichever arrives second starts the cache
            // check.
            syncCache();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) 
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;            
        }
    };

    // Once both services are connected, the cache entries are checked against the files and the player
    private void syncCache()
    {
        // Runs only when both services are connected; the owner is set before execute because the
        // background pass reads its fields.
        if (serviceBound && cacheServiceBound)
        {
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }
    
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> 
    {
        /**
         * The activity whose playlist and services the pass reads and updates.
         */
        Audio498774 owner;
        
        @Override
        protected Boolean doInBackground(Object... params) 
        {
            boolean changed = false;
            // Without a playlist or cache service, nothing is checked and false is returned.
            if (owner.playlist != null && owner.cacheService != null)
            {
                boolean isCaching = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null)
                {
                    boolean isPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.none() stands in, so no
                    // row counts as playing.
                    AudioItem playingTrack = (isPlaylist ? owner.audioService.getCurrentItem() : AudioItem.none());
                    
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                    
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String filename = item.url;
                            boolean isTrackPlaying = item.sameTrack(playingTrack);
                            
                            // Check whether the cached items actually exist and update their state
                            if (owner.cacheService.isStored(filename)) 
                            {
                                CacheItem fileItem = owner.cacheService.getItem(filename);
                                
                                // A flagged entry is unflagged when caching is off or its file is
                                // missing. A DOWNLOADED entry that is not flagged becomes flagged
                                // if its file exists, otherwise its state is reset to NONE.
                                if (fileItem.flagged)
                                {
                                    // Clear the pinned flag if the cached file is missing
                                    boolean playable = (isCaching && owner.cacheService != null && fileItem.filePath != null && fileItem.filePath.length() > 0 &&
                                                        new File(fileItem.filePath).exists());
                                    if (!playable)
                                    {
                                        changed = true;
                                        owner.cacheService.setFlagged(filename, false);
                                    }
                                }
                                else if (fileItem.state == CacheItem.CacheState.DOWNLOADED)
                                {                                    
                                    // Pin the item if its file exists, otherwise reset its state
                                    boolean playable = (isCaching && owner.cacheService != null && fileItem.filePath != null && fileItem.filePath.length() > 0 &&
                                                        new File(fileItem.filePath).exists());
                                    changed = true;
                                    if (playable) 
                                    {
                                        owner.cacheService.setFlagged(filename, true);
                                    } 
                                    else 
                                    {
                                        owner.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                
                                CacheItem.CacheState state = fileItem.state;
                                // With auto-download on, queued cacheable non-live items are
                                // queued again. A PLAYING or STREAMING state left on a row that is
                                // not playing from this playlist becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Queue the download again
                                    boolean canDownload = (item.isCacheable() && !item.type.isLive());
                                    if (canDownload) 
                                    {
                                        owner.cacheService.queueDownload(item.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                          state == CacheItem.CacheState.STREAMING) &&
                                         (!isPlaylist || !isTrackPlaying))
                                {
                                    changed = true;
        
                                    // Clear PLAYING or STREAMING status
                                    owner.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                }
                            }
            
                            // The row the service is playing gets STREAMING or PLAYING while
                            // playing and PAUSED while paused, taken from the service's state.
                            if (isPlaylist && isTrackPlaying) 
                            {
                                if (owner.audioService.isPlaying()) 
                                {
                                    changed = true;                                    
                                    if (owner.audioService.isStreaming()) 
                                    {
                                        owner.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                    } 
                                    else 
                                    {                                            
                                        owner.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (owner.audioService.isPaused()) 
                                {
                                    changed = true;
                                    owner.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }        
                    }
                }
                else
                {
                    // No audio service, only check the cached states
                    int count = owner.playlist.size();
                    // Without a player, only the flag and DOWNLOADED checks run; play states are
                    // left as they are.
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }
                        
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String filename = item.url;

                            if (owner.cacheService.isStored(filename)) 
                            {
                                CacheItem fileItem = owner.cacheService.getItem(filename);

                                if (fileItem.flagged)
                                {
                                    // Clear the pinned flag if the cached file is missing
                                    boolean playable = (isCaching && owner.cacheService != null && fileItem.filePath != null && fileItem.filePath.length() > 0 &&
                                                        new File(fileItem.filePath).exists());
                                    if (!playable)
                                    {
                                        changed = true;
                                        owner.cacheService.setFlagged(filename, false);
                                    }
                                }
                                else if (fileItem.state == CacheItem.CacheState.DOWNLOADED)
                                {                                    
                                    // Pin the item if its file exists, otherwise reset its state
                                    boolean playable = (isCaching && owner.cacheService != null && fileItem.filePath != null && fileItem.filePath.length() > 0 &&
                                                        new File(fileItem.filePath).exists());
                                    changed = true;
                                    if (playable) 
                                    {
                                        owner.cacheService.setFlagged(filename, true);
                                    } 
                                    else 
                                    {
                                        owner.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                            }
                        }
                    }                    
                }
            }            
            
            // True when any cache state was written, which tells onPostExecute to redraw the list.
            return changed;
        }
        
        @Override
        protected void onPostExecute(Boolean changed) 
        {
            // A cancelled pass does not touch the list.
            if (isCancelled())
            {
                return;
            }
            
            if (changed && owner.recyclerView != null)
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() 
        {
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: true when the service has no playlist
                // or holds the same playlist as the old one.
                boolean syncService = (audioService != null && 
                                      (audioService.getPlaylist() == null || 
                                       audioService.getPlaylist().isSamePlaylist(playlist)));
                // The modes are read before the replacement, so the loaded playlist takes the
                // saved modes rather than those stored with it.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                
                Playlist newPlaylist = Audio498774_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    
                    // The freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();

                	if (syncService)
                	{
                		audioService.setPlaylist(playlist);
                		audioService.retryCount = 0;                        		
                	}

                	// Update play/pause indicators and time indicators
                	updatePlayerState();
                    
                    // Blink if paused.
                	if (audioService != null)
                	{
                	    // Once the controls are updated, the time blinks if this playlist is
                	    // paused.
                	    if (isPlayingPlaylist())
                	    {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                            	if (blinkHelper != null)
                            	{
                            		blinkHelper.start();
                            	}
                            }
                	    }
                	}
                }
                
                return;
            }               
            
            // No saved playlist could be loaded, so an expand is started; its result arrives as
            // PLAYLIST_EXPANDED.
            if ("com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {                   
                // No saved playlist is available, so expand it
                expandPlaylist();                
                return;
            }               
            
            if ("com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {   
            	// Same handling as a load, but without a save, because expandPlaylist asked the
            	// manager to save after expanding; the progress view is hidden afterwards.
            	boolean syncService = (audioService != null && 
	                                      (audioService.getPlaylist() == null || 
	                                       audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getShuffleMode();
                
	            Playlist newPlaylist = Audio498774_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null)
                {
                	playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);
	                
	                refreshList();
	                updateShuffleIcon(getShuffleMode());
	                updateRepeatIcon(getRepeatMode());
                    
                    if (syncService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;                         
                    }                    
                }
 
                hideRefreshing();
                return;
            }

            if ("com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            }
            
            if ("com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status name in the extra selects the error; valueOf throws for a name that
                // is not a PlaylistStatus constant.
                String errorCode = intent.getStringExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.STATUS");
                
                if (errorCode != null)
                {                
                    PlaylistStatus status = PlaylistStatus.valueOf(errorCode);
                    switch (status)
                    {
                    case ERROR_SAVING:
                        return;
                    case ERROR_LOADING:
                        return;
                    case ERROR_EXPANDING:
                        // Only an expand error needs the progress view hidden; save and load
                        // errors are ignored.
                        hideRefreshing();
                        return;
                    default:
                        break;
                    }
                }                   
            }
        }
    }
}
