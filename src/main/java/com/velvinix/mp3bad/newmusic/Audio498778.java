/*
 * Shows one playlist of audio tracks in a RecyclerView and drives their playback through a bound
 * AudioService, with a second bound AudioCacheService for per-track downloads. The playlist comes
 * either straight from resource arrays or, when it is expandable, from the
 * Audio498778_PlaylistManager service, whose load and expand results arrive as local broadcasts
 * handled by PlaylistManagerReceiver. onStart binds both services and registers four local
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so every callback
 * depends on the playlist, audioService and audioCacheService fields. Playback buttons and context
 * menu entries send action intents to the services, and state broadcasts from AudioService update
 * the seek bar, title and play/pause buttons. Once both services are connected, syncCache starts
 * PlaylistCacheTask to reconcile cache entries with files on disk and with the player.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.velvinix.mp3bad.newmusic.AudioService.PlaybackState;
import com.velvinix.mp3bad.newmusic.CacheItem.CacheState;
import com.velvinix.mp3bad.newmusic.Playlist.RepeatMode;
import com.velvinix.mp3bad.newmusic.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists the tracks of a playlist and controls their playback.
 */
public class Audio498778 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    // Base class overrides
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Whether the toolbar's up navigation can reach a parent is answered by the shared static
        // helper, keyed by the "material" string rather than by anything in this instance.
        return helper.isParentReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * A value of -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and the
     * share actions pass it to AppInfo.getAppName to build the fallback "listening to" text.
     */
    int themeColor = -1;  // default
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
  
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio498778_activity_title);
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * The body is empty and super is not called, so the base class's handling of the user-leave
     * hint never runs for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing intentionally
    }
    
    private static String getAnalyticsEventName() {
        // Lowercasing the fixed literal gives the event name "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    
    // Constants
    
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog:
     * DIALOG_GETTING_TRACK_INFO shows the progress dialog and starts the fetch, DIALOG_TRACK_INFO
     * shows the finished result.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    
    /**
     * Context menu group ids; each entry is added with the track index as its item id, so
     * onContextItemSelected switches on the group to pick the action and reads the track from the
     * item id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_LOAD = 11;
    private static final int MENU_GROUP_LOAD_INTO_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_START = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_REMOVE_FROM_CACHE = 19;
    
    // permission request codes (also the pending sound type)
    private static final int REQUEST_RINGTONE = 1;
    /**
     * These values serve both as the requestCode given to ActivityCompat.requestPermissions and as
     * the value kept in pendingPermissionType, so onRequestPermissionsResult can switch on the
     * request code to choose ringtone (1), notification (2) or alarm (3).
     */
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;
    
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound assignment, and it stays apart from the permission codes 1 to 3.
     */
    private static final int INTENT_REQUEST_MANAGE_WRITE_SETTINGS = 50;
    
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; passed as the maximum age when asking the playlist
     * manager to load the saved playlist file.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;  // one day
    
    /**
     * Named preference file read by getActivityPreferences for the repeat and shuffle modes; the
     * shuffle mode is stored under the "PLAYLIST_MODE" key.
     */
    private static final String PREFS_NAME = "com.velvinix.mp3bad.newmusic.AudioActivity";
    private static final String PREF_PLAYER_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYER_SHUFFLE_MODE = "PLAYLIST_MODE";
    
    /**
     * Keys in the per-activity getPreferences file written by savePlaybackState; only the list
     * index is read back, by refreshPlaylistAdapter to restore the scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    
    /**
     * Keys for the instance-state Bundle written in onSaveInstanceState and read back in onCreate
     * when the activity is recreated.
     */
    private static final String PREF_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PREF_LAST_BAD7_HTML = "LastBad7Html";
    private static final String PREF_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PREF_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PREF_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PREF_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PREF_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PREF_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PREF_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String PREF_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String PREF_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PREF_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String PREF_STATUS_TEXT = "StatusText";
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    
    /**
     * needRefreshAction decides whether the options menu keeps its refresh item;
     * startProgressWhenReady remembers a spinner request made before that menu item existed;
     * playlistIsExpandable selects the manager-driven load path.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean playlistIsExpandable;
    private boolean autoPlayPending;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when absent; refreshPlaylistAdapter or
     * the service connection callback plays it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    
    /**
     * Kept so onStop can cancel a reconciliation task that is still running.
     */
    private PlaylistCacheTask cacheStatusTask;
    
    private int toolbarBackgroundColor;
    /**
     * Default tint colors until applyToolbarColors replaces them from the toolbar theme or swatch;
     * primary tints buttons and text, secondary tints the inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Set when a configuration-change instance is being retained and cleared again in onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService so a later onStart that runs before the connection
     * callback does not bind a second time; serviceBound flips to true in onServiceConnected.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Hold the sound type and track index across the rationale dialog, the permission prompt and
     * the system settings screen; -1 in either means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private BackgroundTask cacheConnection;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Track info dialog state: whether the dialog is up, the item whose info is being fetched, and
     * the running fetch task; all three are saved or cleared across recreation and destruction.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackInfoItem;
    InfoLoaderTask trackInfoTask;
    /**
     * Holds the url string compared by isNewHtml; restored from the instance Bundle in onCreate.
     */
    volatile String lastHtml;
    /**
     * Also saved in the Bundle so the title text survives recreation before the service
     * reconnects.
     */
    private String statusText;  // last text shown as track title
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    private View trackInfoView;
    /**
     * Flipped on each blinker run so the current-time text alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;  // toggle state when blinking
    /**
     * Contents shown by the track info dialog; onPrepareDialog hides any section whose text is
     * null or empty, and the scroll offset is restored after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * A Handler made with no arguments uses the looper of the creating thread, here the main
     * thread, so runnables posted from fetchTrackInfo run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;  // not yet set
    
    private static boolean keepState = true;
    /**
     * Static, so one helper instance is shared by every instance of this activity.
     */
    private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // A swatch color of -1 means no swatch, leaving the music controls background as it was.
        if (swatchColor != -1) {
            toolbarBackgroundColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarBackgroundColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }
    
    private void applyToolbarColors(int toolbarColor) {
        // A toolbar color of -1 means take the text color from the theme's toolbar_theme
        // attribute; when that attribute resolves to 0, primaryColor keeps its previous value.
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = toolbarColor;
        }
        
        // secondary color for the shuffle and repeat indicators
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }
        
        // SRC_IN keeps each icon's alpha but replaces its color, so the play, pause, previous and
        // next icons take on primaryColor whatever their drawable color.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        
    }
    
    // Lifecycle
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // onCreate inflates the controls, wires the listeners, restores saved state, then obtains
        // the playlist by one of three paths depending on whether the playlist manager is busy and
        // whether the playlist needs expanding.
        super.onCreate(savedInstanceState);
        // Every receiver in this activity is registered with this local manager, so only
        // broadcasts sent inside the app reach them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio498778_activity_title);
        
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID as the inflated id, the inflated controls keep the id given in the
            // music_controls layout instead of being renamed.
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayButtons toggles them often; the
        // other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }
        
        boolean restoringTrackInfo;
        // Saved state exists only on recreation; restoringTrackInfo becomes true when the info
        // dialog was showing or its fetch was still pending, which later changes the playlist load
        // age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(PREF_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastHtml = savedInstanceState.getString(PREF_LAST_BAD7_HTML);
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(PREF_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;  // track info was still being fetched
            }
            trackInfoTitle = savedInstanceState.getString(PREF_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(PREF_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(PREF_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(PREF_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(PREF_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(PREF_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PREF_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(PREF_STATUS_TEXT);
            if (statusText != null) {
                // Restores the title text right away so the controls show it before the audio
                // service reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(PREF_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(PREF_NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PREF_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        
        Intent intent = this.getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the playlist manager is idle, an expandable playlist is loaded from its saved file
        // and a plain one is built from resource arrays on the spot; when it is busy, no new
        // request is made and the result arrives later through PlaylistManagerReceiver.
        if (!Audio498778_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                R.array.Audio498778_track_types,
                R.array.Audio498778_track_files);
            if (playlistIsExpandable) {
                // playlist needs expanding
                needRefreshAction = true;
                // Example: a fresh start with no track info gives a maximum age of 86,400,000 ms;
                // recreation while the info dialog is showing or loading passes 0 instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                // playlist can be loaded from res
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio498778/playlist_869205_647135_498778";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                    R.array.Audio498778_track_files,
                    R.array.Audio498778_track_titles,
                    R.array.Audio498778_track_descriptions,
                    R.array.Audio498778_track_types);
                // Shuffle and repeat modes come from the saved preferences and are set before
                // build so the new playlist starts in the user's last modes.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Without saved state the flags are computed fresh; with saved state they were already
            // restored from the Bundle above.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio498778_track_types,
                    R.array.Audio498778_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // Only an expansion shows the refresh spinner; a plain load in progress does not.
            if (Audio498778_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the toolbar theme, not a swatch, supply the initial tint colors.
        applyToolbarColors(-1);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // onStart binds both services and registers the local receivers; each receiver field is
        // null after onStop, so every start registers exactly one of each.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action and player type 0 go with the bind intent; BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent intent = new Intent("com.velvinix.mp3bad.newmusic.audio.action.START", null, Audio498778.this, AudioService.class);
            intent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same branch, so it is bound whenever the audio
            // service binding starts.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.broadcast.STATE_CHANGED");
            filter.addAction("com.velvinix.mp3bad.newmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.velvinix.mp3bad.newmusic.broadcast.POSITION_CHANGED");
            filter.addAction("com.velvinix.mp3bad.newmusic.broadcast.TRACK_CHANGED");
            filter.addAction("com.velvinix.mp3bad.newmusic.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);  // register receiver with local manager
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.velvinix.mp3bad.newmusic.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);  // register receiver with local manager
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.Audio498778.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.velvinix.mp3bad.newmusic.Audio498778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.velvinix.mp3bad.newmusic.Audio498778.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.velvinix.mp3bad.newmusic.Audio498778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.velvinix.mp3bad.newmusic.Audio498778.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);  // register receiver with local manager
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.AudioCache.broadcast.DOWNLOADED");
            // Adds five actions to the DOWNLOADED one the filter was created with, six cache
            // broadcast actions in all.
            for (String action : new String[] { "LOADED", "CANCELLED", "DELETED", "ERROR", "ALREADY_IN_CACHE" })
                filter.addAction("com.velvinix.mp3bad.newmusic.AudioCache.broadcast." + action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        // Runs before the services connect, so it usually shows the disabled state;
        // onServiceConnected calls updateControls again once the audio service is available.
        updateControls();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: a status of EXPANDED starts a new
        // expansion with saving, and SAVED reloads the saved file with the one-day age limit.
        if (playlistIsExpandable) {
            AdManager.reload();
            PlaylistStatus playlistStatus = Audio498778_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();  // autosave after expanding
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state on every pause, so a later
        // refreshPlaylistAdapter can scroll back to where the list was.
        savePlaybackState();
        retainingInstance = false;
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // The current playlist is written out unless the manager is already saving or expanding,
        // which avoids a second write racing the first.
        if (playlistIsExpandable) {
            if (!Audio498778_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // serviceBinding is reset with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);  // unregister receiver with local manager
            this.audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);      // unregister receiver with local manager
            this.setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);  // unregister receiver with local manager
            this.playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }
        // Clearing these cached views makes the next updateControls look them up again, and the
        // null title view makes it rewrite the track title.
        trackTitleView = null;
        seekBar = null;
        
        stopRefreshSpinner();
    }
    
    @Override
    protected void onDestroy() {
        // A pending fetch is cancelled and the pending item dropped so no callback shows a dialog
        // on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a fetch is running, so onCreate can tell that the
        // fetch must be restarted after recreation.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(PREF_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(PREF_LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the dialog's scroll view only while it is showing;
        // otherwise the last stored offset is saved unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(PREF_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(PREF_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(PREF_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(PREF_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(PREF_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(PREF_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(PREF_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(PREF_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(PREF_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PREF_PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        outState.putString(PREF_STATUS_TEXT, statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Seeds the manager with a playlist built without tracks but carrying path, modes and owner
     * class, then sends the resource array ids so the service reads the tracks itself;
     * SAVE_AFTER_EXPANDING asks it to write the JSON file, and the result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        // expand the playlist asynchronously in the playlist manager service
        Intent intent = new Intent("com.velvinix.mp3bad.newmusic.Audio498778.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio498778_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio498778/playlist_869205_647135_498778";
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio498778_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio498778_track_files);
        intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio498778_track_titles);
        intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio498778_track_descriptions);
        intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio498778_track_types);
        intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME", "Audio498778_playlist.json");
        intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshSpinner();
    }
    
    private void refreshPlaylistAdapter() {
        
        // Called before the view exists the method does nothing; later calls reuse the adapter and
        // only swap the playlist it shows.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio498778));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the first fully visible row saved by savePlaybackState, row 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a connected service; without them the pending
        // request stays for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }
        // A requested track plays only when the service is stopped or is paused on another
        // playlist. Example: index 3 requested while the service is paused on this same playlist
        // plays nothing, yet the index is still cleared.
        if (autoPlayTrackIndex >= 0) {
            boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                playTrack(autoPlayTrackIndex);  
            }
            // Cleared whether or not it played, so an auto-play request is acted on once.
            autoPlayTrackIndex = -1;
        } else if (autoPlayPending) {
            boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
                playTrack(0);
            }
        } else {
            // Returning here skips the reset below when no auto-play was requested.
            return;
        }
        autoPlayPending = false;
    }
    
    // Activity-specific interface methods, callbacks, and overrides
    
    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as the -1 no-position value, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Moves the local selection, hands the playlist to the service, resets its retry count, turns
     * auto-play off and sends the play action with the track index; nothing is sent when the
     * adapter has no item at that index or the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio498778.this, audioService.getClass());
                intent.putExtra("com.velvinix.mp3bad.newmusic.extra.TRACK_INDEX", index);
                startService(intent);
                // Nulling the title view makes updateControls rewrite the title for the new track.
                trackTitleView = null;
                // If the connection was lost, the play intent is also used to bind again, and the
                // connection callback refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }
    
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }
    
    /**
     * Applies the mode to the service, the local playlist, the indicator and the preference file,
     * in that order; commit writes synchronously, so the new value is already there for the next
     * getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYER_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    
    /**
     * The local playlist is reshuffled whenever shuffle is turned on; the service's playlist is
     * reshuffled only when there is no local playlist or hasSameShuffle reports a different order,
     * so a shared order is not reshuffled twice.
     */
    private void setShuffleMode(ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameShuffle(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYER_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    
    /**
     * The saved name is parsed with valueOf, OFF when nothing is stored; the playlist, service and
     * OFF fallbacks are only reached when the preference file itself is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String value = prefs.getString(PREF_PLAYER_REPEAT_MODE, RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(value);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the default stored and final fallback.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            String value = prefs.getString(PREF_PLAYER_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(value);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Stores the first fully visible row, falling back to 0 when none is fully visible
     * (NO_POSITION, -1); playback state and current track are written only when a playlist exists.
     */
    private void savePlaybackState() {
        int scrollPos = 0;
        if (layoutManager != null) {
            scrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
        } else {
            return;
        }
        if (scrollPos == RecyclerView.NO_POSITION) {
            scrollPos = 0; // ensure reasonable fallback
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREF_LIST_INDEX, scrollPos);
                if (playlist != null) {
                    PlaybackState playerState = playlist.playbackState;
                    editor.putString(PREF_PLAYER_STATE, playerState.name());
                    int trackIndex = playlist.getCurrentIndex();
                    editor.putInt(PREF_CURRENT_TRACK, trackIndex);
                }
                editor.commit();
            }
        }
    }
    
    /**
     * The share item is forced onto the toolbar, and the refresh item is kept only for expandable
     * playlists; a spinner requested before the menu existed is started as soon as the refresh
     * item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareAction.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The three-argument super call is the base class's own overload, passed the inflater and
        // the menu built here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, checking the shuffle and repeat radio items that match
        // the saved modes.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int resId = R.id.shuffle_mode_off;
                ShuffleMode mode = getShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    resId = R.id.shuffle_mode_off;
                } else if (mode == ShuffleMode.SHUFFLE) {
                    resId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int resId = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        // This option shows the same "no current track" toast in every case.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            
        // Saves the scroll state first, then asks the manager to expand the playlist again, with
        // the spinner showing until it finishes.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        
        // The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
        // these items.
        case R.id.shuffle_mode_off:
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
            
        case R.id.shuffle_mode_on:
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
            
        // Repeat changes take effect only once a playlist exists; before that the item falls
        // through to super.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
            
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
            
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
            
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio498778.this, audioService.getClass()));
            }
            handled = true;
            break;
        
        // Builds the share text from what the service is playing when it has a track, otherwise
        // from the selected item. Example: now playing "Song A" with a shareable url gives the
        // listening_to text for "Song A", a space, then the url.
        case R.id.share:
            String msg = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUrl()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg = msg + audioItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                msg = describeItem(playlist.getCurrentItem());
            }
            // With nothing else to say, the app name is shared instead.
            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
            handled = true;
            break;
            
        default:
            break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    private boolean isPlayingCurrentPlaylist() {
        // True only when both the service and a local playlist exist and isSamePlaylist reports
        // the service plays this one; many controls use it to decide between commanding the
        // service and moving the selection locally.
        return audioService != null && playlist != null ? (playlist.isSamePlaylist(audioService.getPlaylist())) : false;
    }
    
    /**
     * Every entry carries the row index as its item id; the track info entry needs an item, and
     * the ringtone entry also needs isPhone to be true.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                
                if (ringtoneMenuEnabled && isPhone()) {
                    menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                }
                
                if (notificationMenuEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
                }
                
                if (alarmMenuEnabled) {
                    menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                
                if (shareMenuEnabled) {
                    menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
                }
                
                // Groups 11 to 19 are offered only where their handlers in onContextItemSelected act on this track.
                if (audioItem != null) {
                    // When the cache service is not bound, the menu is built from
                    // CacheItem.empty() instead of a real entry.
                    CacheItem cached = audioCacheService != null ? audioCacheService.getItem(audioItem.url) : CacheItem.empty();
                    boolean downloading = cached.state == CacheState.QUEUED || cached.state == CacheState.DOWNLOADING;
                    // isPlayingCurrentPlaylist is false when audioService is null, so the
                    // short-circuit keeps the later isStopped call from running without a service.
                    boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentTrack(index) && !audioService.isStopped();
                    // Both download entries appear only for cacheable, non-live tracks that are
                    // neither flagged nor already queued or downloading.
                    if (audioItem.isCacheable() && !audioItem.type.isLive() && !cached.flagged && !downloading) {
                        menu.add(MENU_GROUP_LOAD, index, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(MENU_GROUP_LOAD_INTO_CACHE, index, 0, R.string.audio_context_menu_download);
                    }
                    if (downloading) menu.add(MENU_GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    if (audioService != null && !current) menu.add(MENU_GROUP_PLAY, index, 0, R.string.audio_context_menu_play);
                    if (current && audioService.isPaused()) menu.add(MENU_GROUP_START, index, 0, R.string.audio_context_menu_resume);
                    if (current && audioService.isPlaying()) menu.add(MENU_GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    if (current) menu.add(MENU_GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
                    // Restart is offered for the current track or for any track with saved
                    // progress above zero in the cache.
                    if (audioService != null && (current || (audioCacheService != null && cached.progress > 0)))
                        menu.add(MENU_GROUP_RESTART, index, 0, R.string.audio_context_menu_reset);
                    if (cached.flagged) menu.add(MENU_GROUP_REMOVE_FROM_CACHE, index, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row index; -1 means an entry not added by onCreateContextMenu, so
        // it goes to super.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        case MENU_GROUP_RINGTONE:  // ringtone
            // With write-settings access the flow goes straight to the storage permission; without
            // it the user is first sent to the system settings screen, and onActivityResult
            // resumes from there.
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    requestPermissionAndSetSound(REQUEST_RINGTONE, index);
                } else {
                    requestWriteSettingsAndSetSound(REQUEST_RINGTONE, index);
                }
            }
            break;
            
        case MENU_GROUP_TRACK_INFO:  // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    // Only the pending item is stored here; showDialog triggers onPrepareDialog,
                    // which starts the actual fetch.
                    pendingTrackInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
            
        
        case MENU_GROUP_NOTIFICATION:  // set notification sound
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestPermissionAndSetSound(REQUEST_NOTIFICATION, index);
                } else {
                    requestWriteSettingsAndSetSound(REQUEST_NOTIFICATION, index);
                }
            }
            break;
            
        case MENU_GROUP_ALARM:  // set alarm sound
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestPermissionAndSetSound(REQUEST_ALARM, index);
                } else {
                    requestWriteSettingsAndSetSound(REQUEST_ALARM, index);
                }
            }
            break;
            
        case MENU_GROUP_SHARE:  // share track
            if (shareMenuEnabled) {
                Intent intent = null;
                AudioItem audioItem = playlist != null ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    String msg = describeItem(audioItem);
                    if (msg.length() == 0) {
                        msg = getString(R.string.listening_to, AppInfo.getAppName(Audio498778.this, themeColor));
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, msg);
                } else {
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;
            
        
        case MENU_GROUP_LOAD:  // download and play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                    // Each PendingIntent gets its own request code from RequestCodes.next().
                    // PendingIntents whose request code and intent match are reused and extras are
                    // ignored in that match, so a shared code could let one track's play request
                    // stand in for another.
                    int intentRequestId = RequestCodes.next();
                    // The play intent carries the track index, player type 0, playlist id, manager
                    // action prefix and title, plus a PendingIntent for loading the saved
                    // playlist, so it can be fired after the download finishes.
                    Playlist list = playlist;
                    String trackTitle = audioItem.title;
                    Intent audioIntent = new Intent("com.velvinix.mp3bad.newmusic.audio.action.PLAY", null,
                        Audio498778.this, AudioService.class);
                    audioIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.TRACK_INDEX", index);
                    audioIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYER_TYPE", 0);
                    if (list != null) {
                        audioIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYLIST_ID", list.id);
                    }
                    audioIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYLIST_MANAGER_PREFIX", Audio498778_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        audioIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.TITLE", trackTitle);
                    }
                    Intent playlistLoadIntent = Audio498778_PlaylistManager.createLoadIntent(this, "Audio498778_playlist.json");
                    audioIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                    PendingIntent playAfterDownloadIntent = PendingIntent.getService(this,
                        intentRequestId, audioIntent, 0);
                    // With the cache service bound the download is started directly; otherwise a
                    // DOWNLOAD intent carrying the same autoplay PendingIntent starts the service.
                    if (playAfterDownloadIntent != null) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url, false, true, playAfterDownloadIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.velvinix.mp3bad.newmusic.AudioCache.action.DOWNLOAD", 
                                null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.AUTOPLAY_INTENT", playAfterDownloadIntent);
                            Audio498778.this.startService(cacheIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            
        case MENU_GROUP_LOAD_INTO_CACHE:  // cache now
            if (playlist != null) {
                AudioItem selectionItem = playlist.getItem(index);
                if (selectionItem != null) {
                    // Only cacheable, non-live tracks are queued; other selections are ignored
                    // without feedback.
                    if (selectionItem.isCacheable()) {
                        if (!selectionItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(selectionItem.url);
                            } else {
                                Intent cacheIntent = new Intent("com.velvinix.mp3bad.newmusic.AudioCache.action.DOWNLOAD", 
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI", selectionItem.url);
                                cacheIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.AUTOPLAY", false);
                                Audio498778.this.startService(cacheIntent);
                            }
                        }
                    }
                }
            }
            break;
        
        case MENU_GROUP_CANCEL_DOWNLOAD:  // cancel download
            // Cancelling needs a bound cache service; without one the selection does nothing.
            if (playlist != null && audioCacheService != null) {
                AudioItem selectionItem = playlist.getItem(index);
                if (selectionItem != null) {
                    audioCacheService.cancelDownload(selectionItem.url);
                }
            }
            break;
            
        case MENU_GROUP_PLAY:  // play track
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
            
        case MENU_GROUP_START:  // start
            // Resume reuses playTrack, which sends the play action for that index.
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;
            
        case MENU_GROUP_PAUSE:  // pause
            if (audioService != null) {
                boolean playlistsMatch = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                // Pause and stop act only when the service plays this playlist and the row is its
                // current track, so a stale menu cannot stop another track.
                if (playlistsMatch && playlist.isCurrentTrack(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, Audio498778.this, audioService.getClass()));
                }
            }
            break;
            
        case MENU_GROUP_STOP:  // stop
            if (audioService != null) {
                boolean playlistsMatch = playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
                if (playlistsMatch && playlist.isCurrentTrack(index)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, Audio498778.this, audioService.getClass()));
                }
            }
            break;
            
        // For the current track the service seeks to 0 and the cached progress is zeroed; for
        // another track only the cached progress is zeroed, and only when the cache service is
        // bound. Example: restarting a paused current track moves it to 0:00 and redraws the list.
        case MENU_GROUP_RESTART:  // restart from the beginning
            if (audioService != null) {
                boolean restart = false;
                if (playlist != null) {
                    boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistsMatch && playlist.isCurrentTrack(index)) {
                        restart = true;
                    }
                    if (restart) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        restart = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(index), 0);
                            restart = true;
                        } else {
                            restart = false;
                        }
                    }
                    // The list is redrawn so progress indicators reflect the reset.
                    if (restart) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            
        case MENU_GROUP_REMOVE_FROM_CACHE:  // remove from cache
            if (playlist != null) {
                AudioItem selectionItem = playlist.getItem(index);
                if (selectionItem != null) {
                    if (audioCacheService != null) {
                        // The bound service deletes directly; otherwise a DELETE intent with the
                        // track url starts the cache service.
                        audioCacheService.deleteCached(selectionItem.url);
                    } else {
                        Intent removeIntent = new Intent("com.velvinix.mp3bad.newmusic.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        removeIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI", selectionItem.url);
                        startService(removeIntent);
                    }
                }
            }
            break;
            
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }
    
    private void requestPermissionAndSetSound(int type, int index) {
        // Stored before any dialog so the permission result and the confirm dialog can find the
        // type and track later.
        pendingPermissionType = type;  // remember for callback
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                
                // show an explanation; the permission is requested once the user confirms
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        // OK requests the permission using the stored type as request code; Cancel
                        // or any other button clears the pending request.
                        @Override public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio498778.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override public final void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
            
        } else {
            // permission has already been granted
            switch (type) {
            // With permission already granted, the request code is mapped to the RingtoneManager
            // type and the sound set at once, and the pending values are then cleared.
            case REQUEST_RINGTONE:
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            
            case REQUEST_NOTIFICATION:
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
                
            case REQUEST_ALARM:
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * The same listener handles both buttons and switches on which to tell them apart; back or
     * outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
        
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case REQUEST_RINGTONE:  // ringtone
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            
        case REQUEST_NOTIFICATION:  // notification sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            
        case REQUEST_ALARM:  // alarm sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
            
        default:  // all others
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Pending values are cleared after every result, granted or not, including codes handled
        // by super.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Stores the pending request, then explains why write-settings access is needed; OK opens the
     * system screen for this package, and the result returns to onActivityResult under
     * INTENT_REQUEST_MANAGE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsAndSetSound(int type, int index) {
        pendingPermissionType = type;  // remember for callback
        pendingTrackIndex = index;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.velvinix.mp3bad.newmusic"));
                        startActivityForResult(intent, INTENT_REQUEST_MANAGE_WRITE_SETTINGS);
                    } break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    } break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }
    
    /**
     * Before Android 6.0 (API 23) no separate write-settings grant exists, so the method returns
     * true; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }
    
    /**
     * Called with a finished fetch result; the task and pending item are cleared at once, and the
     * dialog work is posted to the main-thread handler.
     */
    void fetchTrackInfo(final AudioItem item, final TrackResult trackResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackResult.empty() is compared by reference, so only that exact object
                    // takes the plain-title branch.
                    if (trackResult != null && trackResult != TrackResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        String songTitle = trackResult.getSongTitle();
                        // Example: item title "Station" and song title "Tune" give "Station", two
                        // line separators, then "Tune"; an empty song title leaves just "Station".
                        if (songTitle.length() > 0) {
                            trackInfoTitle = item.title + nl + nl + trackResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners, then bitrate, each from a formatted string
                        // resource.
                        trackInfoShoutcast =
                            getString(
                            trackResult.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + nl +
                            getString(
                            R.string.metadata_current_listeners,
                            trackResult.currentListeners, trackResult.uniqueListeners) + nl +
                            getString(
                            R.string.metadata_peak_listeners,
                            trackResult.peakListeners) + nl +
                            getString(
                            R.string.metadata_max_listeners,
                            trackResult.maxListeners) + nl +
                            getString(
                            R.string.metadata_bitrate,
                            trackResult.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The scroll offset was reset to 0 above so a new result opens at the top.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }
    
    private boolean isNewHtml(String url) {
        // True for a non-null url that differs from lastHtml; onPrepareDialog uses it to choose
        // between starting a metadata task and showing the info at once.
        return url != null && !url.equals(lastHtml);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        
        switch (id) {
          case DIALOG_TRACK_INFO:
              // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
              // onSaveInstanceState can read its scroll offset.
              LayoutInflater layoutInflater = LayoutInflater.from(this);
              trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
              AlertDialog.Builder builder = new AlertDialog.Builder(this)
                  .setTitle(R.string.audio_context_menu_track_info)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                          // Both OK and cancel clear showingTrackInfo, so a later recreation does
                          // not bring the dialog back.
                          showingTrackInfo = false;
                      }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                      }
                  });
              dialog = builder.create();
              break;
              
          case DIALOG_GETTING_TRACK_INFO:
              final ProgressDialog progressDialog = new ProgressDialog(this);
              dialog = progressDialog;
              progressDialog.setMessage(getString(R.string.getting_track_info));
              progressDialog.setIndeterminate(true);
              // Cancelling the progress dialog stops the running fetch and drops the pending item;
              // with no task running, cancelling only closes the dialog.
              progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                      if (trackInfoTask != null) {
                          trackInfoTask.cancel(true);
                          trackInfoTask = null;
                          pendingTrackInfoItem = null;
                          removeDialog(DIALOG_GETTING_TRACK_INFO);
                      }
                  }
              });
              break;
              
          default:  // return null dialog
              dialog = super.onCreateDialog(id);
              break;
          }
          return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Each section below shows its heading, rule and text when its value is non-empty and
            // hides all three otherwise, so empty fields leave no gaps.
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = trackInfoTitle;
                    if (title != null && title.length() > 0) {
                        tv.setText(title);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                String artistInfo = trackInfoArtist;
                if (artistInfo != null && artistInfo.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistInfo);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                String albumInfo = trackInfoAlbum;
                if (albumInfo != null && albumInfo.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(albumInfo);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                String yearInfo = trackInfoYear;
                if (yearInfo != null && yearInfo.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(yearInfo);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                String shoutcastInfo = trackInfoShoutcast;
                if (shoutcastInfo != null && shoutcastInfo.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(shoutcastInfo);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                String trackDescription = trackInfoDescription;
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored in a post so it runs after layout; it is only
                        // restored when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;
            
        // Starts the fetch: live tracks use MetadataTask unless their url matches lastHtml, assets
        // use AssetInfoTask on a file descriptor, and other tracks use CoverArtLoader on the url;
        // each callback receives this activity and the item.
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (isNewHtml(item.url)) {
                        pendingTrackInfoItem = item;
                        MetadataTask task = new MetadataTask(new Audio498778_MetadataLoadCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.url });
                    } else {
                        // A url that matches lastHtml skips the network and shows the dialog with
                        // TrackResult.empty().
                        fetchTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(new Audio498778_CoverLoadCallback(this, item));
                        trackInfoTask = task;
                        try {
                            String assetFilename = item.url;
                            String assetFolder = (playlist != null) ? playlist.assetFolder : null;
                            // Example: asset folder "music" and url "a.mp3" give "music/a.mp3"; a
                            // null or empty folder uses the url alone.
                            String filePath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetFilename : assetFilename;
                            AssetFileDescriptor fd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[] { fd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio498778_AssetErrorCallback(this, item));
                            }
                        }
                    } else {
                        CoverArtLoader task = new CoverArtLoader(new Audio498778_CoverLoadCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.url });
                    }
                }
            } else if (handler != null) {
                // With no pending item, for instance after it was cleared by a finished or
                // cancelled load, the progress dialog is removed on the next handler pass instead
                // of spinning with nothing to wait for, and the failure toast is shown.
                handler.post(new Audio498778_TrackInfoErrorCallback(this));
            }
            break;
            
        default:
            break;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No break follows the first case block, so control continues into the default case and
        // super.onActivityResult also runs.
        switch (requestCode) {
        case INTENT_REQUEST_MANAGE_WRITE_SETTINGS: {
            // Returning from settings with access granted resumes the stored request, which then
            // checks the storage permission; without access the request is dropped.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestPermissionAndSetSound(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
            
        default: {
            super.onActivityResult(requestCode, resultCode, data);
        } break;
        }
    }
    
    private boolean isPhone() {
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhone = true;
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                isPhone = false;
            }
        }
        return isPhone;
    }
    
    private void setTrackAsSound(int index, int type) {
        // Checks in order: external storage mounted, playlist present, valid index, non-live
        // track, and phone capability for ringtones; each failed check shows its own toast.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // ok to write
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.type.isLive()) {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone needs isPhone.
                        if (isPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            // set the track using a service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                            intent.putExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value.
     */
    private String getRingtoneTypeName(int type) {
        String typeText = "";
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            typeText = getString(R.string.alarm_sound);
            break;
            
        case RingtoneManager.TYPE_NOTIFICATION:
            typeText = getString(R.string.notification_sound);
            break;
            
        case RingtoneManager.TYPE_RINGTONE:
            typeText = getString(R.string.ringtone);
            break;
            
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeText;
    }
    
    /**
     * Formats "title (album, artist, year)" from the parts present. Examples: album and year
     * without artist give "T (A, Y)"; only an artist gives "T (R)"; none gives "T".
     */
    private String describeItem(AudioItem audioItem) {
        String msg = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            String audioName = "";
            if (itemTitle != null && itemTitle.length() > 0) {
                String albumTitle = audioItem.album;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                String artistName = audioItem.artist;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                String trackYear = audioItem.year;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // The labelled block lets each branch finish the parenthesised list early with
                    // break OUTER, leaving the closing parenthesis to be added after it.
                    OUTER: {
                        audioName = audioName + itemTitle + " (";
                        if (hasAlbum) {
                            audioName += albumTitle;
                            if (hasArtist) {
                                audioName += ", " + artistName;
                                if (hasYear) {
                                    audioName += ", " + trackYear;
                                }
                                break OUTER;
                            }
                            if (hasYear) {
                                audioName += ", " + trackYear;
                            }
                            break OUTER;
                        }
                        if (hasArtist) {
                            audioName += artistName;
                            if (hasYear) {
                                audioName += ", " + trackYear;
                            }
                            break OUTER;
                        }
                        if (hasYear) {
                            audioName += trackYear;
                        }
                    }
                    audioName += ")";
                } else {
                    audioName = audioName + itemTitle;
                }
                // A shareable url is appended after a space.
                if (audioItem.hasShareableUrl()) {
                    if (audioName.length() > 0) {
                        audioName += " ";
                    }
                    audioName += audioItem.url;
                }
            } else {
                // A missing or empty title falls back to the url alone, or to nothing when the url
                // is empty too.
                audioName = "";
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    audioName += audioItem.url;
                }
            }
            msg = audioName;
        }
        // The result is always wrapped in the listening_to string, even when the built part is
        // empty.
        return getString(R.string.listening_to, msg);
    }
    
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the playlist to the service and plays its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio498778.this, audioService.getClass());
                intent.putExtra("com.velvinix.mp3bad.newmusic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Audio498778.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio498778.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, previous and next go to the service; otherwise
            // only the local selection moves and the list is redrawn, with nothing played.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, Audio498778.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, Audio498778.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
            // then back to OFF, each change showing its toast.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
                
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
                
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
                
            }
        }
    }
    
    private void startRefreshSpinner() {
        // Before the menu is built there is no refresh item, so the request is remembered and
        // onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    private void stopRefreshSpinner() {
        // Collapsing the action view stops the spinner, and clearing the flag keeps a later menu
        // rebuild from starting it again.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    
    private void updateControls() {
        // Looked up afresh on each call because onStop clears the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are enabled only while the service plays this playlist; otherwise
            // everything is reset to the idle state further down.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten when the view was not cached yet, no status text
                    // exists, or the text is still the no_track placeholder, so error text already
                    // shown is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getCurrentPosition();
                    // A position or duration of -1 means unknown and is shown as 0:00.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeCurrent(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // While playing, the progress updater is posted to run after 1000 ms and
                        // then reposts itself.
                        seekBar.postDelayed(progressUpdater, 1000L);  // poll interval in milliseconds
                    }
                } else {
                    seekBar.setProgress(0);
                }
                
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist;
                        // programmatic progress updates also call this listener and are ignored
                        // here.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                
                updatePlayButtons(audioService.isPlaying());
                
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * The service replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
     * missing or too old, which makes the receiver expand instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.velvinix.mp3bad.newmusic.Audio498778.PlaylistManager.action.LOAD", null, this,
            Audio498778_PlaylistManager.class);
        intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME", "Audio498778_playlist.json");
        intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    private void savePlaylist() {
        Intent intent = new Intent("com.velvinix.mp3bad.newmusic.Audio498778.PlaylistManager.action.SAVE", null,
            this, Audio498778_PlaylistManager.class);
        intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME", "Audio498778_playlist.json");
        // The manager saves the playlist it holds in its static slot, so that slot is filled
        // before the service is started.
        Audio498778_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    private void updatePlayButtons(boolean playing) {
        // Pause shows, with play hidden, only when playing is requested and the service plays this
        // playlist; in every other case play shows.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    private void updateShuffleIndicator(ShuffleMode mode) {
        // SEQUENTIAL, and any unlisted mode through default, tints the icon with the dim secondary
        // color; SHUFFLE uses the primary color to mark it active.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
            default:
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
                
            case SHUFFLE:
                shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon, and ALL_TRACKS
        // the plain icon in the primary color, so the two active modes are told apart by icon.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
            default:
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
                
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
                
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // One Toast is reused, so rapid taps replace its text instead of queueing separate
            // toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    
    private void setTimeTotal(String timeText) {
        // The view is looked up on first use and cached; a missing view makes the call do nothing.
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeText);
        }
    }
    
    private void setTimeCurrent(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }
    
    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the text is still saved and
        // restored with the instance state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }
    
    /**
     * True only with a bound cache service, a non-empty file name, and the file present on disk.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(fileName).exists();
    }
    
    // Hands a newly loaded playlist to the audio service, keeping the current selection and playback state
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // When the service plays another playlist, it is left alone unless the new playlist is the
        // same one; then the selection is carried over, first by the old index, else by finding
        // the service's current item by track and then by url.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // Playlist.clearCache runs whenever the service already holds a playlist, before
                // the comparison.
                Playlist.clearCache();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int selectionIndex = oldPlaylist.getCurrentIndex();
                    // Example: old index 2 still holds the playing track, so 2 is kept; if it does
                    // not, and the track now sits at 5 in the new list, index 5 is selected.
                    if (selectionIndex == -1 || !AudioItem.sameTrack(oldPlaylist.getItem(selectionIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            selectionIndex = newPlaylist.indexOf(audioItem);
                            if (selectionIndex == -1) {
                                selectionIndex = newPlaylist.indexOf(audioItem.url);
                            }
                        } else {
                            selectionIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectionIndex)) {
                        newPlaylist.setCurrentIndex(selectionIndex);
                    }
                }
                // The new playlist takes over the service's playback state, so the list keeps
                // showing the track as playing or paused.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }
    
    // Fields (instance members)
    
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The service instance comes from the LocalBinder's serviceRef; the controls are
            // refreshed at once, and blinking starts if this playlist is paused.
            LocalBinder binder = (LocalBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // if an empty playlist is playing, replace it with current playlist;
                // if the same playlist is playing, use the playing instance instead
                Playlist playingPlaylist = audioService.getPlaylist();
                // An absent or empty service playlist is replaced by the local one; when both are
                // the same playlist, the activity adopts the service's instance so both share one
                // selection and state.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playingPlaylist)) {
                    // use playing playlist instead
                    playlist = playingPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingPlaylist);
                    }
                }
                
                // An auto-play track is started here when the playlist was ready before the
                // service connected; refreshPlaylistAdapter covers the opposite order.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);  
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // syncCache starts the reconciliation only if the cache service is also connected by
            // now.
            syncCache();
        }
        
        // Called when the connection with the service is disconnected unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName serviceName) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
        
    };
    
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName className, IBinder iBinder) {
            LocalBinder binder = (LocalBinder) iBinder;
            // Selects "audio_cache.dat" as the shared cache and merges "Audio498778_cache.dat"
            // into it before reconciling.
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio498778_cache.dat");
            syncCache();
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheConnection = null;
        }
        
    };
    
    // Once both services are connected, the cache entries are checked against the files and the player
    private void syncCache() {
        // Both connection callbacks call this, so whichever service connects second starts the
        // task; the field keeps the newest task for onStop to cancel.
        if (serviceBound && cacheServiceBound) {
            cacheStatusTask = new PlaylistCacheTask();
            cacheStatusTask.activity = this;
            cacheStatusTask.execute();
        }
    }
    
    private BlinkHandler blinker = new BlinkHandler(new Runnable() {
        
        @Override
        public final void run() {
            // Each run flips the current-time view between visible and invisible; the blinker
            // starts while playback is paused.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
        
    });
    
    private void stopBlink() {
        // Stops blinking and forces the time visible, but only when the view has been looked up,
        // so it is never left invisible by a stop.
        if (blinker == null) {
            return;
        }
        if (timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    // Runnables
    
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reads the position again on each run and stops reposting once the service is no
            // longer playing or the seek bar was released in onStop.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeCurrent(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);  // poll interval in milliseconds
                    }
                }
            }
        }
    };
    
    // Inner classes
    
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        public AudioServiceReceiver() {
            super();
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // BEWARE not all fields will be filled depending on broadcast type
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this playlist, so another playlist's
            // playback does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            
            if ("com.velvinix.mp3bad.newmusic.broadcast.STATE_CHANGED".equals(action)) {
                // the audio playback state changed
                String stateName = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.STATE");
                intent.getIntExtra("com.velvinix.mp3bad.newmusic.extra.PLAYER_TYPE", 0);
                // Each state sets the buttons and blink state: Playing refreshes all controls,
                // Paused starts blinking, Preparing shows the new title at 0:00, and Stopped
                // resets progress and blanks a non-placeholder title before falling through to
                // default.
                PlaybackState playbackState = PlaybackState.valueOf(stateName);
                switch (playbackState) {
                   case Playing:
                       updateControls();
                       updatePlayButtons(true);
                       stopBlink();
                       break;
                       
                   case Paused:
                       updatePlayButtons(false);
                       if (blinker != null) {
                           blinker.start();
                       }
                       break;
                       
                   case Preparing:
                       if (audioService != null) {
                           setTrackTitle(audioService.getNowPlayingText());
                       }
                       updatePlayButtons(true);
                       stopBlink();
                       if (seekBar != null) {
                           seekBar.setProgress(0);
                       }
                       setTimeCurrent("0:00");
                       break;
                       
                   case Stopped:
                       if (seekBar == null) {
                           seekBar = (SeekBar) findViewById(R.id.seekbar);
                       }
                       if (seekBar != null) {
                           seekBar.setProgress(0);
                       }
                       setTimeCurrent("0:00");
                       
                       updatePlayButtons(false);
                       stopBlink();
                       if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                           setTrackTitle("");
                       }
                       
                   default:
                       break;
                }
                // The list is redrawn after any state change so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.velvinix.mp3bad.newmusic.broadcast.POSITION_CHANGED".equals(action)) {
                // this is sent while track is playing and seeker position changes
                if (seekBar != null) {
                    // Position broadcasts move the seek bar only while it is cached; 0 is used
                    // when the extra is absent.
                    int position = intent.getIntExtra("com.velvinix.mp3bad.newmusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            } else if ("com.velvinix.mp3bad.newmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a stopped service with a real
                // title already showing blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.velvinix.mp3bad.newmusic.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.velvinix.mp3bad.newmusic.broadcast.ERROR".equals(action)) {
                // this is sent when an error occurs
                String errorMessage = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Error messages replace the track title; updateControls later replaces them
                    // only when no title view or status text exists or the placeholder is showing.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
        public AudioCacheServiceReceiver() {
            super();
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        public PlaylistManagerReceiver() {
            super();
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvinix.mp3bad.newmusic.Audio498778.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service adopts the playlist is decided before the local playlist is
                // replaced, by comparing against the old one: it adopts when it has none or plays
                // that same playlist.
                boolean serviceAdoptsPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio498778_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved repeat and shuffle modes are applied to the loaded playlist,
                    // overriding any modes stored in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (serviceAdoptsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.velvinix.mp3bad.newmusic.Audio498778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // playlist not loaded; expand instead and save results
                expandPlaylist();
            } else if ("com.velvinix.mp3bad.newmusic.Audio498778.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except nothing is saved here, since the expansion
                // request itself asked the manager to save.
                boolean serviceAdoptsPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio498778_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                    if (serviceAdoptsPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when no playlist arrived.
                stopRefreshSpinner();
            } else if ("com.velvinix.mp3bad.newmusic.Audio498778.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.velvinix.mp3bad.newmusic.Audio498778.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusName = intent.getStringExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.STATUS");
                if (playlistStatusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
                    // Only an expansion error needs handling here, because it is the one case with
                    // the refresh spinner still running.
                    switch (playlistStatus) {
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        public SetRingtoneReceiver() {
            super();
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velvinix.mp3bad.newmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do
            } else if ("com.velvinix.mp3bad.newmusic.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }
    
    /**
     * Reconciles cache entries with files on disk and with the player in the background, returning
     * whether any row changed so onPostExecute can redraw the list.
     */
    final class PlaylistCacheTask extends AsyncTask {
        
        Audio498778 activity;
        
        @Override
        protected final Object doInBackground(Object[] params) {
            
            boolean refresh = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With the audio service connected, entries are also matched against the playing
                // item; without it only the flags are reconciled.
                if (activity.audioService != null) {
                    boolean matchesCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = matchesCurrentPlaylist ? activity.audioService.getCurrentItem() :
                        AudioItem.none();
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.url;
                        boolean equalsPlayingItem = item.sameTrack(currentItem);
                        if (activity.audioCacheService.isStored(fromUri)) {
                            // set flagged status where appropriate
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // A flagged entry loses its flag when caching is off or its file is
                            // gone; an unflagged DOWNLOADED entry is flagged when its file exists
                            // and reset to NONE otherwise.
                            if (cacheItem.flagged) {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))) {
                                    activity.audioCacheService.setFlagged(fromUri, false);
                                    refresh = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    activity.audioCacheService.setFlagged(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheState.NONE);
                                }
                                refresh = true;
                            }
                            
                            CacheState state = cacheItem.state;
                            // With auto-download on, a QUEUED entry is queued again; a PLAYING or
                            // STREAMING entry that is not the current track is moved to STOPPED.
                            if (autoDownload && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.audioCacheService.queueDownload(item.url);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!matchesCurrentPlaylist || !equalsPlayingItem)) {
                                // take cached track out of play state since it is not playing
                                activity.audioCacheService.setStatus(fromUri, CacheState.STOPPED);
                                refresh = true;
                            }
                        }
                        
                        // set cache state to match live status, otherwise (idle, stopped, etc.) leave as is
                        if (matchesCurrentPlaylist && equalsPlayingItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fromUri, CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheState.PLAYING);
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(fromUri, CacheState.PAUSED);
                            }
                            refresh = true;
                        }
                    }
                } else {
                    int playlistSize = activity.playlist.size();
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.url;
                        if (activity.audioCacheService.isStored(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // A flagged entry with caching on and its file present needs no
                            // change; an unflagged entry in any state but DOWNLOADED is also left
                            // alone.
                            if (cacheItem.flagged) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    continue;
                                }
                                activity.audioCacheService.setFlagged(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
                                    activity.audioCacheService.setFlagged(fromUri, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUri, CacheState.NONE);
                                }
                            }
                            refresh = true;
                        }
                    }
                }
            }
            // The flag is boxed because this raw AsyncTask passes its result as an Object.
            return new Boolean(refresh);
        }
        
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(Object result) {
            boolean refresh = ((Boolean) result).booleanValue();
            // A cancelled task never redraws the list, even if it had changes to report.
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
    }
}
