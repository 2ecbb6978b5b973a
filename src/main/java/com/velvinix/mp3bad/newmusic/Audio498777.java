/*
 * An activity that lists a playlist of audio tracks defined in resource arrays and provides player
 * controls, a context menu per track, and track-info dialogs. onCreate either builds the playlist
 * directly from those arrays or asks Audio498777_PlaylistManager to load or expand it; the result
 * then arrives through PlaylistManagerReceiver. onStart binds AudioService, which plays the
 * tracks, and AudioCacheService, which tracks downloads, and it registers four local broadcast
 * receivers; onStop saves the playlist and undoes the binding and registration. Playback commands
 * go out as startService intents built from the service's action strings, and state comes back
 * through AudioServiceReceiver broadcasts and a once-a-second position poll. Once both services
 * are connected, a CacheSyncTask brings the cache flags and statuses into line with the playlist
 * and the player.
 */
package com.velvinix.mp3bad.newmusic;

import android.app.Activity;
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
import android.graphics.Color;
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
 * The activity is its own listener for the player buttons and for the adapter's row-click and
 * context-menu callbacks; updateAdapter passes itself to PlaylistAdapter in each of those roles.
 */
public class Audio498777 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean keepState = true;
  /**
   * A static helper shared by every instance of this activity; isParentReachable delegates to it
   * with the "material" key.
   */
  private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
  /**
   * Holds the swatch colour from onToolbarSwatchReady, which is also painted onto the music
   * controls bar; it stays 0 until a swatch other than white arrives.
   */
  private int toolbarColor;

  /**
   * True from playlistServiceConnection.onServiceConnected until onStop unbinds or the connection
   * drops; onStop calls unbindService only while this is true.
   */
  private boolean serviceBound = false;
  /**
   * Set just before bindService, so a second onStart, or playTrack, does not bind again while a
   * bind is still in flight; onStop clears it only when it unbinds.
   */
  private boolean serviceBindPending = false;
  /**
   * Taken from the LocalBinder's serviceRef when the player service connects and may be null.
   * onServiceDisconnected does not clear it; only onDestroy does, so a null check alone does not
   * prove the service is still bound.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * The download cache service from cacheServiceConnection. Every call site checks it for null,
   * and several context-menu actions fall back to startService intents while it is null.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheServiceReceiver audioCacheServiceReceiver;
  /**
   * Set once in onCreate; all four receivers register and unregister on this same instance.
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * When the cache service connects, the activity selects the shared cache file, merges this
   * activity's own cache file into it, and then calls syncCache. syncCache runs only when the
   * player service is bound too, so whichever of the two connections arrives second starts the
   * sync.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder is expected to be the LocalBinder returned by AudioCacheService; any other
      // binder type throws ClassCastException here.
      LocalBinder localBinder = (LocalBinder) service;
      audioCacheService = (AudioCacheService) localBinder.serviceRef.get();
      cacheBound = true;

      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio498777_cache.dat");

      shouldAutoPlay();
      syncCache();
    }

    // Only the local flags are reset here; audioCacheService keeps its last reference.
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheConnectionTarget = null;

      shouldAutoPlay();
    }
  };

  /**
   * Returns null if it is called before onCreate has run, because the field is first set there.
   */
  private LocalBroadcastManager getLocalBroadcastManager()
  {
    return this.localBroadcastManager;
  }

  /**
   * The views are looked up lazily and cached. onStop resets seekBar and titleView so that the
   * next start looks them up again.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  // Context menu group ids
  private static final int ACTION_NONE = -1;
  /**
   * These values serve three purposes: context menu group ids, values for pendingAction, and the
   * request codes passed to requestPermissions. onRequestPermissionsResult switches on the request
   * code to tell ringtone, notification and alarm apart, so these three must not collide with
   * other permission request codes.
   */
  private static final int ACTION_RINGTONE = 1;
  private static final int ACTION_NOTIFICATION = 2;
  private static final int ACTION_ALARM = 3;
  private static final int ACTION_SHARE = 4;
  /**
   * Group ids 6 and 11 to 19 reach onContextItemSelected only as groups; the item id of every
   * context-menu entry is the track index.
   */
  private static final int TRACK_INFO_ACTION = 6;
  private static final int DOWNLOAD_AND_PLAY_ACTION = 11;
  private static final int DOWNLOAD_ACTION = 12;
  private static final int REMOVE_FROM_QUEUE_ACTION = 13;
  private static final int PLAY_ACTION = 14;
  private static final int PLAY_TRACK_ACTION = 15;
  private static final int PAUSE_ACTION = 16;
  private static final int STOP_ACTION = 17;
  private static final int RESET_ACTION = 18;
  private static final int DELETE_ACTION = 19;

  /**
   * Managed-dialog ids for showDialog and onCreateDialog. They form a separate id space from the
   * context-menu groups, so sharing the value 2 with ACTION_NOTIFICATION does not conflict.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * -1 means it has not been resolved yet. onCreate fills it in from AppInfo, and it is used as
   * the app-name key in share texts.
   */
  int themeId = -1;
  /**
   * This holds the ringtone action that is waiting for a permission or a settings grant. Each path
   * that ends the wait, whether granted, denied or cancelled, sets it back to ACTION_NONE and sets
   * pendingTrackIndex back to -1.
   */
  private int pendingAction = ACTION_NONE;
  private int pendingTrackIndex = -1;

  /**
   * This activity's playlist. It can be replaced by the service's own instance when both hold the
   * same playlist, or by the manager's current playlist after a load or expand.
   */
  private Playlist playlist;
  private BackgroundTask cacheConnectionTarget;

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * A single Toast that showToast reuses, so each new message replaces the text of the same toast
   * object.
   */
  private Toast toast = null;

  /**
   * Both colours are overwritten by applyToolbarColors; activeColor tints enabled controls and
   * inactiveColor tints shuffle and repeat when they are off.
   */
  private int activeColor = 0xDFFFFFFF;
  private int inactiveColor = 0xDFFFFFFF;

  /**
   * All the menu switches start true. The context menu checks them when it builds its items, and
   * onContextItemSelected checks them again before it acts.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareIconEnabled = true;

  /**
   * The most recently started CacheSyncTask. onStop cancels it, and each syncCache call replaces
   * it with a new task.
   */
  private CacheSyncTask cacheTask;
  /**
   * The last text passed to setTrackTitle. It is saved across recreation and compared with the
   * no_track string to decide whether a newer title may overwrite it.
   */
  private String statusText;

  /**
   * The blink runnable sets the visibility from this flag and then flips it. Starting from false,
   * the first run hides the current-time label and the second run shows it again, and so on.
   */
  private boolean blinkVisible = false;
  /**
   * Started when this playlist's playback is paused and stopped through stopBlink when playback
   * starts, prepares or stops.
   */
  private BlinkHandler blinkHandler = new BlinkHandler(new Runnable()
  {
    @Override
    public final void run()
    {
      // The label may not have been looked up yet, for example before any time text has been set;
      // in that case the blink step does nothing.
      if(currentTimeView != null)
      {
        if(blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);

        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Created when the activity object is constructed, so runnables posted to it run on that thread;
   * track-info callbacks use it to update dialogs.
   */
  private final Handler uiHandler = new Handler();
  /**
   * Polls the service for its position and reposts itself every 1000 ms only while the service
   * reports that it is playing, so a pause or stop ends the loop after the next tick.
   */
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      if(audioService != null)
      {
        if(seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          // getCurrentPosition returns -1 when there is no position, and the label then shows
          // 0:00.
          if(position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          // Because the runnable is posted on the seekBar view, it is tied to the current seek
          // bar; once onStop resets the field, a later tick skips the update.
          if(audioService.isPlaying())
            seekBar.postDelayed(progressRunnable, 1000);

          return;
        }

        isSeekBarPending();
      }
    }
  };

  /**
   * The content view of the track-info dialog, inflated in onCreateDialog; onSaveInstanceState
   * reads the dialog's scroll offset from it.
   */
  private View trackInfoView;
  /**
   * These strings and the scroll offset are the dialog's content. onSaveInstanceState saves them
   * and onCreate restores them, so onPrepareDialog can refill the dialog after recreation without
   * loading anything again.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose info is being fetched. A non-null value means a load is running or has been
   * requested; it is saved as "GettingTrackInfo" so the load restarts after recreation.
   */
  AudioItem trackInfoItem;
  /**
   * The running info loader. Cancelling the progress dialog, or onDestroy, cancels it.
   */
  InfoLoaderTask trackInfoTask;
  /**
   * Volatile because it may be written off the main thread. hasNewHtml treats a URL equal to this
   * value as not new, and the track-info path then skips the metadata load.
   */
  volatile String lastBadHtml;

  /**
   * Chooses the playlist source: true means the playlist comes from the manager by a load or
   * expand, false means it is built synchronously from the resource arrays in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 starts as soon as the service and the playlist are both ready;
   * updateAdapter and onServiceConnected clear it once they have acted.
   */
  private boolean autoPlayPending;
  private boolean retainingInstance;
  private int lastRotation = -1;
  /**
   * The "AutoPlayTrack" intent extra, where -1 means none. The first of updateAdapter or
   * onServiceConnected that can act on it uses it once and resets it.
   */
  private int autoPlayTrackIndex = -1;

  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;
  /**
   * Non-null only while the options menu contains the refresh item; onCreateOptionsMenu removes
   * that item for playlists that cannot be expanded.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that a refresh animation was requested before the menu item existed;
   * onCreateOptionsMenu then starts it, and the flag is saved across recreation.
   */
  private boolean refreshAnimating;
  /**
   * Whether the refresh item is offered at all; it becomes true only for expandable playlists.
   */
  private boolean refreshNeeded;
  /**
   * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it, and
   * onPrepareDialog fills the dialog only while it is set.
   */
  boolean showingTrackInfo;

  /**
   * Delegates to the shared helper, which decides whether the parent activity can be navigated to.
   */
  @Override
  protected boolean isParentReachable()
  {
    return activityHelper.isParentReachable(this, "material");
  }

  /**
   * The candidate parent activities are listed in a string-array resource.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Both analytics values are fixed: the localized activity title and the type "Audio".
   */
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio498777_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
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
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * The setup order matters here. The broadcast manager and views come first, then saved state and
   * intent extras, then the choice of playlist source, which depends on the restored flags, and
   * finally the ad, the volume stream and the toolbar tint.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // This must happen before onStart, which registers every receiver through
    // getLocalBroadcastManager.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio498777_activity_title);

    // The stub is replaced by the music_controls layout. With the inflated id set to NO_ID, the
    // inflated root keeps the id declared in that layout.
    ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
    if(musicControlStub != null)
    {
      musicControlStub.setLayoutResource(R.layout.music_controls);
      musicControlStub.setInflatedId(View.NO_ID);
      View musicControls = musicControlStub.inflate();
      if(musicControls == null)
        musicControlStub.setVisibility(View.GONE);
    }

    if(this.playButton == null)
      this.playButton = (ImageButton) findViewById(R.id.play);
    if(this.playButton != null)
      this.playButton.setOnClickListener(this);

    if(this.pauseButton == null)
      this.pauseButton = (ImageButton) findViewById(R.id.pause);
    if(this.pauseButton != null)
      this.pauseButton.setOnClickListener(this);

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if(prevButton != null)
      prevButton.setOnClickListener(this);

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if(nextButton != null)
      nextButton.setOnClickListener(this);

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if(shuffleButton != null)
      shuffleButton.setOnClickListener(this);

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if(repeatButton != null)
      repeatButton.setOnClickListener(this);

    // The recycler is required by the layout; there is no null check here, and later code calls
    // recycler.getAdapter without one.
    this.recycler = (RecyclerView) findViewById(R.id.recycler);
    this.recycler.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recycler.setLayoutManager(this.layoutManager);

    // Resolved only once, because the field starts at -1.
    if(this.themeId == -1)
      this.themeId = AppInfo.getAppNameResId(this);

    // true when the track info dialog was showing or being prepared
    boolean restoringTrackInfo;
    // restoringTrackInfo is true if the info dialog was open or an info load was in progress. It
    // later picks a max age of 0 instead of the day-long one for the playlist load.
    if(savedInstanceState != null)
    {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A track saved as "GettingTrackInfo" means that a load was interrupted by the recreation.
      if(trackInfoItem != null)
        restoringTrackInfo = true;

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if(statusText != null)
        setTrackTitle(statusText);

      // The bundle keys differ from the field names. They must stay identical to the keys written
      // in onSaveInstanceState.
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else
      restoringTrackInfo = false;

    Intent intent = getIntent();
    if(intent != null)
    {
      // A negative or missing extra leaves auto-play off; see updateAdapter for the conditions
      // under which the index is acted on.
      this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.autoPlayPending = false;

    // If the manager is already loading or expanding, no second request is made; the result will
    // arrive through PlaylistManagerReceiver, and only the flags and the spinner are set here.
    boolean loadingOrExpanding = Audio498777_PlaylistManager.isLoadingOrExpanding(this);
    if(!loadingOrExpanding)
    {
      // For an expandable playlist the saved file is loaded first. PlaylistManagerReceiver expands
      // the playlist from resources only when the broadcast says it was not loaded.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio498777_track_types, R.array.Audio498777_track_files);
      if(playlistExpandable)
      {
        refreshNeeded = true;

        // The max age is 86400000 ms, that is 24 hours, on a normal start, and 0 while the
        // track-info dialog is being restored. Example: a fresh launch with no saved state passes
        // 86400000.
        loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      }
      else
      {
          // A non-expandable playlist is built here on the main thread from the four parallel
          // resource arrays. The path string must be the same one that expandPlaylist uses.
          Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
          expander.path = "Audio498777/playlist_869205_647135_498777";
          Playlist.PlaylistExpander expander2 = expander.addTracks(this, R.array.Audio498777_track_files, R.array.Audio498777_track_titles, R.array.Audio498777_track_descriptions, R.array.Audio498777_track_types);
          expander2.shuffleMode = this.getShuffleMode();
          expander2.repeatMode = getRepeatMode();
          expander2.ownerClassName = this.getClass().getName();
          playlist = expander2.build();

          updateAdapter();
      }
    }
    else
    {
      // On a fresh start the flags are computed here; after recreation they already came back from
      // the bundle.
      if(savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio498777_track_types, R.array.Audio498777_track_files);
        refreshNeeded = playlistExpandable;
      }

      // An expand that is already running keeps its spinner across recreation.
      if(Audio498777_PlaylistManager.isExpanding(this))
        this.startRefreshAnimation();
    }

		// The hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if(display != null)
      this.lastRotation = display.getRotation();


    // White is used as a sentinel here: applyToolbarColors then takes its colours from the toolbar
    // theme instead of from the argument.
    applyToolbarColors(Color.WHITE);
  }

  /**
   * The colour argument works as follows: white means the theme's text colour is used, and any
   * other value is used as is. The inactive colour is then derived from the theme's secondary text
   * colour, and every control is tinted with SRC_IN, so only the alpha of the icon is kept.
   */
  private void applyToolbarColors(int color)
  {
    int toolbarTheme;

    // If the theme lacks a toolbar_theme attribute, activeColor keeps its previous value.
    if(color == Color.WHITE)
    {
      toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if(toolbarTheme != 0)
      {
        this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else
    {
      this.activeColor = color;
    }

    // inactiveColor falls back to activeColor when the theme gives no secondary colour.
    this.inactiveColor = this.activeColor;
    toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if(toolbarTheme != 0)
    {
      this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeColor);
    }

    ImageView img = (ImageView) findViewById(R.id.play);
    if(img != null)
      img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

    img = (ImageView) findViewById(R.id.pause);
    if(img != null)
      img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

    TextView txt = (TextView) findViewById(R.id.track_title);
    if(txt != null)
      txt.setTextColor(this.activeColor);

    txt = (TextView) findViewById(R.id.time_current);
    if(txt != null)
      txt.setTextColor(this.activeColor);

    img = (ImageView) findViewById(R.id.prev);
    if(img != null)
      img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

    img = (ImageView) findViewById(R.id.next);
    if(img != null)
      img.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

    img = (ImageView) findViewById(R.id.indicator_shuffle);
    if(img != null)
      img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);


    img = (ImageView) findViewById(R.id.indicator_repeat);
    if(img != null)
      img.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

    txt = (TextView) findViewById(R.id.time_total);
    if(txt != null)
      txt.setTextColor(this.activeColor);
  }

  /**
   * A white swatch leaves the controls bar background unchanged, but the text colour is still
   * applied.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchRGB, int swatchTitleTextColor)
  {
    if(swatchRGB != Color.WHITE)
    {
      this.toolbarColor = swatchRGB;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if(musicControls != null)
        musicControls.setBackgroundColor(this.toolbarColor);
    }

    this.applyToolbarColors(swatchTitleTextColor);
  }

  /**
   * Always returns "audio_event", because "Audio" is lower-cased and "_event" is appended.
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  //region Lifecycle methods
  @Override
  protected void onStart()
  {
    // The player type is read again on every start. The services are bound only if no bind is
    // active or pending, and each receiver is registered only if its field is null; onStop nulls
    // the fields, so each start and stop pair registers and unregisters each receiver once.
    super.onStart();

    this.playerType = PodcastPreferences.getPlayerType(this);

    // Both services are created if needed, because the binds use BIND_AUTO_CREATE; the results
    // arrive asynchronously in the two ServiceConnection callbacks.
    if(!serviceBound && !this.serviceBindPending)
    {
      this.serviceBindPending = true;
      Intent serviceIntent = new Intent("com.velvinix.mp3bad.newmusic.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // These five actions are the service broadcasts that AudioServiceReceiver tells apart in
    // onReceive.
    if(this.audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.velvinix.mp3bad.newmusic.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.velvinix.mp3bad.newmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.velvinix.mp3bad.newmusic.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.velvinix.mp3bad.newmusic.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.velvinix.mp3bad.newmusic.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if(this.audioServiceReceiver != null)
      {
        this.getLocalBroadcastManager().registerReceiver(this.audioServiceReceiver, intentFilter);
      }
    }

    if(this.setRingtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.velvinix.mp3bad.newmusic.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.velvinix.mp3bad.newmusic.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if(this.setRingtoneReceiver != null)
      {
        this.getLocalBroadcastManager().registerReceiver(this.setRingtoneReceiver, intentFilter);
      }
    }

    if(this.playlistManagerReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.velvinix.mp3bad.newmusic.Audio498777.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.velvinix.mp3bad.newmusic.Audio498777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.velvinix.mp3bad.newmusic.Audio498777.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.velvinix.mp3bad.newmusic.Audio498777.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.velvinix.mp3bad.newmusic.Audio498777.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if(this.playlistManagerReceiver != null)
      {
        this.getLocalBroadcastManager().registerReceiver(this.playlistManagerReceiver, intentFilter);
      }
    }

    // Builds six cache actions: DOWNLOADED from the constructor, plus LOADED, CANCELLED, DELETED,
    // ERROR and ALREADY_IN_CACHE, each appended to the same prefix.
    if(this.audioCacheServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.velvinix.mp3bad.newmusic.AudioCache.broadcast.DOWNLOADED");
      for(String action : new String[] {"LOADED", "CANCELLED", "DELETED", "ERROR", "ALREADY_IN_CACHE"})
        intentFilter.addAction("com.velvinix.mp3bad.newmusic.AudioCache.broadcast." + action);
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
      this.getLocalBroadcastManager().registerReceiver(this.audioCacheServiceReceiver, intentFilter);
    }

    // If no service is known yet, this shows the idle player state; onServiceConnected refreshes
    // the player again once the binding completes.
    this.refreshPlayerUi();
  }

  /**
   * On returning to a stopped activity, an expandable playlist is refreshed according to the
   * manager's last status: EXPANDED starts a new expand, SAVED reloads with a 24-hour max age, and
   * any other status does nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if(this.playlistExpandable)
    {
      AdManager.reload();

      PlaylistStatus status = Audio498777_PlaylistManager.getStatus(this);
      if(status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else if(status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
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

  /**
   * Persists the scroll position and the playback index each time the activity leaves the
   * foreground.
   */
  @Override
  protected void onPause()
  {
    super.onPause();

    // retainingInstance is set in onRetainCustomNonConfigurationInstance, so it stays true only
    // from that call until the next onPause.
    this.savePlaylistPosition();
    this.retainingInstance = false;
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * The teardown order is: save the playlist unless the manager is busy saving or expanding,
   * cancel the cache sync, unbind both services, unregister all receivers, and drop the cached
   * title and seek bar views.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if(this.playlistExpandable)
    {
      if(!Audio498777_PlaylistManager.isSavingOrExpanding(this))
        this.savePlaylist();
    }

    // Cancelling with interruption stops the worker loop at its next isCancelled check, and
    // onPostExecute will then skip the refresh.
    if(this.cacheTask != null)
    {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    if(serviceBound)
    {
      unbindService(playlistServiceConnection);
      serviceBound = false;
      this.serviceBindPending = false;
    }
    if(cacheBound)
    {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }

    if(this.audioServiceReceiver != null)
    {
      this.getLocalBroadcastManager().unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if(this.setRingtoneReceiver != null)
    {
      this.getLocalBroadcastManager().unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if(this.playlistManagerReceiver != null)
    {
      this.getLocalBroadcastManager().unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    if(this.audioCacheServiceReceiver != null)
    {
      this.getLocalBroadcastManager().unregisterReceiver(this.audioCacheServiceReceiver);
      this.audioCacheServiceReceiver = null;
    }

    // Clearing these fields makes refreshPlayerUi and setTrackTitle look the views up again after
    // the next start.
    this.titleView = null;
    this.seekBar = null;

    this.stopRefreshAnimation();
  }

  /**
   * The info loader and the service reference are dropped here; the services were already unbound
   * in onStop.
   */
  @Override
  protected void onDestroy()
  {
    if(trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    trackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Marks that a configuration change is under way; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The keys written here are the ones that onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);

    // Written only while a load is pending, so onCreate can tell from its presence that the info
    // load must restart.
    if(trackInfoItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is refreshed only while the dialog is showing; otherwise the last stored
    // offset is saved.
    if(showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * On connection, the player UI is refreshed, blinking starts if this playlist is paused, the
   * service queue and this activity's playlist are reconciled, any pending auto-play is carried
   * out, and the indicators and cache sync follow.
   */
  private ServiceConnection playlistServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder is expected to be AudioService's LocalBinder; serviceRef.get() may yield null,
      // and the code after this checks for that.
      LocalBinder localBinder = (LocalBinder) service;
      audioService = (AudioService) localBinder.serviceRef.get();
      serviceBound = true;

      refreshPlayerUi();
      isSeekBarPending();

      if(audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
      {
        if(blinkHandler != null)
          blinkHandler.start();
      }


      // There are three cases. If the service has no queue, this playlist is handed to it. If the
      // service holds the same playlist, this activity adopts the service's instance, so its
      // current index and state are shown, and points the adapter at it. If the service is playing
      // a different playlist, that queue is left alone.
      if(playlist != null && audioService != null)
      {
          Playlist serviceQueue = audioService.getPlaylist();
          if(serviceQueue == null || serviceQueue.size() == 0)
          {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(shouldAutoPlay());
          }
          else if(playlist.isSamePlaylist(serviceQueue))
          {
            // From here on, playlist and the service's queue are the same object, so changes
            // through either reference are seen by both.
            playlist = serviceQueue;
            audioService.retryCount = 0;
            audioService.setAutoPlay(shouldAutoPlay());
            shouldAutoPlay();

            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if(adapter != null)
              adapter.setPlaylist(serviceQueue);
          }

          shouldAutoPlay();

        // The explicit index from the intent takes priority over the generic auto-play of track 0,
        // and each is consumed once.
        if(autoPlayTrackIndex >= 0)
        {
          playTrack(autoPlayTrackIndex);

          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        }
        else if(autoPlayPending)
        {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Both indicators reflect the stored preferences rather than the state of the service.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
      syncCache();
    }

    // Only the flag is cleared. audioService keeps its reference, and the code that follows relies
    // on isPlaylistActive or null checks.
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      serviceBound = false;
    }
  };

  // Once both services are connected, the cache entries are checked against the files and the player
  private void syncCache()
  {
    // Runs only when both services are bound. Each call starts a new task and replaces cacheTask
    // without cancelling the previous one.
    if(serviceBound && cacheBound)
    {
      cacheTask = new CacheSyncTask();
      cacheTask.activity = this;
      cacheTask.execute();
    }
  }
  //endregion

  //region Item click handler
  private void expandPlaylist()
  {
    // Rebuilds the playlist from the resource arrays on the manager's side. An expander with path
    // and modes but no tracks is set as the manager's current playlist, and the resource ids
    // travel as intent extras. The result comes back as a PLAYLIST_EXPANDED broadcast, and the
    // playlist is saved afterwards because SAVE_AFTER_EXPANDING is set.
    Activity activity = this;

    Intent intent = new Intent("com.velvinix.mp3bad.newmusic.Audio498777.PlaylistManager.action.EXPAND", null, activity.getApplicationContext(), Audio498777_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
    expander.path = "Audio498777/playlist_869205_647135_498777";

    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = this.getClass().getName();

    // The manager reads the current playlist through this static slot, not through the intent.
    Audio498777_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILES_RES_ID", R.array.Audio498777_track_files);
    intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio498777_track_titles);
    intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio498777_track_descriptions);
    intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio498777_track_types);
    intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME", "Audio498777_playlist.json");
    // The file name is the same one that loadPlaylist and savePlaylist use, so the expanded list
    // is what the next load reads.
    intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    activity.startService(intent);

    this.startRefreshAnimation();
  }

  /**
   * The first call creates the adapter; later calls swap its playlist. Both restore the saved
   * scroll row and then, if the service is known, carry out a pending auto-play.
   */
  private void updateAdapter()
  {
    if(this.recycler == null)
      return;

    if(this.recycler.getAdapter() == null)
    {
      this.recycler.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio498777));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) this.recycler.getAdapter();
      if(adapter != null)
        adapter.setPlaylist(playlist);
    }

    // getPreferences is private to this activity, which keeps the list position apart from the
    // repeat and shuffle modes stored through getPrefs.
    SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
    if(sharedPref != null)
    {
      int listIndex = sharedPref.getInt("listIndex", 0);

      if(this.layoutManager != null)
        this.layoutManager.scrollToPosition(listIndex);
    }



    // Without a service or a playlist, auto-play stays pending for onServiceConnected.
    if(playlist == null || audioService == null)
      return;

    // A pending auto-play starts only when the service is stopped, or is paused on a different
    // playlist. A track already playing, or paused on this same playlist, is left alone.
    if(autoPlayTrackIndex >= 0)
    {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean playlistsAreEqualHere = playlist.isSamePlaylist(servicePlaylist);

        if(audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqualHere))
          playTrack(autoPlayTrackIndex);

        // The index is consumed even when it was not played. Example: the service is already
        // playing this same playlist, so nothing restarts, and the index becomes -1.
        autoPlayTrackIndex = -1;
    }
    else if(autoPlayPending)
    {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean playlistsAreEqualHere = playlist.isSamePlaylist(servicePlaylist);

        if(audioService.isStopped() || (audioService.isPaused() && !playlistsAreEqualHere))
          playTrack(0);
    }
    else
      return;

    // This line is reached only from the two auto-play branches; when neither is set, the method
    // returned earlier.
    autoPlayPending = false;
  }


  @Override
  public final void onItemClick(int position)
  {
    // Negative positions from the adapter are ignored.
    if(position < 0)
      return;

    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Starting a track works in this order: move the playlist cursor, hand the whole playlist to the
   * service with auto-play off and the retry counter at 0, then send the play intent with the
   * index. If the service is not bound, the same intent is also used to bind it.
   */
  private void playTrack(int position)
  {
    // The cursor moves before the adapter lookup, so it changes even if the row has no item and
    // the method returns.
    if(this.playlist != null)
      this.playlist.setCurrentIndex(position);

    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if(item == null)
      return;

    if(audioService == null)
      return;

    // The service receives this activity's playlist object, so later index changes on either side
    // are shared.
    audioService.setPlaylist(playlist);
    audioService.retryCount = 0;
    audioService.setAutoPlay(false);

    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.velvinix.mp3bad.newmusic.extra.TRACK_INDEX", position);
    startService(intent);

    // Forces setTrackTitle to look up the title view again on its next call.
    titleView = null;
    if(!serviceBound)
    {
      serviceBindPending = true;
      bindService(intent, playlistServiceConnection, Context.BIND_AUTO_CREATE);
    }
    else
    {
      refreshPlayerUi();
    }
  }
  //endregion

  private SharedPreferences getPrefs()
  {
    return getSharedPreferences("com.velvinix.mp3bad.newmusic.AudioActivity", Context.MODE_PRIVATE);
  }

  //region Repeat/shuffle
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
  {
    if(audioService != null)
      audioService.setRepeatMode(mode);
    if(playlist != null)
      playlist.repeatMode = mode;

    updateRepeatIndicator(mode);

    SharedPreferences preferences = this.getPrefs();
    if(preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if(toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }

  /**
   * Shuffling the local playlist comes first. The service's playlist is shuffled only when it does
   * not already have the same shuffle as the local one, which covers the case where the service
   * holds this very object; with no local playlist it is always shuffled.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
  {
    if(playlist != null)
    {
      playlist.shuffleMode = mode;
      if(mode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }

    Playlist servicePlaylist = null;
    if(audioService != null)
      servicePlaylist = audioService.getPlaylist();

    if(servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      if(mode == Playlist.ShuffleMode.SHUFFLE)
      {
        // Example: after onServiceConnected adopted the service's instance, both references are
        // one object with the same shuffle, so it is not reshuffled.
        boolean shuffle = playlist != null ? !servicePlaylist.hasSameShuffle(playlist) : true;
        if(shuffle)
          servicePlaylist.shuffle();
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences preferences = this.getPrefs();
    if(preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if(editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if(toastMessage != null && toastMessage.length() > 0)
      showToast(toastMessage);
  }

  /**
   * Reads the stored enum name, defaulting to OFF. valueOf throws IllegalArgumentException for a
   * stored string that is not a constant name. The fallback chain below runs only if getPrefs
   * returns null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    SharedPreferences preferences = this.getPrefs();
    Playlist.RepeatMode repeatMode = null;
    if(preferences != null)
    {
      repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    if(repeatMode == null)
    {
      if(playlist != null)
        repeatMode = playlist.repeatMode;
      else if(audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }

    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode with the key PLAYLIST_MODE and the default SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    SharedPreferences preferences = this.getPrefs();
    Playlist.ShuffleMode shuffleMode = null;
    if(preferences != null)
      shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

    if(shuffleMode == null)
    {
      if(playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if(audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }

  /**
   * Stores the first completely visible row, the playback state and the current track index in the
   * activity-private preferences.
   */
  private void savePlaylistPosition()
  {
    if(this.layoutManager != null)
    {
      // -1 means that no row is completely visible, for example with an empty list; it is stored
      // as row 0 so scrollToPosition gets a valid index.
      int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if(listIndex == -1)
        listIndex = 0;

      SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
      if(preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if(editor != null)
        {
          editor.putInt("listIndex", listIndex);

          if(playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }
  //endregion

  //region Options menu
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The options menu is inflated, then the share and refresh items are kept or removed according
    // to the flags, and a base-class overload finishes the menu.
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if(shareIconEnabled)
    {
        MenuItem shareMenuItem = menu.findItem(R.id.share);
        if(shareMenuItem != null)
        {
			      shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareMenuItem != null)
            {
              shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
              shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
    }
    else
      menu.removeItem(R.id.share);

    // If a refresh started before the menu existed, refreshAnimating is still true, and the
    // spinner starts now that the item is available.
    if(refreshNeeded)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);

      if(refreshAnimating)
        this.startRefreshAnimation();
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Checks the shuffle and repeat radio items to match the stored modes each time the menu opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if(item != null)
    {
      SubMenu shuffleSubMenu = item.getSubMenu();
      if(shuffleSubMenu != null)
      {
        int shuffleSubmenuId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = shuffleSubMenu.findItem(shuffleSubmenuId);
        if(item != null)
          item.setChecked(true);
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if(item != null)
    {
      SubMenu repeatSubMenu = item.getSubMenu();
      if(repeatSubMenu != null)
      {
        // ONE_TRACK maps to the single item and ALL_TRACKS to the all item; any other mode,
        // including OFF, checks the off item.
        Playlist.RepeatMode mode = this.getRepeatMode();
        int repeatSubmenuId = R.id.repeat_mode_off;
        switch(mode)
        {
          case ONE_TRACK:
            repeatSubmenuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatSubmenuId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        item = repeatSubMenu.findItem(repeatSubmenuId);
        if(item != null)
          item.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Each case sets handled when it consumed the item. Otherwise the base class receives it through
   * the final return.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;

    switch(item.getItemId())
    {
      // This entry always shows the no-current-track toast.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        handled = true;
        break;
      // The scroll position is saved before expanding, so updateAdapter can restore it once the
      // expanded list arrives.
      case R.id.refresh:
      {
        savePlaylistPosition();

        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.stop:
      {
        if(audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

        handled = true;
        break;
      }
      // The share text is built from the service's now-playing title when the service has a track,
      // or from the local playlist's current item, and falls back to the app name.
      case R.id.share:
      {
        String currentText = "";
        if(audioService != null && audioService.hasTrack())
        {
          String trackTitle = audioService.getNowPlayingText();
          // The title is skipped if it equals the no_track text, so a stopped player never shares
          // that placeholder string.
          if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
            currentText = getString(R.string.listening_to, trackTitle);

          AudioItem currentItem = audioService.getCurrentItem();
          // Example: a now-playing title of "Song" with a shareable URL becomes the listening_to
          // text for "Song", a space, then the URL.
          if(currentItem != null && currentItem.hasShareableUrl())
          {
            if(currentText.length() > 0)
              currentText = currentText + " ";
            currentText = currentText + currentItem.url;
          }
        }
        else if(playlist != null && playlist.getCurrentIndex() != -1)
          currentText = describeItem(playlist.getCurrentItem());

        // Reached with an empty text when the service has a track without a usable title or
        // shareable URL.
        if(currentText.length() == 0)
          currentText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, currentText);
        startActivity(shareIntent);

        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      // Repeat changes need a local playlist; without one the item falls through to the base
      // class.
      case R.id.repeat_mode_off:
        if(playlist != null)
        {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if(playlist != null)
        {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if(playlist != null)
        {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      default:
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }
  //endregion

  private boolean isPlaylistActive()
  {
      // This activity's playlist is the one in the service only if the service exists and both
      // playlists are the same by isSamePlaylist. The receivers, the menus and the prev and next
      // buttons all branch on this.
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist());
  }

  //region Context menu
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int index)
  {
    // Each entry uses its action constant as the group and the track index as the item id;
    // onContextItemSelected reads both back.
    AudioItem item = null;

    // No menu entries are added for an invalid index or a missing playlist.
    if(this.playlist == null || !this.playlist.isValidIndex(index))
      return;

    item = this.playlist.getItem(index);
    if(item != null)
    {
      menu.setHeaderTitle(item.title);
      menu.add(TRACK_INFO_ACTION, index, 0, R.string.audio_context_menu_track_info);
    }
    else
      menu.setHeaderTitle(R.string.audio_context_menu_title);

    // The ringtone entry is offered only on devices with telephony; see isPhone.
    if(this.ringtoneMenuEnabled && this.isPhone())
      menu.add(ACTION_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

    if(this.notificationMenuEnabled)
      menu.add(ACTION_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);

    if(this.alarmMenuEnabled)
      menu.add(ACTION_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);

    if(this.shareMenuEnabled)
      menu.add(ACTION_SHARE, index, 0, R.string.audio_context_menu_share);

    // Groups 11 to 19 are offered only where their handlers in onContextItemSelected act on this track.
    if(item != null)
    {
      // An empty CacheItem is used while the cache service is unbound, so the checks below read
      // its default state.
      CacheItem cached = (audioCacheService != null ? audioCacheService.getItem(item.url) : CacheItem.empty());
      boolean downloading = (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING);
      // current means that this playlist is in the service, the row is its current track, and the
      // service is not stopped.
      boolean current = isPlaylistActive() && playlist.isCurrentTrack(index) && !audioService.isStopped();
      // Download entries are offered only for cacheable, non-live tracks that are neither kept on
      // disk nor already queued or downloading.
      if(item.isCacheable() && !item.type.isLive() && !cached.flagged && !downloading)
      {
        menu.add(DOWNLOAD_AND_PLAY_ACTION, index, 0, R.string.audio_context_menu_download_and_play);
        menu.add(DOWNLOAD_ACTION, index, 0, R.string.audio_context_menu_download);
      }
      if(downloading)
        menu.add(REMOVE_FROM_QUEUE_ACTION, index, 0, R.string.audio_context_menu_cancel_download);
      // Example: for a paused current track, current is true, so Play is not offered, while
      // Resume, Stop and Reset are.
      if(audioService != null && !current)
        menu.add(PLAY_ACTION, index, 0, R.string.audio_context_menu_play);
      if(current && audioService.isPaused())
        menu.add(PLAY_TRACK_ACTION, index, 0, R.string.audio_context_menu_resume);
      if(current && audioService.isPlaying())
        menu.add(PAUSE_ACTION, index, 0, R.string.audio_context_menu_pause);
      if(current)
        menu.add(STOP_ACTION, index, 0, R.string.audio_context_menu_stop);
      // Reset is offered for the current track, or for any track with stored playback progress.
      if(audioService != null && (current || (audioCacheService != null && cached.progress > 0)))
        menu.add(RESET_ACTION, index, 0, R.string.audio_context_menu_reset);
      if(cached.flagged)
        menu.add(DELETE_ACTION, index, 0, R.string.audio_context_menu_delete_download);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int index = menuItem.getItemId();

    // An item id of -1 carries no track index, so the base class handles it.
    if(index == -1)
      return super.onContextItemSelected(menuItem);

    AudioItem item = null;
    boolean result = true;

    Intent sendIntent;
    String trackTitle;
    boolean restart = false;

    // Each case reads the track index from the item id; the ringtone cases first need the
    // write-settings permission and then storage access.
    switch(menuItem.getGroupId())
    {
      case ACTION_RINGTONE:
      {
        if(!this.ringtoneMenuEnabled)
          break;

        // Without the write-settings permission, the action is parked in pendingAction, and
        // onActivityResult resumes it after the settings screen.
        if(this.canWriteSettings())
          this.startRingtoneAction(ACTION_RINGTONE, index);
        else
          this.requestWriteSettings(ACTION_RINGTONE, index);

        break;
      }
      case ACTION_NOTIFICATION:
      {
        if(!this.notificationMenuEnabled)
          break;

        if(this.canWriteSettings())
          this.startRingtoneAction(ACTION_NOTIFICATION, index);
        else
          this.requestWriteSettings(ACTION_NOTIFICATION, index);

        break;
      }
      case ACTION_ALARM:
      {
        if(!this.alarmMenuEnabled)
          break;

        if(this.canWriteSettings())
          this.startRingtoneAction(ACTION_ALARM, index);
        else
          this.requestWriteSettings(ACTION_ALARM, index);

        break;
      }
      // The share text comes from describeItem and falls back to the app name.
      case ACTION_SHARE:
      {
        if(!this.shareMenuEnabled)
          break;

        sendIntent = null;
        if(this.playlist != null)
        {
          item = this.playlist.getItem(index);
          if(item != null)
          {
            String currentText = describeItem(item);

            if(currentText.length() == 0)
              currentText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));

            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, currentText);
          }
          else
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        if(sendIntent != null)
          startActivity(sendIntent);

        break;
      }
      // Only the item is recorded and the progress dialog shown; the loading itself starts in
      // onPrepareDialog under DIALOG_GETTING_TRACK_INFO.
      case TRACK_INFO_ACTION:
      {
        if(this.playlist != null)
        {
          item = this.playlist.getItem(index);
          if(item != null)
          {
            item.type.isLive();
            trackInfoItem = item;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }

        break;
      }
      // Downloads the track and wraps a play command for it in a PendingIntent, so the cache
      // service can start playback when the download ends.
      case DOWNLOAD_AND_PLAY_ACTION:
      {
        if(this.playlist != null)
        {
          item = this.playlist.getItem(index);
          if(item != null && item.isCacheable() && !item.type.isLive())
          {
            // Fresh request codes from RequestCodes.next keep PendingIntents for different tracks
            // apart, since PendingIntents whose intents differ only in extras count as equal when
            // the request code is also equal.
            int actionId = RequestCodes.next();

            Playlist playlist = this.playlist;
            trackTitle = item.title;
            Intent playIntent = new Intent("com.velvinix.mp3bad.newmusic.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYER_TYPE", 0);

            if(playlist != null)
              playIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYLIST_ID", playlist.id);

            // The prefix and the nested load intent let the service locate and reload this
            // playlist from its file when it plays after the download.
            playIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYLIST_MANAGER_PREFIX", Audio498777_PlaylistManager.getPrefix());

            if(trackTitle != null && !trackTitle.isEmpty())
              playIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.TITLE", trackTitle);

            Intent playlistLoadIntent = Audio498777_PlaylistManager.createLoadIntent(this, "Audio498777_playlist.json");
            playIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

            PendingIntent playAfterDownloadIntent = PendingIntent.getService(this, actionId, playIntent, 0);
            if(playAfterDownloadIntent != null)
            {
              // When the cache service is bound, it is called directly; otherwise the same request
              // goes out as a DOWNLOAD intent, which also starts the service.
              if(this.audioCacheService != null)
                this.audioCacheService.downloadFile(item.url, false, true, playAfterDownloadIntent);
              else
              {
                Intent downloadIntent = new Intent("com.velvinix.mp3bad.newmusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI", item.url);
                downloadIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.AUTOPLAY_INTENT", playAfterDownloadIntent);
                this.startService(downloadIntent);
              }

              getEventName();
              getActivityTitleForAnalytics();
            }
            else
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }

        }

        break;
      }
      // A plain queued download with no playback afterwards; the same bound-or-intent fallback
      // applies.
      case DOWNLOAD_ACTION:
      {
        if(this.playlist != null)
        {
          item = this.playlist.getItem(index);
          if(item != null && item.isCacheable() && !item.type.isLive())
          {
            if(this.audioCacheService != null)
              this.audioCacheService.queueDownload(item.url);
            else
            {
              Intent downloadIntent = new Intent("com.velvinix.mp3bad.newmusic.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI", item.url);
              downloadIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.AUTOPLAY", false);
              this.startService(downloadIntent);
            }
          }
        }

        break;
      }
      // Cancelling is possible only through the bound service; when it is unbound the entry does
      // nothing.
      case REMOVE_FROM_QUEUE_ACTION:
      {
        if(this.playlist != null && this.audioCacheService != null)
        {
          item = this.playlist.getItem(index);
          if(item != null)
            this.audioCacheService.cancelDownload(item.url);
        }

        break;
      }
      // Play and Resume both go through playTrack, which hands the playlist to the service again.
      case PLAY_ACTION:
      case PLAY_TRACK_ACTION:
      {
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      // Pause and Stop act only when the row is the current track of the playlist in the service,
      // and they clear the retry and auto-play state first.
      case PAUSE_ACTION:
      {
        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(index))
        {
          this.audioService.retryCount = 0;
          this.audioService.setAutoPlay(false);

          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }

        break;
      }
      case STOP_ACTION:
      {
        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(index))
        {
          this.audioService.retryCount = 0;
          this.audioService.setAutoPlay(false);

          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }

        break;
      }
      // For the current track, the service seeks to 0 and the stored progress is cleared. For any
      // other track, only the stored progress is cleared, which needs the cache service. The rows
      // are redrawn in both cases.
      case RESET_ACTION:
      {
        if(this.audioService != null && this.playlist != null)
        {
          restart = false;
          if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(index))
          {
            this.audioService.retryCount = 0;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);

            if(this.audioCacheService != null)
              this.audioCacheService.setProgress(this.playlist.getUrl(index), 0);

            restart = true;
          }
          else if(this.audioCacheService != null)
          {
            this.audioCacheService.setProgress(this.playlist.getUrl(index), 0);
            restart = true;
          }

          if(restart)
          {
            RecyclerView.Adapter adapter = this.recycler.getAdapter();
            if(adapter != null)
              adapter.notifyDataSetChanged();
          }
        }

        break;
      }
      // Deletes the kept download through the bound service, or with a DELETE intent when it is
      // unbound.
      case DELETE_ACTION:
      {
        if(this.playlist != null)
        {
          item = this.playlist.getItem(index);
          if(item != null)
          {
            if(this.audioCacheService != null)
              this.audioCacheService.deleteCached(item.url);
            else
            {
              Intent deleteIntent = new Intent("com.velvinix.mp3bad.newmusic.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI", item.url);
              this.startService(deleteIntent);
            }
          }
        }

        break;
      }
      default:
      {
        result = super.onContextItemSelected(menuItem);
        break;
      }
    }

    return result;
  }

  /**
   * The second step of setting a sound: storage permission. There are three outcomes: a rationale
   * dialog whose OK requests the permission, a direct request with the action type as request
   * code, or an immediate setRingtone when the permission is already granted. Only the last path
   * clears the pending state here.
   */
  private void startRingtoneAction(int type, int index)
  {
    this.pendingAction = type;
    this.pendingTrackIndex = index;

    int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    if(permission != PackageManager.PERMISSION_GRANTED)
    {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int whichButton)
          {
            switch(whichButton)
            {
              case DialogInterface.BUTTON_POSITIVE:
              {
                // pendingAction equals the type stored above, so onRequestPermissionsResult sees
                // the same request code as the direct request below.
                ActivityCompat.requestPermissions(Audio498777.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingAction);
                break;
              }
              default:
              {
                pendingAction = Audio498777.ACTION_NONE;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingAction = Audio498777.ACTION_NONE;
            pendingTrackIndex = -1;
          }
        };

        showPermissionDialog(message, okListener, cancelListener);
        return;
      }

      // The answer arrives in onRequestPermissionsResult, which reads pendingTrackIndex set at the
      // top of this method.
      ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
      return;
    }

    switch(type)
    {
      case ACTION_RINGTONE:
        this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case ACTION_NOTIFICATION:
        this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case ACTION_ALARM:
        this.setRingtone(index, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }

    this.pendingAction = Audio498777.ACTION_NONE;
    this.pendingTrackIndex = -1;
  }

  /**
   * The same click listener serves both buttons; any button other than positive clears the pending
   * action.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener)
  {
    android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this);
    dlgBuilder.setMessage(message);
    dlgBuilder.setPositiveButton(android.R.string.ok, okListener);
    dlgBuilder.setNegativeButton(android.R.string.cancel, okListener);
    dlgBuilder.setOnCancelListener(cancelListener);

    Dialog dlg = dlgBuilder.create();
    dlg.show();
  }

  /**
   * The request code is the ringtone action type. Whatever the result, the pending state is
   * cleared afterwards, so a denied request needs a new menu action to try again.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch(requestCode)
    {
      case ACTION_RINGTONE:
      {
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

        break;
      }
      case ACTION_NOTIFICATION:
      {
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case ACTION_ALARM:
      {
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    this.pendingAction = Audio498777.ACTION_NONE;
    this.pendingTrackIndex = -1;
  }

  /**
   * The first step of setting a sound: a dialog explains the request, and OK opens the system
   * screen for this package's write-settings permission with request code 50, which
   * onActivityResult handles.
   */
  private void requestWriteSettings(final int type, int index)
  {
    this.pendingAction = type;
    this.pendingTrackIndex = index;

    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int whichButton)
      {
        switch(whichButton)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.velvinix.mp3bad.newmusic"));
            startActivityForResult(intent, 50);
            break;
          }
          default:
          {
            pendingAction = Audio498777.ACTION_NONE;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingAction = Audio498777.ACTION_NONE;
        pendingTrackIndex = -1;
      }
    };

    showPermissionDialog(message, okListener, cancelListener);
    return;
  }

  private boolean canWriteSettings()
  {
    boolean canWrite = true;
    // Before API 23 this permission is granted at install time, so the result stays true.
    if(Build.VERSION.SDK_INT >= 23)
      canWrite = Settings.System.canWrite(this);

    return canWrite;
  }

  /**
   * Called by the info-loader callbacks. It clears the running task and item, then posts to the
   * main-thread handler so the dialogs change on that thread.
   */
  void showTrackInfo(final AudioItem item, final TrackResult result)
  {
    trackInfoTask = null;
    trackInfoItem = null;

    if(uiHandler != null)
    {
      uiHandler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // The progress dialog is removed, not dismissed, so the next showDialog builds it again.
          removeDialog(DIALOG_GETTING_TRACK_INFO);

          if(result != null && result != TrackResult.empty())
          {
            String lineSep = System.getProperty("line.separator");

            // Title example: title "T" with a song title "D" becomes "T", a blank line, then "D".
            // An empty song title leaves just "T".
            String songTitle = result.getSongTitle();
            if(songTitle.length() > 0)
              trackInfoTitle = item.title + lineSep + lineSep + songTitle;
            else
              trackInfoTitle = item.title;

            // Example status text: the online or offline line, then lines for current and unique
            // listeners, peak listeners, maximum listeners and bitrate, each separated by the line
            // separator.
            String status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

            status = status + lineSep + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            status = status + lineSep + getString(R.string.metadata_peak_listeners, result.peakListeners);
            status = status + lineSep + getString(R.string.metadata_max_listeners, result.maxListeners);
            status = status + lineSep + getString(R.string.metadata_bitrate, result.bitrate);

            trackInfoShoutcast = status;
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }

          // Artist, album and year are always blank on this path, so onPrepareDialog hides those
          // three sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          // Must be set before showDialog, because onPrepareDialog fills the dialog only while
          // this flag is true.
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          hasNewHtml(item.url);
        }
      });
    }
  }
  //endregion

  private boolean hasNewHtml(String url)
  {
    // A null URL is never new. A null lastBadHtml makes every non-null URL new, because
    // equals(null) is false.
    return url != null && !url.equals(lastBadHtml);
  }

  //region Dialogs
  @Override
  protected Dialog onCreateDialog(int id)
  {
    // Builds the two managed dialogs. The info dialog keeps its inflated view in trackInfoView for
    // filling and scroll saving, and the progress dialog's cancel handler aborts the loader.
    Dialog dialog = null;

    switch(id)
    {
      case DIALOG_TRACK_INFO:
      {
        this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        dlgBuilder.setTitle(R.string.audio_context_menu_track_info);
        dlgBuilder.setView(this.trackInfoView);
        dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int whichButton)
          {
            // Both OK and cancel clear the flag, so a later recreation does not reopen the dialog.
            showingTrackInfo = false;
          }
        });
        dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            showingTrackInfo = false;
          }
        });

        dialog = dlgBuilder.create();
        break;
      }

      case DIALOG_GETTING_TRACK_INFO:
      {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);

        // Cancelling while no task is running leaves trackInfoItem set and the dialog instance
        // registered.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            if(trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;

              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        dialog = progressDialog;
        break;
      }

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * Runs on every showDialog. The info case copies the saved strings into the view, and the
   * getting-info case starts the right loader for the item.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    TextView text;

    switch(id)
    {
      case DIALOG_TRACK_INFO:
      {
        // A recreated activity may prepare this dialog while the flag is false; it is then left as
        // it is.
        if(!this.showingTrackInfo)
          break;

        if(this.trackInfoView == null)
          break;

        // An empty title shows the track_has_no_title text.
        text = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if(text != null)
        {
          if(this.trackInfoTitle != null && trackInfoTitle.length() > 0)
            text.setText(this.trackInfoTitle);
          else
            text.setText(getString(R.string.track_has_no_title));
        }

        // The artist, album, year, status and description sections all follow one rule: the
        // heading, divider and text are hidden when the value is null or empty, and shown with the
        // text otherwise.
        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if(this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0)
        {
          if(heading != null)
            heading.setVisibility(View.GONE);
          if(line != null)
            line.setVisibility(View.GONE);
          if(text != null)
            text.setVisibility(View.GONE);
        }
        else
        {
          if(heading != null)
            heading.setVisibility(View.VISIBLE);
          if(line != null)
            line.setVisibility(View.VISIBLE);
          if(text != null)
          {
            text.setText(this.trackInfoArtist);
            text.setVisibility(View.VISIBLE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if(this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0)
        {
          if(heading != null)
            heading.setVisibility(View.GONE);
          if(line != null)
            line.setVisibility(View.GONE);
          if(text != null)
            text.setVisibility(View.GONE);
        }
        else
        {
          if(heading != null)
            heading.setVisibility(View.VISIBLE);
          if(line != null)
            line.setVisibility(View.VISIBLE);
          if(text != null)
          {
            text.setText(this.trackInfoAlbum);
            text.setVisibility(View.VISIBLE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if(this.trackInfoYear == null || this.trackInfoYear.length() <= 0)
        {
          if(heading != null)
            heading.setVisibility(View.GONE);
          if(line != null)
            line.setVisibility(View.GONE);
          if(text != null)
            text.setVisibility(View.GONE);
        }
        else
        {
          if(heading != null)
            heading.setVisibility(View.VISIBLE);
          if(line != null)
            line.setVisibility(View.VISIBLE);
          if(text != null)
          {
            text.setText(this.trackInfoYear);
            text.setVisibility(View.VISIBLE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if(this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0)
        {
          if(heading != null)
            heading.setVisibility(View.GONE);
          if(line != null)
            line.setVisibility(View.GONE);
          if(text != null)
            text.setVisibility(View.GONE);
        }
        else
        {
          if(heading != null)
            heading.setVisibility(View.VISIBLE);
          if(line != null)
            line.setVisibility(View.VISIBLE);
          if(text != null)
          {
            text.setText(this.trackInfoShoutcast);
            text.setVisibility(View.VISIBLE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if(this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0)
        {
          if(heading != null)
            heading.setVisibility(View.GONE);
          if(line != null)
            line.setVisibility(View.GONE);
          if(text != null)
            text.setVisibility(View.GONE);
        }
        else
        {
          if(heading != null)
            heading.setVisibility(View.VISIBLE);
          if(line != null)
            line.setVisibility(View.VISIBLE);
          if(text != null)
          {
            text.setText(this.trackInfoDescription);
            text.setVisibility(View.VISIBLE);

            // The scroll restore is posted so that it runs after the dialog has laid out its
            // content; it happens only when a description is shown.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }

        break;
      }

      // Picks the loader by kind. A live stream with a new URL gets a MetadataTask, a live stream
      // whose URL equals lastBadHtml gets an empty result at once, an asset is read through a file
      // descriptor, and anything else goes to CoverArtLoader.
      case DIALOG_GETTING_TRACK_INFO:
      {
        final AudioItem item = this.trackInfoItem;
        // No item means there is nothing to load, for example after cancellation; an error
        // callback is posted instead.
        if(item == null)
        {
          if(uiHandler != null)
            uiHandler.post(new Audio498777_TrackInfoErrorCallback(this));
          break;
        }

        if(item.type.isLive())
        {
          if(this.hasNewHtml(item.url))
          {
            this.trackInfoItem = item;
            Audio498777_MetadataLoadCallback metadataLoadCallback = new Audio498777_MetadataLoadCallback(this, item);
            MetadataTask metadataLoader = new MetadataTask(metadataLoadCallback);
            this.trackInfoTask = metadataLoader;
            metadataLoader.execute(new String[] {item.url});
          }
          else
          {
            showTrackInfo(item, TrackResult.empty());
          }
        }
        else
        {
          this.trackInfoItem = item;
          Audio498777_CoverLoadCallback coverLoadCallback = new Audio498777_CoverLoadCallback(this, item);
          if(item.isAsset())
          {
            AssetInfoTask assetInfoTask = new AssetInfoTask(coverLoadCallback);
            this.trackInfoTask = assetInfoTask;
            try
            {
              // Example: an asset folder "music" and the URL "a.mp3" give the asset path
              // "music/a.mp3"; with no folder, the URL is used as it is.
              String path = item.url;
              String folder = (playlist != null) ? playlist.assetFolder : null;
              if(folder != null && !"".equals(folder))
                path = folder + "/" + path;

              AssetFileDescriptor afd = getAssets().openFd(path);
              assetInfoTask.execute(new AssetFileDescriptor[] {afd});
            }
            catch(IOException e)
            {
              // If the asset cannot be opened, the task and item are cleared and the asset error
              // callback is posted for this item.
              e.printStackTrace();
              this.trackInfoTask = null;
              this.trackInfoItem = null;

              if(uiHandler != null)
                uiHandler.post(new Audio498777_AssetErrorCallback(this, item));
            }

          }
          else
          {
            CoverArtLoader coverArtLoader = new CoverArtLoader(coverLoadCallback);
            this.trackInfoTask = coverArtLoader;
            coverArtLoader.execute(new String[] {item.url});
          }
        }
        break;
      }
    }
  }
  //endregion

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // Request code 50 is the write-settings screen opened by requestWriteSettings. A granted
    // permission resumes the parked ringtone action at its storage-permission step; otherwise the
    // pending action is dropped.
    switch(requestCode)
    {
      case 50:
      {
        if(this.canWriteSettings())
        {
          // Both values must still be set, because a cancelled dialog has already cleared them.
          if(this.pendingAction != ACTION_NONE && this.pendingTrackIndex != -1)
            this.startRingtoneAction(this.pendingAction, this.pendingTrackIndex);
        }
        else
        {
          this.pendingAction = ACTION_NONE;
          this.pendingTrackIndex = -1;
        }

        break;
      }
    }

    super.onActivityResult(requestCode, resultCode, intent);
  }

  private boolean isPhone()
  {
    TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager is treated as a phone, so the ringtone entry stays available.
    return manager == null ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
   * stream, and telephony for the ringtone type. Then SetRingtoneService receives the item, the
   * asset folder and the type; its outcome is broadcast to SetRingtoneReceiver.
   */
  private void setRingtone(int trackIndex, int type)
  {
    if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
    {
      if(playlist != null)
      {
        AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if(item != null)
        {
          if(item.type.isLive())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }

          boolean isPhone = this.isPhone();
          if(!isPhone && type == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
          intent.putExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.RINGTONE_TYPE", type);

          startService(intent);
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
  }

  /**
   * Only the three RingtoneManager types used by setRingtone are accepted; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type)
  {
    switch(type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Builds the text inside listening_to. A titled item gives the title plus a parenthesized list
   * of the non-empty album, artist and year, followed by the URL if it is shareable; an untitled
   * item gives just its URL. A null item gives listening_to around an empty string.
   */
  private String describeItem(AudioItem item)
  {
    String audioName = "";

    if(item != null)
    {
      String title = item.title;

      if(title != null && title.length() > 0)
      {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;

        boolean hasAlbum = album != null ? album.length() > 0 : false;
        boolean hasArtist = artist != null ? artist.length() > 0 : false;
        boolean hasYear = year != null ? year.length() > 0 : false;

        // Example: title "T", album "A", no artist, year "Y" gives "T (A, Y)"; with only an artist
        // "R" it gives "T (R)".
        if(hasAlbum || hasArtist || hasYear)
        {
          audioName = title + " (";

          if(hasAlbum)
          {
              audioName += album;

              if(hasArtist)
                audioName += ", " + artist;
              if(hasYear)
                audioName += ", " + year;
          }
          else if(hasArtist)
          {
            audioName += artist;

            if(hasYear)
              audioName += ", " + year;
          }
          else if(hasYear)
            audioName += year;

          audioName += ")";
        }
        else
          audioName = title;

        if(item.hasShareableUrl())
        {
          if(audioName.length() > 0)
            audioName = audioName + " ";

          audioName = audioName + item.url;
        }
      }
      else
      {
        String url = item.url;
        if(url != null && url.length() > 0)
          audioName = item.url;
      }
    }

    return getString(R.string.listening_to, audioName);
  }

  //region Onclick handler
  @Override
  public void onClick(View view)
  {
    // Handles the player buttons: play, pause and stop go to the service as intents, prev and next
    // either go to the service or only move the local cursor, and shuffle and repeat cycle the
    // stored modes.
    String message;
    Intent intent;

    if(view != null)
    {
      switch(view.getId())
      {
        case R.id.play:
          if(this.audioService == null)
            break;

          this.audioService.setPlaylist(playlist);
          this.audioService.retryCount = 0;

          intent = new Intent(audioService.getPlayAction(), null, this, this.audioService.getClass());
          // Playback resumes at the playlist's current index, or at 0 when there is no playlist.
          intent.putExtra("com.velvinix.mp3bad.newmusic.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
          intent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYER_TYPE", 0);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();

          break;
        case R.id.pause:
          if(this.audioService == null)
            break;

          intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          startService(intent);
          break;
        case R.id.stop:
          if(this.audioService == null)
            break;

          intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          startService(intent);

          break;
        // When another playlist is in the service, prev and next move only this playlist's cursor
        // and redraw the rows, without starting playback.
        case R.id.prev:
        {
          if(this.isPlaylistActive())
          {
            intent = new Intent(audioService.getPreviousAction(), null, this, this.audioService.getClass());
            startService(intent);
          }
          else if(this.playlist != null)
          {
            playlist.previous();

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if(adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
          {
            message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }

          break;
        }
        case R.id.next:
        {
          if(this.isPlaylistActive())
          {
            intent = new Intent(audioService.getNextAction(), null, this, this.audioService.getClass());
            startService(intent);
          }
          else if(this.playlist != null)
          {
            playlist.advance(Playlist.AdvanceReason.MANUAL);

            RecyclerView.Adapter adapter = recycler.getAdapter();
            if(adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
          {
            message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          }

          break;
        }
        // Toggles between SEQUENTIAL and SHUFFLE, showing the toast for the new state.
        case R.id.indicator_shuffle:
          if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          else
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

          break;
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each step.
        case R.id.indicator_repeat:
        {
          Playlist.RepeatMode mode = this.getRepeatMode();
          switch(mode)
          {
            case OFF:
              this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
              break;
            case ONE_TRACK:
              this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
              break;
            case ALL_TRACKS:
              this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
              break;
            default:
              break;
          }

          break;
        }
      }
    }
  }
  //endregion

  //region Refresh action
  private void startRefreshAnimation()
  {
    // If the refresh item exists, its action view is expanded at once; otherwise the request is
    // remembered in refreshAnimating for onCreateOptionsMenu.
    if(this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
      this.refreshAnimating = false;
    }
    else
      this.refreshAnimating = true;
  }

  private void stopRefreshAnimation()
  {
    if(this.refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }

    // The flag is cleared even without a menu item, so a later menu creation does not start a
    // spinner for a refresh that has finished.
    this.refreshAnimating = false;
  }
  //endregion

  // Brings the service playlist in line with a freshly loaded or expanded playlist
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Example: the service is playing URL U at index 3 of an older copy of this playlist, and U
    // sits at index 5 in the new playlist; the new playlist's cursor is set to 5. The service then
    // receives the new playlist in every case except the early return.
    if(audioService != null && newPlaylist != null)
    {
      Playlist serviceQueue = audioService.getPlaylist();
      if(serviceQueue != null)
      {
        Playlist.clearCache();

        // If the service queue still matches the current playlist, the index stays as it is and
        // only the playback state is copied.
        if(!serviceQueue.matches(playlist))
        {
          // A service playing a different playlist is not touched at all; the method returns
          // before setPlaylist.
          if(!serviceQueue.isSamePlaylist(newPlaylist))
            return;

          int playIndex = serviceQueue.getCurrentIndex();
          // The service's index is trusted only if its item is the track really playing; otherwise
          // the track is searched for in the new playlist, first by item and then by URL.
          if(playIndex == -1 || !AudioItem.sameTrack(serviceQueue.getItem(playIndex), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if(currentItem != null)
            {
              playIndex = newPlaylist.indexOf(currentItem);
              if(playIndex == -1)
                playIndex = newPlaylist.indexOf(currentItem.url);
            }
            else
              playIndex = -1;
          }

          if(newPlaylist.isValidIndex(playIndex))
            newPlaylist.setCurrentIndex(playIndex);
        }

        // The new playlist takes over the service's playback state, so the rows show the same play
        // or pause status.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.retryCount = 0;
    }
  }

  private boolean cachedFileExists(String path)
  {
    // True only while the cache service is bound and the non-empty path exists on disk.
    return audioCacheService != null && path != null && path.length() > 0 && new File(path).exists();
  }

  private static boolean shouldRefreshUi()
  {
    return true;
  }

  private static boolean isSeekBarPending()
  {
    return false;
  }

  private static boolean acceptsNowPlayingText()
  {
    return true;
  }

  private static boolean shouldAutoPlay()
  {
    return false;
  }

  //region Broadcast receivers
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * Every broadcast is ignored unless this activity's playlist is the one in the service, so
     * another playlist's progress never reaches this screen.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String stateString;
      int seekPosition;
      String nowPlayingText;
      String errorMessage;

      String action = intent.getAction();
      if(!isPlaylistActive())
        return;

      if("com.velvinix.mp3bad.newmusic.broadcast.STATE_CHANGED".equals(action))
      {
        stateString = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.STATE");
        intent.getIntExtra("com.velvinix.mp3bad.newmusic.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant; valueOf throws for a null or unknown
        // name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

        switch(state)
        {
          // Preparing shows the service's title, shows the pause button, stops blinking and zeroes
          // the position.
          case Preparing:
            if(audioService != null)
              setTrackTitle(audioService.getNowPlayingText());

            updatePlayButtons(true);
            stopBlink();

            if(seekBar != null)
              seekBar.setProgress(0);

            setCurrentTimeText("0:00");
            break;
          case Playing:
            shouldRefreshUi();
            refreshPlayerUi();
            updatePlayButtons(true);
            stopBlink();
            break;
          // Paused shows the play button and starts blinking the current-time label.
          case Paused:
            updatePlayButtons(false);

            if(blinkHandler != null)
              blinkHandler.start();

            break;
          // The seek bar is looked up again here because onStop clears the field.
          case Stopped:
            if(seekBar == null)
              seekBar = (SeekBar) findViewById(R.id.seekbar);

            if(seekBar != null)
              seekBar.setProgress(0);

            setCurrentTimeText("0:00");
            updatePlayButtons(false);
            stopBlink();

            // The title is cleared unless it already shows the no_track text.
            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
              setTrackTitle("");
            break;
          default:
            break;
        }

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if(adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if("com.velvinix.mp3bad.newmusic.broadcast.POSITION_CHANGED".equals(action))
      {
        // The position is applied only once the seek bar has been found.
        if(seekBar != null)
        {
          seekPosition = intent.getIntExtra("com.velvinix.mp3bad.newmusic.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
        else
          isSeekBarPending();
      }
      else if("com.velvinix.mp3bad.newmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        acceptsNowPlayingText();
        nowPlayingText = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track. A non-empty text that arrives while the service is
        // stopped and the title already shows something other than no_track becomes an empty title
        // instead.
        if(nowPlayingText != null && nowPlayingText.length() != 0)
        {
          if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
          {
            if(statusText != null && !statusText.equals(getString(R.string.no_track)))
              nowPlayingText = "";
          }
        }
        else
          nowPlayingText = getString(R.string.no_track);

        setTrackTitle(nowPlayingText);
      }
      else if("com.velvinix.mp3bad.newmusic.broadcast.TRACK_CHANGED".equals(action))
      {
        // nothing to update for a track change
      }
      else if("com.velvinix.mp3bad.newmusic.broadcast.ERROR".equals(action))
      {
        // A null message leaves the title unchanged.
        errorMessage = intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.ERROR_MESSAGE");
        if(errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if(!"com.velvinix.mp3bad.newmusic.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.velvinix.mp3bad.newmusic.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    /**
     * Handles the manager's results. A loaded or expanded playlist replaces the local one and is
     * brought into line with the service; not-loaded starts an expand; an expand error stops the
     * spinner.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      Playlist currentPlaylist;
      String status;
      boolean serviceAdoptsPlaylist;
      String action = intent.getAction();

      if("com.velvinix.mp3bad.newmusic.Audio498777.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
          // serviceAdoptsPlaylist must be computed before the playlist field is replaced, because it compares
          // the service queue with the old playlist. It is also true when the service has no queue
          // at all.
          serviceAdoptsPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

          // The stored repeat and shuffle modes override whatever the loaded playlist carried.
          repeatMode = getRepeatMode();
          shuffleMode = getShuffleMode();
          // The manager exposes the loaded playlist through this static slot; a null value leaves
          // everything as it was.
          currentPlaylist = Audio498777_PlaylistManager.getCurrentPlaylist();
          if(currentPlaylist != null)
          {
            playlist = currentPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncServicePlaylist(playlist);

            updateAdapter();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // The loaded playlist is handed back to the manager and saved again.
            savePlaylist();

            // If the service had no queue or held the old version of this playlist, it now
            // receives the new object directly.
            if(serviceAdoptsPlaylist)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
            }

            shouldRefreshUi();
            refreshPlayerUi();
            isSeekBarPending();
            if(audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
              if(blinkHandler != null)
                blinkHandler.start();
            }

            shouldAutoPlay();
          }
      }
      else if("com.velvinix.mp3bad.newmusic.Audio498777.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // A missing or stale saved file leads to a rebuild from the resource arrays.
        expandPlaylist();
      }
      else if("com.velvinix.mp3bad.newmusic.Audio498777.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
          // The same check as in the loaded case, and it must also come before the playlist field
          // is replaced.
          serviceAdoptsPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

          repeatMode = getRepeatMode();
          shuffleMode = getShuffleMode();
          currentPlaylist = Audio498777_PlaylistManager.getCurrentPlaylist();
          if(currentPlaylist != null)
          {
            playlist = currentPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncServicePlaylist(playlist);

            updateAdapter();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

            if(serviceAdoptsPlaylist)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
            }

            shouldAutoPlay();
          }

          // The spinner stops whether or not the manager returned a playlist.
          stopRefreshAnimation();
      }
      else if("com.velvinix.mp3bad.newmusic.Audio498777.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
      {
        // nothing to do once the playlist is saved
      }
      else if("com.velvinix.mp3bad.newmusic.Audio498777.PlaylistManager.broadcast.ERROR".equals(action))
      {
          status = intent.getStringExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.STATUS");
          if(status != null)
          {
            // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING changes
            // the UI, by stopping the spinner.
            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
            switch(playlistStatus)
            {
              case ERROR_LOADING:
                return;
              case ERROR_SAVING:
                return;
              case ERROR_EXPANDING:
                stopRefreshAnimation();
                break;
              default:
                break;
            }
          }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      shouldAutoPlay();
    }
  }
  //endregion

  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by syncCache before execute. doInBackground reads the activity's playlist and both
     * services through it from the worker thread.
     */
    Audio498777 activity;

    /**
     * The rows are redrawn only if the worker changed some cache state and the task was not
     * cancelled.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean listChanged = (Boolean) result;

      if(!this.isCancelled() && listChanged && activity.recycler != null)
      {
        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if(adapter != null)
          adapter.notifyDataSetChanged();
      }
    }

      //region Worker thread
      @Override
      protected final Object doInBackground(Object[] params)
      {
        // Reconciles each playlist URL with the cache. Kept downloads lose their flag when
        // downloads are off or the file is gone; completed downloads become kept or reset to NONE;
        // queued items resume when auto-download is on; stale PLAYING or STREAMING states become
        // STOPPED; and the track really playing gets its live status.
        boolean listChanged = false;
        if(activity.playlist != null && activity.audioCacheService != null)
        {
          boolean keepDownloads = CacheSettings.isCacheEnabled();
          boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

          if(activity.audioService != null)
          {
            // The playing-item checks apply only when this playlist is the one in the service.
            boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
            AudioItem playingItem = (playing ? activity.audioService.getCurrentItem() : AudioItem.none());

            int count = activity.playlist.size();
            for(int a = 0; a < count && !this.isCancelled(); a++)
            {
              AudioItem item = activity.playlist.getItem(a);
              if(item != null)
              {
                String url = item.url;
                boolean equalsPlayingItem = item.sameTrack(playingItem);
                if(activity.audioCacheService.isStored(url))
                {
                  CacheItem cached = activity.audioCacheService.getItem(url);
                  // Example: with downloads not kept, a flagged item loses its flag; an unflagged
                  // DOWNLOADED item is set to NONE, and both set listChanged.
                  if(cached.flagged)
                  {
                    if(!(keepDownloads && activity.cachedFileExists(cached.filePath)))
                    {
                      activity.audioCacheService.setFlagged(url, false);
                      listChanged = true;
                    }
                  }
                  else if(cached.state == CacheItem.CacheState.DOWNLOADED)
                  {
                      if(keepDownloads && activity.cachedFileExists(cached.filePath))
                        activity.audioCacheService.setFlagged(url, true);
                      else
                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                      listChanged = true;
                  }

                  // The state read here comes from the snapshot taken before the flag and status
                  // updates above.
                  CacheItem.CacheState state = cached.state;
                  if(autoDownload && state == CacheItem.CacheState.QUEUED)
                  {
                    if(item.isCacheable() && !item.type.isLive())
                      activity.audioCacheService.queueDownload(item.url);
                  }
                  else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  {
                      // Only the item that is really playing from this playlist keeps a PLAYING or
                      // STREAMING state.
                      if(!playing || !equalsPlayingItem)
                      {
                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                        listChanged = true;
                      }
                  }
                }

                // This runs even for URLs the cache does not store yet, so the playing track
                // always gets its current status.
                if(playing && equalsPlayingItem)
                {
                  if(activity.audioService.isPlaying())
                  {
                    if(activity.audioService.isStreaming())
                      activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                    else
                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);

                    listChanged = true;
                  }
                  else if(activity.audioService.isPaused())
                  {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                    listChanged = true;
                  }
                }
              }
            }
          }
          else
          {
            // Without the player service, only the kept-download flags are reconciled. Each
            // continue skips listChanged, so unchanged rows do not trigger a redraw.
            int count = activity.playlist.size();
            for(int a = 0; a < count && !this.isCancelled(); a++)
            {
              AudioItem item = activity.playlist.getItem(a);
              if(item != null)
              {
                String url = item.url;
                if(activity.audioCacheService.isStored(url))
                {
                  CacheItem cached = activity.audioCacheService.getItem(url);
                  if(cached.flagged)
                  {
                      if(keepDownloads && activity.cachedFileExists(cached.filePath))
                        continue;

                      activity.audioCacheService.setFlagged(url, false);
                  }
                  else
                  {
                      if(cached.state != CacheItem.CacheState.DOWNLOADED)
                        continue;

                      if(keepDownloads && activity.cachedFileExists(cached.filePath))
                          activity.audioCacheService.setFlagged(url, true);
                      else
                          activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  listChanged = true;
                }
              }
            }
          }
        }
        else if(activity.playlist != null)
        {
            AudioCacheService cache = activity.audioCacheService;
        }

        return new Boolean(listChanged);
      }
      //endregion

      //region Worker thread cancel event
      @Override
      protected final void onCancelled()
      {
      }
      //endregion
  }

  //region Player UI
  private void refreshPlayerUi()
  {
    // The seek bar is looked up again on every call, and a layout without one skips the whole
    // refresh.
    this.seekBar = (SeekBar) findViewById(R.id.seekbar);
    if(this.seekBar == null)
      return;

    // When this playlist is in the service, the refresh sets the duration as maximum, the title,
    // the position and total labels, the poll and the seek listener. Otherwise the player shows an
    // idle, disabled state.
    if(audioService != null && isPlaylistActive())
    {
      this.seekBar.setEnabled(true);
      if(audioService.hasTrack())
      {
        this.seekBar.setMax(audioService.getDuration());
        // The service's title is applied only when there is no title view yet, no status text, or
        // the text is no_track, so a newer message shown in the title is kept.
        if(titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
          setTrackTitle(audioService.getNowPlayingText());

        int position = audioService.getCurrentPosition();
        if(position != -1)
        {
          this.seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else
        {
          this.seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        int duration = audioService.getDuration();
        if(duration != -1)
          setTotalTimeText(TimeFormatter.format(duration));
        else
          setTotalTimeText("0:00");

        // The poll restarts here because progressRunnable stops rescheduling itself once playback
        // stops.
        if(audioService.isPlaying())
          seekBar.postDelayed(this.progressRunnable, 1000);
      }
      else
        this.seekBar.setProgress(0);

      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
          // Only user drags seek, so the setProgress calls from polling and broadcasts never send
          // a seek back to the service.
          if(fromUser && audioService != null)
          {
            if(isPlaylistActive())
              audioService.seekTo(progress);

            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar)
        {
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar)
        {
        }
      });

      updatePlayButtons(audioService.isPlaying());
    }
    else
    {
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();

      RecyclerView.Adapter adapter = recycler.getAdapter();
      if(adapter != null)
        adapter.notifyDataSetChanged();
    }
  }

  //region Save/load/delete playlist
  private void loadPlaylist(long maxAgeMillis)
  {
    // Asks the manager to read the playlist file, passing the age limit in MAX_AGE_MILLISECS.
    // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts it
    // listens for.
    Intent intent = new Intent("com.velvinix.mp3bad.newmusic.Audio498777.PlaylistManager.action.LOAD", null, this, Audio498777_PlaylistManager.class);
    intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME", "Audio498777_playlist.json");
    intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  private void savePlaylist()
  {
    Intent intent = new Intent("com.velvinix.mp3bad.newmusic.Audio498777.PlaylistManager.action.SAVE", null, this, Audio498777_PlaylistManager.class);
    intent.putExtra("com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME", "Audio498777_playlist.json");
    // The intent carries only the file name; the playlist itself goes to the manager through its
    // static current-playlist slot.
    Audio498777_PlaylistManager.setCurrentPlaylist(this.playlist);

    startService(intent);
  }
  //endregion

  private void updatePlayButtons(boolean isPlaying)
  {
    // The pause button shows only while this playlist is the one playing; every other case shows
    // the play button.
    boolean isThisPlayerPlaying = isPlaying && isPlaylistActive();

    if(this.playButton == null)
      this.playButton = (ImageButton) findViewById(R.id.play);

    if(this.playButton != null)
    {
      if(isThisPlayerPlaying)
        this.playButton.setVisibility(View.GONE);
      else
        this.playButton.setVisibility(View.VISIBLE);
    }

    if(this.pauseButton == null)
      this.pauseButton = (ImageButton) findViewById(R.id.pause);

    if(this.pauseButton != null)
    {
      if(isThisPlayerPlaying)
        this.pauseButton.setVisibility(View.VISIBLE);
      else
        this.pauseButton.setVisibility(View.GONE);
    }
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    // SHUFFLE keeps the current drawable and only tints it active; every other mode resets the
    // icon and tints it inactive.
    ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if(imageButton != null)
    {
      switch(shuffleMode)
      {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    // OFF uses the inactive tint, ONE_TRACK switches to the repeat-one icon, and ALL_TRACKS keeps
    // the plain icon with the active tint.
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if(repeatButton != null)
    {
      switch(repeatMode)
      {
        case OFF:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private void showToast(String text)
  {
    // Empty or null text shows nothing. The single toast is created on first use with an empty
    // text and then only has its text replaced.
    Toast toast;
    if(text != null && text.length() > 0)
    {
      if(this.toast == null)
      {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      toast = this.toast;
      if(toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void setTotalTimeText(String totalTimeText)
  {
    // Looked up on first use and cached until the activity is destroyed.
    if(this.totalTimeView == null)
      this.totalTimeView = (TextView) findViewById(R.id.time_total);

    if(this.totalTimeView != null)
			this.totalTimeView.setText(totalTimeText);
  }

  private void setCurrentTimeText(String currentTimeText)
  {
    if(this.currentTimeView == null)
			this.currentTimeView = (TextView) findViewById(R.id.time_current);

    if(this.currentTimeView != null)
			this.currentTimeView.setText(currentTimeText);
  }

  private void setTrackTitle(String title)
  {
    // The text is recorded even when the view is missing, so saved state and later comparisons see
    // it.
    this.statusText = title;

    if(this.titleView == null)
      this.titleView = (TextView) findViewById(R.id.track_title);

    if(this.titleView != null)
			this.titleView.setText(title);
  }

  private void stopBlink()
  {
    // Blinking stops only once the current-time label is known. The label is then forced visible
    // so that it is not left hidden in the middle of a blink.
    if(blinkHandler != null)
    {
      if(currentTimeView != null)
      {
        blinkHandler.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }
  //endregion

}
