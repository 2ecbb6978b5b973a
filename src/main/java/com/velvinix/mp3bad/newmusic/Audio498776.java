package com.velvinix.mp3bad.newmusic;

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
 * Activity that displays the active track and the list of audio tracks. Clicking on a
 * list item starts that track; long-pressing a list item shows a context menu.
 */
public class Audio498776 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean keepState = true;
	/**
	 * One helper shared by every instance of this activity.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/** Play this track on subsequent creation. */
	private int autoPlayTrack = -1;

	/** The current track info page HTML. */
	volatile String lastTrackHtml;

	/** Local broadcast manager. */
	private LocalBroadcastManager localBroadcastManager;

	/** The receiver class. This class receives messages from the {@link AudioService}. */
	private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/** The running track info task. */
	InfoLoaderTask pendingTask;

	/** If track info task is running, then this holds the AudioItem. */
	AudioItem pendingAudioItem;

	/** Text information for the track info dialog. */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;

	/** View of the track info dialog. */
	private View trackInfoView;

	/** The scroll Y position in the description text when showing track info. */
	int trackInfoScrollY;

	/** True if we're showing the track info dialog. */
	boolean showingTrackInfo;

	/** Currently selected playlist. */
	private Playlist playlist;

	/** Toast for showing messages onscreen. */
	private Toast toast = null;

	/** Layout manager for RecyclerView. */
	protected LinearLayoutManager layoutManager;

	/** The bound audio service. */
	private AudioService audioService;

	/** System window rotation. */
	private int displayRotation = -1;

	/** Current player type. */
	private PlayerType playerType = PlayerType.STREAM;

	/** True if the service is bound. */
	private boolean serviceBound = false;

	/** True if the service is pending bind. */
	private boolean serviceBindPending = false;

	/** True to auto-start an initial playlist. */
	private boolean autoStartPending;

	/**
	 * Set by cacheConnection. While it is null, the context menu sends intents to
	 * AudioCacheService instead of calling it.
	 */
	private AudioCacheService audioCacheService;

	private boolean cacheServiceBound;

	/**
	 * True when the playlist manager builds the list; keeps the Refresh menu item.
	 */
	private boolean needRefreshAction;

	/** Background task that syncs the cache state of the playlist tracks. */
	private PlaylistCacheSyncTask dataLoadTask;

	/** If true, Activity is doing a retain. */
	private boolean activityRetained;

	/**
	 * A spinner requested before the Refresh item existed; onCreateOptionsMenu starts it.
	 */
	private boolean startProgressWhenReady;

	/**
	 * True when the track resources need the playlist manager to build the list.
	 */
	private boolean playlistExpandable;

    /** Current time text in the music controls. */
    private TextView timeCurrentView;

    /** Total time text in the music controls. */
    private TextView timeTotalView;

    protected RecyclerView recyclerView;

	private BackgroundTask pendingInfoLoader;

	/** Handler for callbacks on the UI thread. */
	private final Handler handler = new Handler();

	/** Seek bar. */
	private SeekBar seekBar;

	/** Current track title. */
	private TextView trackTitleView;

	/** True if the current time is showing in the blink cycle; false if hidden. */
	private boolean timeFlashOn = false;

	/** Status text shown as the track title. */
	private String statusText;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Null whenever the menu has no Refresh item.
	 */
	private MenuItem refreshMenuItem;

	/** True if we should show the Share menu item too (default to true). */
	private boolean shareMenuShown = true;

	/** True if Set Ringtone menu item is shown (default to true). */
	private boolean ringtoneAllowed = true;

	/** True if Set Notification Sound menu item is shown (default to true). */
	private boolean notificationSoundAllowed = true;

	/** True if Set Alarm Sound menu item is shown (default to true). */
	private boolean alarmSoundAllowed = true;

	/** True if Share menu item is shown (default to true). */
	private boolean shareAllowed = true;

	/** Which permission requested if pending. */
	private int pendingPermissionRequest = -1;

	/** Selected row index for the pending permission request. */
	private int pendingPermissionValue = -1;

	/** Color used for active controls. */
	private int activeColor = -536870913;

	/** Color used for inactive indicators. */
	private int inactiveColor = -536870913;

	/** Toolbar swatch color. */
	private int toolbarSwatchColor;

	/** The app name resource id. */
	int appNameResId = -1;

	/** Checks if the parent activity is reachable. */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	/** Get the names of the activity classes in the tree. */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio498776_activity_title);
	}

	@Override
	protected void setContentView() {
		// Tell the system what XML resource we're using for this activity.
		setContentView(R.layout.audio_main);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Audio498776_activity_title);

		/*
		 * Inflate the music controls into the ViewStub.
		 */
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID, the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		/* Hook up button presses to the appropriate event handler. */
		if (playButton == null) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Prev button.
		ImageButton button = (ImageButton) this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Next button
		button = (ImageButton) this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Shuffle button
		button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Repeat button.
		button = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// Initialize (find) the RecyclerView
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// Adapter changes do not change the RecyclerView's own size, so updates can skip a full
		// relayout.
		recyclerView.setHasFixedSize(true);

		// Initialize layout manager.
		layoutManager =	new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 means not looked up yet; the id is resolved once per instance.
		if (this.appNameResId == -1)
			this.appNameResId = AppInfo.getAppNameResId(this);

		/*
		 * Restore settings if we're using the saved state from config change.
		 */
		boolean useSavedState = false;
		if (savedInstanceState != null) {
			// Track info parameters.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The saved state counts as in use when the track info dialog was open, or when a
			// track info load was still running (GettingTrackInfo present).
			useSavedState = showingTrackInfo;
			lastTrackHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				useSavedState = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			// Status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				this.setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		/*
		 * Get the auto-play track on first-run.
		 */
		Intent intent = getIntent();
		autoPlayTrack = -1;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = false;

		// While the playlist manager is loading or expanding, no load is started here; its
		// broadcast will deliver the list.
		boolean expanding = Audio498776_PlaylistManager.isLoadingOrExpanding(this);
		if (expanding == false){
			// loadFromResources reports whether the track resources call for the playlist manager.
			// If so, the list is loaded or expanded in the background and arrives by broadcast.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio498776_track_types,
					R.array.Audio498776_track_files);
			if (playlistExpandable) {
				// Flag that we are using the PlaylistManager to build the AudioItem list.
				needRefreshAction = true;

				/*
				 * If we're not showing track info and not restoring track info,
				 * load only a playlist younger than a day; otherwise load without
				 * an age limit.
				 */
				long maxage = 0;
				// 86400000 ms is 24 × 60 × 60 × 1000, one day.
				if ((showingTrackInfo == false) && !useSavedState)
					maxage = 86400000;
				loadPlaylist(maxage);
			} else {
				/*
				 * Build AudioItem list and install in adapter.
				 */
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Same path as in expandPlaylist.
				builder.path = "Audio498776/playlist_869205_647135_498776";
				builder = builder.addTracks(this, R.array.Audio498776_track_files,
                        R.array.Audio498776_track_titles,
                        R.array.Audio498776_track_descriptions,
                        R.array.Audio498776_track_types);
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else {
			// On a fresh start the flags come from the resources; after a config change they were
			// restored from the bundle above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio498776_track_types,
				R.array.Audio498776_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the menu is not built yet, showRefreshAction only sets startProgressWhenReady,
			// and onCreateOptionsMenu starts the spinner later.
			if ( Audio498776_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

        applyThemeColors(-1);
	}

	/**
	 * Apply the theme colors to the music controls.
	 * @param toolbarColor Color to apply, or -1 to take it from the toolbar theme.
	 */
	private void applyThemeColors(int toolbarColor) {
		// -1 is also the int value of opaque white (0xFFFFFFFF), so white cannot be passed
		// explicitly; it is read as "take it from the theme". Without a toolbar theme, activeColor
		// keeps its previous value.
		if (toolbarColor == -1) {
			int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				Context themedContext = ThemeUtils.getThemedContext(Audio498776.this, themeAttr);
				activeColor = ThemeUtils.getTextColor(themedContext);
			}
		}
		else
			activeColor = toolbarColor;
		// Inactive indicators use the active color unless a toolbar theme is found below to mix
		// with.
		inactiveColor = activeColor; /* Default */

		/*
		 *  For shuffle and repeat indicators use a color mixed with the toolbar theme.
		 */
		int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			Context themedContext = ThemeUtils.getThemedContext(Audio498776.this, themeAttr);
			inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, activeColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		// Key track information.
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

		// Transport controls.
		view = (ImageView) findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	/**
	 * Called with the toolbar swatch colors.
	 * @param newColor The swatch color.
	 * @param titleColor The title color.
	 */
	@Override
	protected void onToolbarSwatchReady(int newColor, int titleColor) {
		// -1 leaves the controls' background unchanged, but the colors are still reapplied from
		// titleColor.
		if (newColor != -1) {
			this.toolbarSwatchColor = newColor;

            /*
             * Apply swatch to the music controls.
             */
            LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomLayout != null)
                bottomLayout.setBackgroundColor(this.toolbarSwatchColor);
		}
		applyThemeColors(titleColor);
	}


	/**
	 * Gives the event name for this activity.
	 * @return The name of the event.
	 */
	private static String eventName()
	{
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/** Called when the activity is starting. */
	@Override
	protected void onStart() {
		super.onStart();

		/*
		 * Quick check for player type change.
		 */
		this.playerType = PodcastPreferences.getPlayerType(this);

		/*
		 * Bind the player service.
		 */
		if ((serviceBound == false) && (serviceBindPending == false)) {
			// serviceBindPending blocks a second bind between bindService and onServiceConnected.
			// onStop clears both flags after unbinding.
			serviceBindPending = true;
			Intent intent = new Intent("com.velvinix.mp3bad.newmusic.audio.action.START", null, this, AudioService.class);
			// Player type 0 is passed here and with the PLAY intents sent from this activity.
			intent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		/*
		 * Register play control/status events from the audio service.
		 */
		if (audioServiceReceiver == null) {
			// Each receiver is registered once per start. onStop unregisters it and sets the field
			// to null, so the next onStart registers again.
			IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.broadcast.STATE_CHANGED");
			filter.addAction("com.velvinix.mp3bad.newmusic.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.velvinix.mp3bad.newmusic.broadcast.POSITION_CHANGED");
			filter.addAction("com.velvinix.mp3bad.newmusic.broadcast.TRACK_CHANGED");
			filter.addAction("com.velvinix.mp3bad.newmusic.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Ringtone result receiver.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velvinix.mp3bad.newmusic.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

        /*
         * Register for events from the playlist manager.
         */
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.Audio498776.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velvinix.mp3bad.newmusic.Audio498776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velvinix.mp3bad.newmusic.Audio498776.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velvinix.mp3bad.newmusic.Audio498776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velvinix.mp3bad.newmusic.Audio498776.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Download, load and delete results from the cache service.
		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.AudioCache.broadcast.DOWNLOADED");
			for (String action : new String[] { "LOADED", "CANCELLED", "DELETED", "ERROR", "ALREADY_IN_CACHE" })
				filter.addAction("com.velvinix.mp3bad.newmusic.AudioCache.broadcast." + action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		/*
		 * Now refresh the player status.
		 */
		refreshPlayerState();
	}

	/** Called after the activity is stopped. */
	 @Override
	 protected void onRestart() {
		 super.onRestart();

		 // Only an expandable playlist is refreshed on restart. EXPANDED status expands again;
		 // SAVED reloads a saved list up to one day old (86400000 ms).
		 if (playlistExpandable == false)
		 	return;

		 AdManager.reload();

		 final PlaylistStatus status = Audio498776_PlaylistManager.readStatus(this);
		 if (status == PlaylistStatus.EXPANDED)
		 	expandPlaylist();
		 else if (status == PlaylistStatus.SAVED) {
			 loadPlaylist(86400000);
		 }
	 }

	/** Called after the activity resumes. */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/** Called when back is pressed. */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/** Called when the activity is paused. */
	@Override
	protected void onPause() {
		 super.onPause();

		// Save position of first visible list view item so we can restore it later.
        savePlaybackPosition();

		// Cleared on every pause. onRetainCustomNonConfigurationInstance sets it again during a
		// configuration change.
		activityRetained = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/** Called when the activity is stopping. */
	@Override
	protected void onStop() {
		 super.onStop(); // Always call the superclass.

		// Save the playlist unless the playlist manager is busy with it.
		if (playlistExpandable) {
			// Skipped while the manager is saving or expanding; an expand started by this activity
			// saves by itself (SAVE_AFTER_EXPANDING).
			if (Audio498776_PlaylistManager.isSavingOrExpanding(this) == false)
				savePlaylist();
		}

		 // Release data load task.
		 if (dataLoadTask != null) {
			 // The sync task checks isCancelled between tracks, so cancel stops it after the track
			 // in hand.
			 dataLoadTask.cancel(true);
			 dataLoadTask = null;
		 }

		// Unbind from the service.
		if (serviceBound) {
			// Both bind flags are cleared so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		// Unregister play control/status events.
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		// Unregister ringtone result events.
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

        // Unregister playlist msg events.
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

		if (this.audioCacheServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}

		// Clear our pointers
		this.trackTitleView = null;
		// Both views are found again after a restart, because refreshPlayerState and setTrackTitle
		// look them up when the fields are null.
		this.seekBar = null;

		// Also clears startProgressWhenReady, so no spinner restarts when the menu is rebuilt.
		hideRefreshAction();
	}

	/** Called before the activity is destroyed. */
	@Override
	protected void onDestroy() {

		// The track info task is cancelled so its result is not delivered to a destroyed activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	/** Called when the system detects that this instance of the activity should be retained. */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	 /** Called when the system is about to start resuming a previous activity. */
	 @Override
	 protected void onUserLeaveHint() {
	 }

	/**
	 * Called to save the UI state.
	 *
	 * @param savedInstanceState Holder of bundled data.
	 */
	 @Override
	 public void onSaveInstanceState(Bundle savedInstanceState) {
		 super.onSaveInstanceState(savedInstanceState);

		 /*
		  * Save the track info status.
		  */
		 if (pendingAudioItem != null)
			 savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
		 // GettingTrackInfo is stored only while a load is running; onCreate treats its presence
		 // as a load still in progress.
		 savedInstanceState.putString("LastBad7Html", lastTrackHtml);
		 savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		 // The scroll position is read only from an open dialog. Otherwise the key is left out,
		 // and onCreate falls back to 0.
		 if (showingTrackInfo && (trackInfoView != null)) {
			 View scrollView = trackInfoView.findViewById(R.id.scrollview);
			 if (scrollView != null) {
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
		 savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		 savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		 savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		 savedInstanceState.putString("StatusText", statusText);
	 }

	/**
	 * Called after onStart() when the activity is being re-initialized from
	 * a previously saved state.
	 *
	 * @param savedInstanceState Restore activity state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/** Start the playlist manager to expand the playlist and show the progress action. */
	private void expandPlaylist() {
		// The manager gets a playlist with a path, modes and owner but no tracks. It builds the
		// tracks from the resource array ids passed as extras.
		Intent intent = new Intent(
				"com.velvinix.mp3bad.newmusic.Audio498776.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio498776_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio498776/playlist_869205_647135_498776";
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		final Playlist originPlaylist = builder.build();
		// Set before startService, since the manager works on the playlist it holds as current.
		Audio498776_PlaylistManager.setCurrentPlaylist(originPlaylist);
		intent.putExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio498776_track_files);
		intent.putExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio498776_track_titles);
		intent.putExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio498776_track_descriptions);
        intent.putExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio498776_track_types);
		// Same file name as in loadPlaylist, savePlaylist and the load intent in the context menu.
		intent.putExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME","Audio498776_playlist.json");
		/*
		 * Set flag to say we are doing save immediately after expand.
		 */
		intent.putExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService(intent);

		/*
		 * Start the progress spinner.
		 */
		showRefreshAction();
	}

	/**
	 * Install or update the adapter. This happens when a new playlist is pushed in.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null)
			return;

		// Create and install an adapter or update existing adapter.
		if (recyclerView.getAdapter() == null) {
			// The adapter is created once; later playlist pushes only swap the playlist inside it.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio498776));
		}
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

		// Restore the current scroll position.
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			// listIndex lives in getPreferences (this activity's own file), written by
			// savePlaybackPosition; 0 when absent. It is not the getPrefs file.
			final int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(listIndex);
		}

		/*
		 * Start the auto-play track, or the first track if auto-start is pending,
		 * unless the service is already busy with this playlist.
		 */
		if (this.playlist != null) {
			// With no service yet, nothing starts here; onServiceConnected runs the same auto-play
			// step once bound.
			if (audioService != null) {

				// Might have defined the auto-play track in the intent.
				if(this.autoPlayTrack>=0) {

					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

					// Starts only if the player is stopped, or paused on a different playlist. It
					// never interrupts a track that is playing, nor resumes a paused track of this
					// same list.
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
						playTrack(this.autoPlayTrack);

					// prevent unneeded restarts
					this.autoPlayTrack = -1;
				}
				else {
					// Nothing to start unless a start was requested; autoStartPending is left as
					// it is.
					if (!this.autoStartPending)
						return;

					boolean samePlaylist = this.playlist.isSamePlaylist( this.audioService.getPlaylist() );

					if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
						this.playTrack(0);
				}

				// Flag the startup play action as complete.
				autoStartPending = false;
			}
		}

	}

	@Override
	public final void onItemClick(int row) {
		// Negative rows, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (row < 0)
			return;

		playTrack(row);

		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Start playing a track.
	 * @param row The zero-based list index of the track.
	 */
	private void playTrack(final int row) {
		/*
		 * Set the current playlist position.
		 */
		if (playlist != null)
			playlist.setCurrentIndex(row);

		// The item is taken from the adapter at row; if the adapter or that item is missing,
		// nothing is sent to the service.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playItem = null;
		if (adapter != null)
			playItem = (AudioItem) adapter.getItem(row);

		/*
		 * Queue the play intent.
		 */
		if ((playItem != null) && (audioService != null)) {
			// The service is given this list and a fresh retry count before the PLAY intent, so
			// TRACK_INDEX refers to this list.
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.velvinix.mp3bad.newmusic.extra.TRACK_INDEX", row);
			startService(intent);

			// Force the title view to be looked up again.
			trackTitleView = null;

			// Bind to the service if not bound; otherwise update the player state now.
			if (serviceBound == false) {
				serviceBindPending = true;
				// When not bound, the play intent itself is used to bind; refreshPlayerState then
				// runs from onServiceConnected.
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else
				refreshPlayerState();
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences( "com.velvinix.mp3bad.newmusic.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applied to the service, the playlist, the indicator and the preferences. The enum name is
	 * stored under REPEAT_MODE for getRepeatMode's valueOf, and commit writes synchronously. A
	 * null or empty toast text shows nothing, so menu paths pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		/*
		 * Save the new repeat mode.
		 */
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", mode.name());
				ed.commit();
			}
		}
		if (toastString != null) {
			if (toastString.length() > 0)
				this.showToast(toastString);
		}
	}

	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastString) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		/*
		 * Same change to the AudioService's playlist.
		 */
		Playlist shadowList = (audioService != null) ? audioService.getPlaylist() : null;
		// The service list is shuffled only when hasSameTracks says it differs from ours, or when
		// ours is null; otherwise only its mode changes. SEQUENTIAL only sets the mode, with no
		// reordering call here.
		if (shadowList != null) {
			shadowList.shuffleMode = mode;

			/*
			 * If switching to shuffle and the playlists are different, shuffle.
			 */
			if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
					((playlist != null) ?
					!shadowList.hasSameShuffle(playlist) : true))
				shadowList.shuffle();
		}
		updateShuffleIndicator(mode);

		/*
		 * Save the new setting.
		 */
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", mode.name());
				ed.commit();
			}
		}
		if (toastString != null) {
			if (toastString.length() > 0)
				this.showToast(toastString);
		}
	}

	/**
	 * Get the current repeat mode.
	 * @return The repeat mode.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			final String modeString = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// The stored string must be a RepeatMode name, because valueOf throws on any other. So
			// mode is null only when prefs is null, and only then do the fallbacks below apply.
			// With no key stored, the result is OFF.
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Get the current playlist mode.
	 * @return The playlist mode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		final SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			final String modeString = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// Same rule for ShuffleMode; with no key stored, the result is SEQUENTIAL.
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaybackPosition() {
        /*
         * Persist the index and playlist's current state.
         */
        if (this.layoutManager != null) {
            // NO_POSITION (-1) comes back when no row is fully visible or the list is empty; 0 is
            // saved then.
            int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION)
                firstIndex = 0;
            // Activity-private preferences, separate from the named file of getPrefs.
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }

	}

	/**
	 * Initialize the contents of the Activity's standard options menu.
	 *
     * @param menu The activity menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		if (this.shareMenuShown) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// Remove the share menu item.
			menu.removeItem(R.id.share);
		}

		/*
		 * If automatic loading is enabled, keep the Refresh item so the
		 * progress can be shown on it.
		 */
		if (needRefreshAction) {
			// The Refresh item is kept only when the playlist manager is in use. A spinner
			// requested before the menu existed starts now.
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else {
			this.refreshMenuItem = null;

			// Remove the refresh item.
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Check the current shuffle and repeat modes in the menu before showing it.
	 * @param menu Menu options.
	 * @return True if the menu is to be displayed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getPlaylistMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handles options menu item selections. Items not handled here are
	 * passed to the base class.
	 *
	 * @param item The selected item.
     * @return True if the selection was handled.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				/*
				 * Persist the index and playlist's current state.
				 */
				savePlaybackPosition();

				// The position is saved first, because the expanded list replaces the adapter's
				// playlist and refreshAdapter scrolls back to the saved index.
				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.share:
			{
				String textToPost;

				// Start with what's playing.
				String alsoListening = "";
				// Share prefers the player's now-playing text, skipping the no_track placeholder,
				// and adds the current item's URL when it is shareable. Without a prepared player
				// it uses the playlist's current item, where -1 means none.
				if ((audioService != null) && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
							(nowPlayingText.equals(this.getString(R.string.no_track)) == false))
						alsoListening = getString(
								R.string.listening_to, nowPlayingText);
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.hasShareableUrl())) {
						if (alsoListening.length() > 0)
							alsoListening += " ";
						alsoListening += currentItem.url;
					}
				}
				// Otherwise use the current playlist item.
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					alsoListening = buildShareText(playlist.getCurrentItem());
				}

				// If no track info, then use the app name.
				if (alsoListening.length() == 0)
					textToPost = getString(R.string.listening_to,
							AppInfo.getAppName(this,
									this.appNameResId));
				else
					textToPost = alsoListening;

				// Send text as ACTION_SEND text/plain content.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, textToPost);
				startActivity(intent);
			}
			break;
			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				break;

			// Shuffle items are handled here and then also passed to the base class (handled is
			// false). Repeat items are passed on only when there is no playlist.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;

			default:
				// Pass unrecognized items to the parent class.
				handled = false;
		}

		if (handled)
			return true;
		else
			return super.onOptionsItemSelected(item);
	}

	/**
	 * Return true if there is a player and a playlist and the player is using this playlist.
	 * @return True if the player is playing this playlist.
	 */
	private boolean isPlayingThisPlaylist() {
	     return
	    	 		(audioService != null) &&
	    	 		(this.playlist != null) &&
	    			 (this.playlist.isSamePlaylist( audioService.getPlaylist() ));
	}

	/**
	 * The group id given to menu.add names the action and the item id carries the row;
	 * onContextItemSelected reads them back that way.
	 */
	@Override
    public final void onCreateContextMenu(ContextMenu menu, int row) {

    	// Do not show menu if no current playlist or if invalid index.
		if ((this.playlist == null) ||
			(this.playlist.isValidIndex(row) == false))
			return;

		/*
		 * Show the track info menu entry. If there is no item, just put up
		 * the generic context menu title.
		 */
		AudioItem item = this.playlist.getItem(row);
		// A null item still gets a menu, with the generic title and no track info entry.
		if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, row, Menu.NONE, R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Add 'Set Ringtone' if the device has a phone.
		if (ringtoneAllowed && isVoiceCapable())
			menu.add(1, row, Menu.NONE, R.string.audio_context_menu_ringtone);

		// Add 'Set Notification Sound', etc.
		if (notificationSoundAllowed)
			menu.add(2, row, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
		if (alarmSoundAllowed)
			menu.add(3, row, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);

		// Add share if capable.
		if (shareAllowed)
			menu.add(4, row,  Menu.NONE, R.string.audio_context_menu_share);

		// Groups 11 to 19 are offered only where their handlers in onContextItemSelected act on this track.
		if (item != null) {
			CacheItem cached = (audioCacheService != null ? audioCacheService.getItem(item.url) : CacheItem.empty());
			boolean downloading = (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING);
			boolean current = isPlayingThisPlaylist() && playlist.isCurrentTrack(row) && !audioService.isStopped();
			if (item.isCacheable() && !item.type.isLive() && !cached.flagged && !downloading) {
				menu.add(11, row, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, row, Menu.NONE, R.string.audio_context_menu_download);
			}
			if (downloading)
				menu.add(13, row, Menu.NONE, R.string.audio_context_menu_cancel_download);
			if (audioService != null && !current)
				menu.add(14, row, Menu.NONE, R.string.audio_context_menu_play);
			if (current && audioService.isPaused())
				menu.add(15, row, Menu.NONE, R.string.audio_context_menu_resume);
			if (current && audioService.isPlaying())
				menu.add(16, row, Menu.NONE, R.string.audio_context_menu_pause);
			if (current)
				menu.add(17, row, Menu.NONE, R.string.audio_context_menu_stop);
			if (audioService != null && (current || (audioCacheService != null && cached.progress > 0)))
				menu.add(18, row, Menu.NONE, R.string.audio_context_menu_reset);
			if (cached.flagged)
				menu.add(19, row, Menu.NONE, R.string.audio_context_menu_delete_download);
		}
	}

	/**
	 * Respond when the user selects a context menu item. The group id
	 * selects the action and the item id is the playlist row.
	 * @param item Context menu item reference.
	 * @return True if we handled the selection.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		/*
		 * Get the location in the list corresponding to the selected item.
		 */
		final int row = item.getItemId();
		// The item id carries the playlist row (see onCreateContextMenu); -1 goes to the base
		// class.
		if (row == -1)
			return super.onContextItemSelected(item);

		AudioItem playlistItem;

		// The group id selects the action: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
		// sound and 4 share, as added in onCreateContextMenu.
		switch (item.getGroupId()) {

			/*
			 * Show information about the track.
			 */
			case 6:
				if (playlist != null) {
					playlistItem = playlist.getItem(row);
					if (playlistItem != null) {
						playlistItem.type.isLive();
						pendingAudioItem = playlistItem;
						// Dialog 3 is the progress dialog, and onPrepareDialog starts loading info
						// for pendingAudioItem, so the field is set first.
						this.showDialog(3);
					}
				}
				break;

			/*
			 * Set ringtone on phone.
			 */
			case 1:
				if (ringtoneAllowed) {
					// Without the system settings grant, the user is sent to the settings screen
					// first; onActivityResult resumes with the same command and row.
					if (canWriteSettings()) {
						requestStorageAndSet(1,row);
					} else {
						requestWriteSettingsAndSet(1,row);
					}
				}
				break;

			/*
			 * Set notification sound on phone.
			 */
			case 2:
				if (notificationSoundAllowed)
				{
					if (canWriteSettings()) {
						requestStorageAndSet(2, row);
					} else {
						requestWriteSettingsAndSet(2, row);
					}
				}
				break;

			/*
			 * Set alarm sound on phone.
			 */
			case 3:
				if (alarmSoundAllowed)
				{
					if (canWriteSettings()) {
						requestStorageAndSet(3, row);
					} else {
						requestWriteSettingsAndSet(3, row);
					}
				}
				break;

			/*
			 * Share the selected track.
			 */
			case 4:
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						playlistItem = playlist.getItem(row);
						if (playlistItem != null) {
							String textToPost;

							textToPost = buildShareText(playlistItem);

							// If there is no text, use the app name.
							if (textToPost.length() == 0) {
								textToPost = getString(R.string.listening_to, AppInfo.getAppName(this,
										appNameResId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, textToPost);

						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else
						Toast.makeText(this, R.string.error_no_playlist,
								       Toast.LENGTH_LONG).show();

					if (intent != null)
						startActivity(intent);
				}
				break;

			/*
			 * Enqueue the download with autoplay.
			 */
			case 11:
				if (playlist == null)
					break;
				playlistItem = playlist.getItem(row);
				if ((playlistItem != null) &&
					playlistItem.isCacheable() &&
					playlistItem.type.isLive() == false) {

					// Each pending intent here takes its own code from RequestCodes.next().
					// Pending intents match on request code, action and component but not on
					// extras. With flags 0, an earlier PLAY intent with the same code would be
					// handed back carrying its old TRACK_INDEX.
					final int playRequestCode = RequestCodes.next();

					// Construct the play intent for the AudioService.
					final Playlist localPlaylist = playlist;
					final String autoPlayTitle = playlistItem.title;

					Intent playIntent = new Intent("com.velvinix.mp3bad.newmusic.audio.action.PLAY",
							null,
							Audio498776.this, AudioService.class);
					playIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.TRACK_INDEX",row);
					playIntent.putExtra( "com.velvinix.mp3bad.newmusic.extra.PLAYER_TYPE", 0);
					if (localPlaylist != null)
						playIntent.putExtra(
								"com.velvinix.mp3bad.newmusic.extra.PLAYLIST_ID",
								localPlaylist.id);
					playIntent.putExtra(
						"com.velvinix.mp3bad.newmusic.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio498776_PlaylistManager.getActionPrefix());
					if ((autoPlayTitle != null) &&
						(autoPlayTitle.isEmpty() == false))
						playIntent.putExtra( "com.velvinix.mp3bad.newmusic.extra.TITLE",
								autoPlayTitle );

					/*
					 * Intent to load the playlist, passed along with the play intent.
					 */
					Intent loadIntent = Audio498776_PlaylistManager.createLoadIntent(
									this,
									"Audio498776_playlist.json");
					// The load intent travels inside the play intent as a PendingIntent, so
					// whoever later fires the play intent can also fire it after this activity is
					// gone.
					PendingIntent loadPendingIntent =
							PendingIntent.getService(
									this,
									RequestCodes.next(),
									loadIntent,
									0);
					playIntent.putExtra(
						"com.velvinix.mp3bad.newmusic.extra.PLAYLIST_LOAD_INTENT",
						loadPendingIntent);

					// Create the queued playback pending intent.
					final PendingIntent playPendingIntent =
							PendingIntent.getService(
									this,
									playRequestCode,
									playIntent,
									0);

					// A bound cache service takes the request directly. Without one, the same
					// request goes out as a DOWNLOAD intent with AUTOPLAY set and the play intent
					// attached.
					if (playPendingIntent != null) {
						/*
						 * Enqueue the new item on the cache service with autoplay
						 * enabled.
						 */
						if (this.audioCacheService != null)
							this.audioCacheService.downloadFile(playlistItem.url,
									false, true, playPendingIntent);
						else {
							Intent intComm = new Intent(
									"com.velvinix.mp3bad.newmusic.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(),
									AudioCacheService.class);
							intComm.putExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI",
									playlistItem.url);
							intComm.putExtra(
								"com.velvinix.mp3bad.newmusic.extra.AUTOPLAY",
							true);
							intComm.putExtra(
								"com.velvinix.mp3bad.newmusic.extra.AUTOPLAY_INTENT",
								playPendingIntent);
							this.startService(intComm);
						}

						eventName();
						getActivityTitleForAnalytics();
					} else
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
				}
				break;

			/*
			 * Start a download of the track if it is not a live stream.
			 */
			case 12:
				if (playlist == null)
					break;
				playlistItem = playlist.getItem(row);
				// The nested if-else below is the whole body of this if. Live or non-cacheable
				// items do nothing.
				if ((playlistItem != null) &&
					playlistItem.isCacheable() &&
						(playlistItem.type.isLive() == false))
					if (this.audioCacheService != null)
						this.audioCacheService.queueDownload(playlistItem.url);
					else {
						Intent intComm = new Intent(
								"com.velvinix.mp3bad.newmusic.AudioCache.action.DOWNLOAD", null,
								this.getApplicationContext(),
								AudioCacheService.class);
						intComm.putExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI",
								playlistItem.url);
						intComm.putExtra(
								"com.velvinix.mp3bad.newmusic.extra.AUTOPLAY",
								false);
						this.startService(intComm);
					}
				break;

			// Cancel works only through a bound cache service; unlike download and delete, there
			// is no intent fallback.
			case 13:
				if ((playlist == null) ||
						(this.audioCacheService == null))
					break;
				playlistItem = playlist.getItem(row);
				if (playlistItem != null)
					this.audioCacheService.cancelDownload(playlistItem.url);
				break;

			case 14:
				playTrack( row );

				eventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack( row );

				eventName();
				getActivityTitleForAnalytics();
				break;

			/*
			 * Pause playing.
			 */
			case 16:
				// Pause acts only when the row is the current track of the list the service is
				// playing; otherwise it is ignored.
				if ((audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentTrack(row)) {
					this.audioService.retryCount = 0;
					this.audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;

			/*
			 * Stop playing.
			 */
			case 17:
				if ((audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentTrack(row)) {
					this.audioService.retryCount = 0;
					this.audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				break;

			case 18: {
				boolean changed = false;

				// If the row is the playing track, the player seeks to 0 and any cached progress
				// is cleared. For any other row, only the cached progress is cleared, which needs
				// the cache service. The list is redrawn only when something changed.
				if ((this.audioService != null) && (this.playlist != null)) {

					/*
					 * If we're playing the selected track, seek back to the start.
					 */
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
						this.playlist.isCurrentTrack(row)) {
						this.audioService.retryCount = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (audioCacheService != null)
							this.audioCacheService.setProgress(this.playlist.getUrl(row), 0);
						changed = true;
					} else if (audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUrl(row), 0);
						changed = true;
					}

	                /*
	                 * Make sure change shows in the list.
	                 */
	                if (changed) {
	        			RecyclerView.Adapter adapter =
	        						recyclerView.getAdapter();
	                     if (adapter != null)
	                         adapter.notifyDataSetChanged();
					}
				}
			}
			break;

			/*
			 * Delete the track from the cache.
			 */
			case 19:
				if (playlist == null)
					break;
				playlistItem = playlist.getItem(row);
				if (playlistItem != null) {
					if (this.audioCacheService != null)
						this.audioCacheService.deleteCached(playlistItem.url);
					else {
						Intent intComm = new Intent(
								"com.velvinix.mp3bad.newmusic.AudioCache.action.DELETE", null,
								this.getApplicationContext(),
								AudioCacheService.class);
						intComm.putExtra("com.velvinix.mp3bad.newmusic.extra.FROM_URI",
								playlistItem.url);
						this.startService(intComm);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Request WRITE_EXTERNAL_STORAGE if needed, then set the sound.
	 * @param id The command code.
	 * @param value The selected row index.
	 */
	private void requestStorageAndSet(int id, int value) {
		// The command id and row are stored before any prompt. The answer comes back later in
		// onRequestPermissionsResult or a dialog callback, and those only see these fields.
		pendingPermissionRequest = id;
		pendingPermissionValue = value;

		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					"android.permission.WRITE_EXTERNAL_STORAGE")) {
				 showPermissionDialog(
				 		this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									// The stored command id doubles as the request code, so
									// onRequestPermissionsResult can map 1, 2 and 3 back to
									// ringtone, notification and alarm.
									case DialogInterface.BUTTON_POSITIVE: // "OK"
										// Request permission which will call back to onRequestPermissionsResult.
										ActivityCompat.requestPermissions(Audio498776.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingPermissionRequest);
										break;
									default: // "Cancel"
										pendingPermissionRequest = -1;
										pendingPermissionValue = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionValue = -1;
							}
						});
				return;
			}

			// Same convention: the command id is the request code.
			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					id);
			return;
		}

		/*
		 * Permission already granted, so just execute the request.
		 */
		switch (id) {
			// Reached only with storage already granted. The command runs at once, and the pending
			// fields are cleared right after.
			case 1:
				setRingtone(value,RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(value,RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(value,RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionValue = -1;
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
									  DialogInterface.OnCancelListener onCancelListener) {
		// The message text itself is passed in. The listeners given
		// here treat BUTTON_POSITIVE as OK, and any other button or a cancel as giving up,
		// clearing the pending fields.
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	/** Receive the permission result from the activity. */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request codes 1, 2 and 3 are the command ids passed by requestStorageAndSet; any other
		// code goes to the base class. The pending fields are cleared afterwards on every path,
		// granted or not.
		switch (requestCode) {
			case 1:
				// An empty grantResults means the request was interrupted, so nothing is set. The
				// row comes from pendingPermissionValue, stored before the request.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtone(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Clear pending state.
		pendingPermissionRequest = -1;
		pendingPermissionValue = -1;
	}

	/**
	 * Ask the user to allow writing system settings before setting the sound.
	 * @param id The command code.
	 * @param value The selected row index.
	 */
	private void requestWriteSettingsAndSet(final int id, final int value) {
		// These fields survive the trip to the system settings screen; onActivityResult reads them
		// to continue through requestStorageAndSet.
		pendingPermissionRequest = id;
		pendingPermissionValue = value;

		showPermissionDialog(
				this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: // "OK"
								// Open the system panel to allow writing settings.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the settings page for this app. 50 is the
								// request code that onActivityResult checks.
								intent.setData(Uri.parse("package:com.velvinix.mp3bad.newmusic"));
								startActivityForResult(intent, 50);
								break;
							default: // "Cancel"
								pendingPermissionRequest = -1;
								pendingPermissionValue = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionValue = -1;
					}
				});
	}

	/**
	 * Check whether this app may write system settings.
 	 * @return True if we can proceed directly with set ringtone.
 	 */
	private boolean canWriteSettings() {
		// Settings.System.canWrite exists only from API level 23 (M). Earlier releases always
		// report true here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else
			return true;
	}

	/**
	 * Fill the track info fields from the result and show the track info dialog.
	 */
	void showTrackInfo(final AudioItem playlistItem, final TrackResult result) {

		// The pending fields are cleared first, so a config change after the load does not start
		// it again.
		pendingTask = null;
		pendingAudioItem = null;

		// Show the track info.
		if (handler == null)
			return;
		// Dialog work is posted to handler, which was created with the activity on the main
		// thread.
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(3);
				if ((result == null) || (result == TrackResult.empty()))
				{
					trackInfoTitle = playlistItem.title;
					trackInfoShoutcast = "";
				} else {
					// Metadata status.
					String linefeed = System.getProperty("line.separator");
					// The title becomes the item title, a blank line, then the summary. Artist,
					// album and year are always cleared below, so those rows stay hidden.
					if (result.getSongTitle().length() > 0)
						trackInfoTitle = playlistItem.title + linefeed + linefeed +
								result.getSongTitle();
					else
						trackInfoTitle = playlistItem.title;

					trackInfoShoutcast = getString(result.online != 0 ?
							R.string.metadata_status_online : R.string.metadata_status_offline)
							+ linefeed +
							getString(R.string.metadata_current_listeners,
									Integer.valueOf(result.currentListeners),
									Integer.valueOf(result.uniqueListeners)) + linefeed +
							getString(R.string.metadata_peak_listeners,
									Integer.valueOf(result.peakListeners)) + linefeed +
							getString(R.string.metadata_max_listeners,
									Integer.valueOf(result.maxListeners)) + linefeed +
							getString(R.string.metadata_bitrate,
									Integer.valueOf(result.bitrate));
				}
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";

				trackInfoDescription = playlistItem.description;

				trackInfoScrollY = 0;

				showingTrackInfo = true;
				// showDialog(2) follows the field updates because onPrepareDialog reads them.
				showDialog(2);
				isNewTrackHtml(playlistItem.url);
			}
		});
	}


	/**
	 * Check whether the given value differs from the last track html.
	 * @param html New value.
	 * @return True if it is non-null and differs.
	 */
	private boolean isNewTrackHtml(String html) {
		boolean changedHtml = false;
		if ((html != null) &&
			(html.equals(lastTrackHtml) == false)) {
			changedHtml = true;
		}
		return changedHtml;
	}

	/** Called when creating a dialog. */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
    	android.support.v7.app.AlertDialog.Builder builder;
		switch (id) {
		case 2: // Track info dialog
			LayoutInflater factory = LayoutInflater.from(this);
			// Kept in a field: onPrepareDialog fills it, and onSaveInstanceState reads its scroll
			// position.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            builder = new android.support.v7.app.AlertDialog.Builder(this);
            builder.setTitle(R.string.audio_context_menu_track_info);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					showingTrackInfo = false;
				}
			});
			builder.setOnCancelListener( new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			});
    		dialog = builder.create();
   		    break;

			// Progress dialog while the track info is loaded.
			case 3:
				final ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				// Cancel stops a running load and removes the cached dialog, so a later
				// showDialog(3) builds a fresh one.
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// If the task is still running, then release it.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;

							pendingAudioItem = null;

							removeDialog( 3 );
						}
					}
				});
			    break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Fill in the track info dialog, or start loading the track info for the progress dialog.
	 * @param id Id of the dialog.
	 * @param dialog The dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView contentText;
		if (id == 2) {
			if ((showingTrackInfo == true) &&
			(trackInfoView != null)) {

				// Set the title.
				contentText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (contentText != null)

					// If no title, show the 'no title' text.
					if ((trackInfoTitle != null) &&
							(trackInfoTitle.length() > 0))
						contentText.setText(trackInfoTitle);
					else
						contentText.setText(getString(R.string.track_has_no_title));

				// If no artist, hide it.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				contentText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist == null) ||
						(trackInfoArtist.length() == 0)) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (contentText != null)
						contentText.setVisibility(View.GONE);
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (contentText != null) {
						contentText.setText(this.trackInfoArtist);
						contentText.setVisibility(View.VISIBLE);
					}
				}

				// If no album, hide it.
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				contentText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum == null) ||
						(trackInfoAlbum.length() == 0)) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (contentText != null)
						contentText.setVisibility(View.GONE);
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (contentText != null) {
						contentText.setText(trackInfoAlbum);
						contentText.setVisibility(View.VISIBLE);
					}
				}

				// If no year, hide it.
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				contentText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear == null) ||
						(trackInfoYear.length() == 0)) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (contentText != null)
						contentText.setVisibility(View.GONE);
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (contentText != null) {
						contentText.setText(trackInfoYear);
						contentText.setVisibility(View.VISIBLE);
					}
				}

				// If no shoutcast info, hide it.
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				contentText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast == null) ||
						(trackInfoShoutcast.length() == 0)) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (contentText != null)
						contentText.setVisibility(View.GONE);
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (contentText != null) {
						contentText.setText(trackInfoShoutcast);
						contentText.setVisibility(View.VISIBLE);
					}
				}

				// If no description, hide it.
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				contentText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription == null) ||
						(trackInfoDescription.length() == 0)) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (contentText != null)
						contentText.setVisibility(View.GONE);
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (contentText != null) {
						contentText.setText(trackInfoDescription);
						contentText.setVisibility(View.VISIBLE);

						// Set scroll position.
						final ScrollView scrollView =
								(ScrollView)
										trackInfoView.findViewById(R.id.scrollview);
						// Posted so the scroll happens after the dialog's views are laid out. The
						// position is restored only when a description is shown.
						if (scrollView != null)
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
			}
		}
		else if (id == 3) {
			final AudioItem playlistItem = pendingAudioItem;
			if (playlistItem != null) {

				// Live streams go through MetadataTask by URL. If isNewTrackHtml says the URL is
				// not new, the dialog shows at once with an empty result.
				if (playlistItem.type.isLive()) {
					/*
					 * Live stream: load the stream metadata in the background.
					 */
					if ( isNewTrackHtml(playlistItem.url) ){
						pendingAudioItem =   playlistItem;
						MetadataTask metadataTask = new MetadataTask(new Audio498776_MetadataLoadCallback(this, playlistItem));
						pendingTask = metadataTask;
						metadataTask.execute(new String[]{playlistItem.url});
						return;
					}
					showTrackInfo(playlistItem, TrackResult.empty());
					return;
				}

				/*
				 * Not a live stream: read the info from the asset or the remote file.
				 */
				pendingAudioItem = playlistItem;
				if (playlistItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio498776_CoverLoadCallback(this, playlistItem));
					pendingTask = assetInfoTask;

					try {
						String assetPath = playlistItem.url;
						// Asset paths get the playlist folder as a prefix when one is set; for
						// example, folder "f" and url "a.mp3" give "f/a.mp3".
						String assetFolder = (this.playlist != null) ? this.playlist.assetFolder : null;
						if ((assetFolder != null) && (!"".equals(assetFolder)))
							assetPath = assetFolder + "/" + assetPath;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().
								openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();

						// When the asset cannot be opened, the pending fields are cleared and the
						// title and description are posted, so the progress dialog is replaced.
						pendingTask = null;
						pendingAudioItem = null;

						if (handler != null)
							handler.post(new Audio498776_AssetErrorCallback(this, playlistItem));
						return;
					}
				}
				// Anything that is neither live nor an asset is read by CoverArtLoader from its
				// URL.
				CoverArtLoader tagReaderTask = new CoverArtLoader(new Audio498776_CoverLoadCallback(this, playlistItem));
				pendingTask = tagReaderTask;
				tagReaderTask.execute(new String[]{playlistItem.url});
				return;
			}

			// Nothing to load, so dismiss the progress dialog with the failure toast.
			pendingTask = null;
			if (handler != null)
				handler.post(new Audio498776_TrackInfoErrorCallback(this));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen's result code is not used. canWriteSettings is asked again instead,
		// and a grant continues with the stored command through the storage step.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// -1 in either field means the pending command was cancelled or already handled.
				if ((pendingPermissionRequest == -1) ||
						(pendingPermissionValue == -1)) {
					// No pending operation.
				} else {
					// Continue with the pending set operation.
					requestStorageAndSet(pendingPermissionRequest,pendingPermissionValue);
				}
			} else {
				// We're not allowed to write settings.
				pendingPermissionRequest = -1;
				pendingPermissionValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode,  data);
	}

	 /**
	  * Determine if we have a voice-capable device.
	  *
	  * @return True if we support voice.
	  */
	 private boolean isVoiceCapable() {
		 final TelephonyManager telephony =
				 (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		 // A missing TelephonyManager counts as voice-capable; only PHONE_TYPE_NONE says no.
		 return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	 }

	/**
	 * Set a track as ringtone, notification or alarm sound.
	 * @param playlistItemIndex The playlist item index to use for the ringtone.
     * @param ringtoneType Ringtone type (see RingtoneManager)
	 */
	private void setRingtone(int playlistItemIndex, int ringtoneType) {

		// Checks run in order: storage mounted, playlist present, valid row, not a live stream,
		// and for TYPE_RINGTONE a voice-capable device. The outcome comes back as a broadcast to
		// SetRingtoneReceiver.
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (this.playlist != null) {
				AudioItem playlistItem = this.playlist.isValidIndex(playlistItemIndex) ?
						playlist.getItem(playlistItemIndex) : null;
				if (playlistItem != null) {

					// A live stream can't be used.
					if (playlistItem.type.isLive()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if ((isVoiceCapable() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.AUDIO_ITEM", playlistItem);
					intent.putExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
					intent.putExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Given a ringtone type, resolve the type name.
	 * @param ringtoneType Ringtone type.
	 * @return The ringtone type name.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneTypeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeName = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types are valid, and the callers here pass only
				// these.
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Build the share text for an AudioItem and prepend the 'Listening to:'.
	 * @param item The item to share.
	 * @return The final share string.
	 */
	private String buildShareText(AudioItem item) {
		// Example: title "T", artist "A", no album and year "Y" give "T (A, Y)". With none of
		// artist, album or year it is just "T". A space and the URL follow when shareable. With no
		// title, only the URL is used. The result is always wrapped in listening_to.
		String textToPost = "";
		//
		// Format: "Title (Artist, Album, Year)", followed by the URL if it can be shared.
		//
		if ((item != null) && (item.title != null) &&
				(item.title.length() > 0)) {
			textToPost = item.title;

			// Append (Artist, Album, Year) if values are set. If none set, then
			// we skip the parentheses.
			String Artist = item.artist;
			String Album = item.album;
			String Year = item.year;
			boolean artistSet = ((Artist != null) && (Artist.length() > 0));
			boolean albumSet = ((Album != null) && (Album.length() > 0));
			boolean yearSet = ((Year != null) && (Year.length() > 0));
			if (artistSet || albumSet || yearSet) {
				textToPost += " (";

				if (artistSet) {
					textToPost += Artist;
					if (albumSet) {
						textToPost += ", " + Album;
					}
					if (yearSet) {
						textToPost += ", " + Year;
					}
				} else if (albumSet) {
					textToPost += Album;
					if (yearSet) {
						textToPost += ", " + Year;
					}
				} else if (yearSet)
					textToPost += Year;
				textToPost += ")";
			}

			// Add URL if it can be shared.
			if (item.hasShareableUrl())
				textToPost +=
						((textToPost.length() > 0) ? " " : "") + item.url;
		}
		else if ((item != null) && (item.url != null) && (item.url.length() > 0))
			textToPost = item.url;

		return getString(
				R.string.listening_to, textToPost);
	}

	/**
	 * Click handler for the music control buttons.
	 *
	 * @param target The target of the click.
	 */
	@Override
	public void onClick(final View target) {
		if (target != null) {
			int id = target.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The current index of our list is sent, or 0 when there is no playlist.
					intent.putExtra("com.velvinix.mp3bad.newmusic.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYER_TYPE", 0);
					startService(intent);

					eventName();
					getActivityTitleForAnalytics();
				}

			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				 // When the player is on another list, prev and next only move our list's current
				 // index and redraw; nothing plays.
				 if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				 } else {
					 if (this.playlist != null) {
						 this.playlist.previous();
						 RecyclerView.Adapter adapter = recyclerView.getAdapter();
						 if (adapter != null)
							 adapter.notifyDataSetChanged();
					 }
					 else
						 Toast.makeText(this, R.string.error_no_playlist,
								 Toast.LENGTH_LONG).show();
				 }
			} else if (id == R.id.next) {
				 if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				 } else {
					 if (this.playlist != null) {
						 this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						 RecyclerView.Adapter adapter = recyclerView.getAdapter();
						 if (adapter != null)
							 adapter.notifyDataSetChanged();
					 }
					 else
					 	Toast.makeText(this, R.string.error_no_playlist,
								 		Toast.LENGTH_LONG).show();
				 }

			}
			else if (id == R.id.indicator_shuffle) {
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch ( mode ) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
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


	/**
	 * Show the progress on the refresh action item, or remember to show it once the
	 * item exists.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/** Removes the progress from the refresh action item. */
	void hideRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Update the player seek bar and other indicators.
	 */
	private void refreshPlayerState() {
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		// With no service, or the service on another list, the controls show an empty state and
		// the no_track title.
		if ((audioService == null) ||
			!isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			// Update player buttons.
			updatePlayPauseButtons(false);

			// Set times to 'empty'.
			setTimeCurrent( "0:00" );
			setTimeTotal( "0:00" );

			// Set track title to 'empty'
			setTrackTitle(getString(R.string.no_track));
			stopTimeFlash();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}

		seekBar.setEnabled(true);
		// The seek bar's max is the duration and its progress the position, in the units the
		// service returns; -1 from either means unknown. The title is replaced only when no view
		// is cached, no status is set, or it shows no_track, so an error text set by a broadcast
		// stays.
		if (this.audioService.hasTrack()) {

			// Configure the seekbar.
			seekBar.setMax(audioService.getDuration());

			// Set the track title.
			if ((trackTitleView == null) || (statusText == null) ||
				(statusText.equals(this.getString(R.string.no_track))))
				setTrackTitle(audioService.getNowPlayingText());

			// Current position.
			int position = this.audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setTimeCurrent( TimeFormatter.format( position ) );
			}
			else {
				seekBar.setProgress(0);
				setTimeCurrent( "0:00" );
			}

			// Total duration.
			int duration = this.audioService.getDuration();
			if (duration != -1)
				setTimeTotal( TimeFormatter.format( duration ) );
			else
				setTimeTotal("0:00");

			// progressUpdater reschedules itself every 1000 ms while playing and stops once
			// playing ends.
			if (this.audioService.isPlaying())
				// Schedule the next progress update.
				seekBar.postDelayed(progressUpdater, 1000);
		} else
			seekBar.setProgress(0);

		// Respond to seekbar updates.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				// Only user drags seek, and only on our playlist; the time text follows the thumb
				// either way.
				if (fromUser && (audioService !=null)) {
					if (isPlayingThisPlaylist())
						audioService.seekTo(progress);
					setTimeCurrent( TimeFormatter.format( progress ) );
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Update player buttons.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Ask the playlist manager to load the saved playlist.
	 * @param maxAgeMillisecs Maximum age of the saved playlist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent( "com.velvinix.mp3bad.newmusic.Audio498776.PlaylistManager.action.LOAD", null,
				this, Audio498776_PlaylistManager.class );
		intent.putExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME", "Audio498776_playlist.json" );
		intent.putExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs );

		startService( intent );
	}


	/**
	 * Hand the current playlist to the playlist manager and ask it to save it
	 * to file.
	 */
	private void savePlaylist() {
		// The playlist is handed to the manager before startService, because the manager saves the
		// playlist it holds as current.
		Intent intent = new Intent( "com.velvinix.mp3bad.newmusic.Audio498776.PlaylistManager.action.SAVE", null,
				this, Audio498776_PlaylistManager.class );
		intent.putExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME", "Audio498776_playlist.json" );

		/*
		 * The playlist manager saves the current playlist held there.
		 */
		Audio498776_PlaylistManager.setCurrentPlaylist(playlist);

		startService( intent );
	}

	/**
	 * Show the play or the pause button depending on the player state.
	 * @param playing True if the player is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible; pause shows only while the service plays this
		// list.
		playing = playing && isPlayingThisPlaylist();
		if (this.playButton == null)
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		if (this.playButton != null)
		{
			if (playing)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			if (playing)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Update the shuffle mode indicator.
	 * @param playlistMode The sequential or shuffle mode value.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		final ImageButton indicatorView =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null)
			switch (playlistMode) {
				// SHUFFLE only recolors; the drawable set for SEQUENTIAL stays.
				case SHUFFLE:
					indicatorView.setColorFilter(
							activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case SEQUENTIAL:
				default:
					indicatorView.setImageDrawable( getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp ) );
					indicatorView.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	/**
	 * Update the repeat mode indicator.
	 * @param repeatMode The repeat mode value.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		final ImageView indicatorView =
				(ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null)
			switch (repeatMode) {
				case ONE_TRACK:
					indicatorView.setImageDrawable( getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp ) );
					indicatorView.setColorFilter(
							activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicatorView.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp ) );
					indicatorView.setColorFilter(
							ThemeUtils.getAttrColor(
									this,
									R.attr.colorPrimary));
					indicatorView.setColorFilter(
							activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case OFF:
				default:
					indicatorView.setImageDrawable( getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp ) );
					indicatorView.setColorFilter(
							inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
	}

	/**
	 * Show a toast message.
	 * @param msg The message.
	 */
	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			// A single Toast is reused, so quick taps replace the text instead of queueing more
			// toasts.
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/** Set the current total time view. */
	private void setTimeTotal(String timeTotal) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(timeTotal);
	}

	/** Set the current time view. */
	private void setTimeCurrent(String timeCurrent) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeCurrent);
	}

	/** Set the current title in the view and remember it as status text. */
	private void setTrackTitle(String trackTitle) {
		// Cache the new value.
		statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/** Stop blinking the current time and leave it visible. */
	private void stopTimeFlash() {
		if ((timeFlasher == null) || (timeCurrentView == null))
			return;
		timeFlasher.stop();
		// The blink may have stopped with the view invisible, so it is made visible again.
		timeCurrentView.setVisibility(View.VISIBLE);
	}

	/** Start blinking the current time. */
	private void startTimeFlash() {
		if (timeFlasher != null)
			timeFlasher.start();
	}

	/**
	 * Give the audio service the new playlist, carrying over the current track
	 * and player state when the service is playing the same list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.clearCache();
				// If the service is not on the list this activity showed before the swap, state is
				// carried over only when the service's list is the same playlist as newPlaylist.
				// Otherwise the method returns without giving the service anything, so playback of
				// another list is left alone.
				if (!audioServicePlaylist.matches(this.playlist)) {
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
						return;
					// The service list's own index is trusted only when the item there is the item
					// the service is playing. Otherwise that item is looked up in newPlaylist,
					// first by identity and then by URL, because a rebuilt list may hold new
					// AudioItem objects for the same tracks. -1 means not found, and newPlaylist's
					// current index is then left as it is.
					int index = audioServicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.sameTrack(audioServicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem playlistItem = audioService.getCurrentItem();
						if (playlistItem != null) {
							index = newPlaylist.indexOf(playlistItem);
							if (index == -1)
								index = newPlaylist.indexOf(playlistItem.url);
						} else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The player state is copied whenever the service has a list, whether it matched
				// the old list or the new one.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached when the service had no list or the lists were related. The retry counter
			// restarts with the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/** The connection to the Player service. */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder service) {

			// The binder is cast to LocalBinder and the service taken from its serviceRef; any
			// other binder type fails the cast.
			LocalBinder localBinder = (LocalBinder) service;
			audioService = (AudioService) localBinder.serviceRef.get();
			serviceBound = true;
			/*
			 * Make sure we update player state on screen.
			 */
			refreshPlayerState();

			// Blink the current time while paused.
			if ((audioService != null) && isPlayingThisPlaylist() &&
				(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startTimeFlash();
			}

			/*
			 * Sync our list with the service version.
			 */
			if ((playlist != null) && (audioService != null)) {
				Playlist shadowList = audioService.getPlaylist();
				// A non-empty service list that is the same playlist replaces ours, so the
				// activity and the service share one instance and its current index. A null or
				// empty service list receives ours. A non-empty different list is left playing
				// unchanged.
				if ((shadowList != null) && (shadowList.size() != 0)) {
					if (playlist.isSamePlaylist( shadowList )) {
						playlist = shadowList;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(shadowList);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}

				// Autoplay on startup?
				if(Audio498776.this.autoPlayTrack>=0) {
					// Auto-play from the intent wins over autoStartPending. Both are cleared so a
					// later reconnect does not start the track again.
					Audio498776.this.playTrack(
							Audio498776.this.autoPlayTrack);
					Audio498776.this.autoPlayTrack = -1;
					Audio498776.this.autoStartPending = false;
				}
				else if (Audio498776.this.autoStartPending) {
					Audio498776.this.playTrack(0);
					autoStartPending = false;
				}

			}

			/*
			 * Show the current shuffle and repeat modes.
			 */
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/** Once both services are connected, the cache entries are checked against the files and the player. */
	private void syncCache() {
		if (serviceBound && cacheServiceBound) {
			dataLoadTask = new PlaylistCacheSyncTask();
			dataLoadTask.activity = this;
			dataLoadTask.execute();
		}
	}

	/** The connection to the AudioCache service. */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
			IBinder service) {

			LocalBinder localBinder = (LocalBinder) service;
			audioCacheService = (AudioCacheService) localBinder.serviceRef.get();
			cacheServiceBound = true;

			// Two cache files are set: a shared one and one for this activity.
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio498776_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			pendingInfoLoader = null;
		}
	};

    /**
     * Blinks the current time view.
     */
    private BlinkHandler timeFlasher = new BlinkHandler(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView == null)
                return;
            // INVISIBLE rather than GONE keeps the view's space, so the controls do not shift
            // while it blinks.
            if (timeFlashOn)
                timeCurrentView.setVisibility(View.VISIBLE);
            else
                timeCurrentView.setVisibility(View.INVISIBLE);
            timeFlashOn = !timeFlashOn;
        }
    });

    /**
     * Updates the seek bar and current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if ((audioService == null) || (seekBar == null))
                return;

            // A value of -1 means no position.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setTimeCurrent(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setTimeCurrent("0:00");
            }

            // Rescheduling stops once the player is not playing; refreshPlayerState starts it
            // again.
            if (audioService.isPlaying())
                // Schedule the next progress update.
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    /**
     * Receiver for broadcasts from the AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives state, position, text and error broadcasts from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action command.
            String action = intent.getAction();

            // Ignore messages if we're playing a different playlist.
            if (isPlayingThisPlaylist() == false)
                return;

            // Broadcasts are ignored while the player is on another list. The STATE extra must be
            // a State name; valueOf throws on null or any other string.
            if ("com.velvinix.mp3bad.newmusic.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra( "com.velvinix.mp3bad.newmusic.extra.STATE" );
                intent.getIntExtra( "com.velvinix.mp3bad.newmusic.extra.PLAYER_TYPE", 0 );

                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeFlash();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;

                    case Stopped:
                        // Stopped keeps a no_track title but blanks any other title.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeFlash();
                        /*
                         * If the current title is 'No track', then leave it showing. Otherwise,
                         * set the title field empty.
                         */
                        if ((statusText != null) &&
                                (!statusText.equals(getString( R.string.no_track))))
                            setTrackTitle("");
                        break;

                    case Playing:
						refreshPlayerState();
                        // Update player buttons.
                        updatePlayPauseButtons(true);
                        stopTimeFlash();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeFlash();
						break;

                    default:
                        break;
                }

                /*
                 * Update the list.
                 */
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.velvinix.mp3bad.newmusic.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is 0 when the extra is missing.
                    int position = intent.getIntExtra(
                            "com.velvinix.mp3bad.newmusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            }

            else if ("com.velvinix.mp3bad.newmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra( "com.velvinix.mp3bad.newmusic.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the player is stopped, any title other than
                // no_track is blanked, matching the Stopped state.
                if ((trackTitle == null) || (trackTitle.length() == 0))
                    trackTitle = Audio498776.this.getString(R.string.no_track);
                else if ((audioService != null) && (audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString( R.string.no_track))))
                    trackTitle = "";
                setTrackTitle(trackTitle);
            }

            else if ("com.velvinix.mp3bad.newmusic.broadcast.TRACK_CHANGED".equals(action)) {
            }

            else if ("com.velvinix.mp3bad.newmusic.broadcast.ERROR".equals(action)) {
                final String errorMsg = intent.getStringExtra(
                        "com.velvinix.mp3bad.newmusic.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                    setTrackTitle(errorMsg);
            }
        }
    }

    /**
     * Receives responses from the playlist manager: load, save, expand and error responses.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.velvinix.mp3bad.newmusic.Audio498776.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

            	// Is the current list assigned to the audio service?
				boolean swap = false;
				// swap is decided against the old playlist, before it is replaced below. The modes
				// are also read before the swap and then applied to the new list.
				if (audioService != null)
					if ((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist( Audio498776.this.playlist ))
						swap = true;

            	// Keep the present modes to apply them to the new list.
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            	Playlist globalList =
                    Audio498776_PlaylistManager.getCurrentPlaylist();

            	if (globalList != null) {
            		Audio498776.this.playlist = globalList;
            		Audio498776.this.playlist.repeatMode = repeatMode;
            		Audio498776.this.playlist.shuffleMode = shuffleMode;

            		// syncServicePlaylist hands the new list to the service and carries over its
            		// index and state. If the service was idle or on the old list (swap), it is
            		// given the new list again below.
            		syncServicePlaylist(Audio498776.this.playlist);

					refreshAdapter();

					// Update the shuffle and repeat indicators.
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// Persist this new configuration.
					savePlaylist();

					if (swap) {
						audioService.setPlaylist(Audio498776.this.playlist);
						audioService.retryCount = 0;
					}

					/*
					 * Update the player status on the bottom of the screen.
					 */
					refreshPlayerState();

					// Blink the current time while paused.
					if ((audioService != null) && isPlayingThisPlaylist() &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startTimeFlash();
					}
            	}

            }

            /*
             * No saved playlist could be loaded, so expand it.
             */
            else if("com.velvinix.mp3bad.newmusic.Audio498776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            	expandPlaylist();
            }
            else if("com.velvinix.mp3bad.newmusic.Audio498776.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
            	// Is the current list assigned to the audio service?
				boolean swap = false;
				if (audioService != null)
					if ((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSamePlaylist( Audio498776.this.playlist )))
						swap = true;

				// Keep the present modes to apply them to the new list.
            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            	Playlist globalList =
            			Audio498776_PlaylistManager.getCurrentPlaylist();

            	if (globalList != null) {
            		Audio498776.this.playlist = globalList;
            		Audio498776.this.playlist.repeatMode = repeatMode;
            		Audio498776.this.playlist.shuffleMode = shuffleMode;

            		syncServicePlaylist(Audio498776.this.playlist);

					refreshAdapter();

					// Update the shuffle and repeat indicators.
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (swap) {
						audioService.setPlaylist(Audio498776.this.playlist);
						audioService.retryCount = 0;
					}

            	}
            	// The spinner stops even when no list came back. EXPANDED does not save here,
            	// because the expand request asked the manager to save afterwards.
            	hideRefreshAction();
            }
            else if ("com.velvinix.mp3bad.newmusic.Audio498776.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
           	}
            else if ("com.velvinix.mp3bad.newmusic.Audio498776.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String statusString = intent.getStringExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.STATUS");
            	if (statusString != null) {
	            	PlaylistStatus status = PlaylistStatus.valueOf( statusString );
	            	switch (status) {
	            		case ERROR_SAVING:
	            			break;
	            		case ERROR_LOADING:
	            			break;
	            		case ERROR_EXPANDING:
	            			// Only an expand error stops the spinner; load and save errors change
	            			// nothing. The STATUS extra must be a PlaylistStatus name for valueOf.
	            			hideRefreshAction();
	            			break;
	            		default:
	            			break;
	            	}
            	}
            }
        }
    }

    /**
     * Receives the results of the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!"com.velvinix.mp3bad.newmusic.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.velvinix.mp3bad.newmusic.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

	/**
	 * Syncs the cache state of the playlist tracks with the cache service and the player.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute. doInBackground reads this activity's playlist and services
		 * off the UI thread.
		 */
		Audio498776 activity;

		@Override
		protected final void onPostExecute(Object resultObject) {
			Boolean updatedValue = (Boolean) resultObject;

			// The Boolean from doInBackground is never null. The list is redrawn only when
			// something changed and the task was not cancelled.
			if (!this.isCancelled() && updatedValue && (this.activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] objs) {
			Playlist activityPlaylist = this.activity.playlist;
			boolean downloadStatusUpdated = false;

			if ((activityPlaylist != null) &&
				(this.activity.audioCacheService != null))
			{
				boolean storageAllowed = CacheSettings.isCacheEnabled();
				boolean autodownload = CacheSettings.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
					// Only show play, pause status if we're playing this list.
					boolean playingThisPlaylist =
							this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());

					// Item that service is playing.
					AudioItem playingItem;
					if (playingThisPlaylist)
						playingItem = this.activity.audioService.getCurrentItem();
					else
						playingItem = AudioItem.none();

					int itemCount = this.activity.playlist.size();
					for (int playlistIndex = 0; (playlistIndex < itemCount) &&
							 (this.isCancelled() == false); ++playlistIndex) {
						AudioItem playlistItem = this.activity.playlist.getItem(playlistIndex);
						if (playlistItem != null) {
							String url = playlistItem.url;

							boolean matchesPlayingItem = playlistItem.sameTrack(playingItem);

							if (this.activity.audioCacheService.isStored(url)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
								// A cached entry whose file is missing, or whose storage is not
								// allowed, is uncached. A DOWNLOADED entry not yet marked cached
								// becomes cached if its file exists, and NONE otherwise.
								if (cacheItem.flagged) {
									// Uncache if the file is missing or storage isn't allowed.
									if (!(storageAllowed && Audio498776.isCachedFile(
											this.activity, cacheItem.filePath))) {
										this.activity.audioCacheService.setFlagged(url, false);
										downloadStatusUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAllowed && Audio498776.isCachedFile(this.activity, cacheItem.filePath))
										this.activity.audioCacheService.setFlagged(url, true);
									else
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									downloadStatusUpdated = true;
								}

								// Start queued downloads if auto-download is on; otherwise mark
								// tracks that are no longer playing as stopped.
								CacheItem.CacheState cacheItemState = cacheItem.state;
								// With auto-download on, queued entries that are cacheable and not
								// live start downloading. PLAYING or STREAMING entries that are
								// not the player's current item become STOPPED.
								if (autodownload && (cacheItemState == CacheItem.CacheState.QUEUED)) {
									if (playlistItem.isCacheable() &&
											playlistItem.type.isLive() == false) {
										this.activity.audioCacheService.queueDownload(playlistItem.url);
									}
								} else if (((cacheItemState == CacheItem.CacheState.PLAYING) ||
										(cacheItemState == CacheItem.CacheState.STREAMING)) &&
										(!playingThisPlaylist || !matchesPlayingItem)) {
									this.activity.audioCacheService.setStatus(url,
											CacheItem.CacheState.STOPPED);
									downloadStatusUpdated = true;
								}
							}

							// Mark the track the player is on as playing, streaming or paused.
							if (playingThisPlaylist && matchesPlayingItem) {
								// The player's current item is marked STREAMING, PLAYING or
								// PAUSED. In any other player state it is left as is, and no
								// change is counted.
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming())
										this.activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.STREAMING);
									else
										this.activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.PLAYING);
								} else {
									if (!this.activity.audioService.isPaused())
										continue;
									this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								}
								downloadStatusUpdated = true;
							}

						}
					} // for
				} else {
					// Without the player, only check that the cached files exist.
					int itemCount = this.activity.playlist.size();
					// Without a player, only the cached files are checked, using the same cached
					// and DOWNLOADED rules as above.
					for (int playlistIndex = 0; (playlistIndex < itemCount) && (this.isCancelled() == false); ++playlistIndex) {
						AudioItem playlistItem = this.activity.playlist.getItem(playlistIndex);
						if (playlistItem != null) {
							String url = playlistItem.url;

							if (this.activity.audioCacheService.isStored(url)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
								if (cacheItem.flagged) {
									if (storageAllowed && Audio498776.isCachedFile(
											this.activity, cacheItem.filePath))
										continue;
									this.activity.audioCacheService.setFlagged(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageAllowed && Audio498776.isCachedFile(
											this.activity, cacheItem.filePath))
										this.activity.audioCacheService.setFlagged(url, true);
									else
										this.activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.NONE);
								}
								downloadStatusUpdated = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null) {
				AudioCacheService audioCacheService = this.activity.audioCacheService;
			}

			// Return the final results.
			return new Boolean(downloadStatusUpdated);
		}
	}

	/**
	 * Check if the cached file exists.
	 * @param filePath Path of the cached file.
	 * @return True if the file exists.
	 */
	static boolean isCachedFile(Audio498776 activity, String filePath) {
		// False without a bound cache service, or with a null or empty path. The path is resolved
		// through the cache service before checking the file.
		return (activity.audioCacheService != null) &&
				(filePath != null) && (filePath.length() > 0) &&
				new File(filePath).exists();
	}

}
