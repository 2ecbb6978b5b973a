/*
 * Runs an audio screen: it builds or loads its playlist, binds to AudioService for playback and to
 * AudioCacheService for downloads, and mirrors player state into the seek bar, time labels, title
 * and play/pause buttons. Lifecycle order matters. onCreate builds the list or asks
 * Audio498769_PlaylistManager to load it, onStart binds both services and registers local
 * receivers, and onStop saves, unbinds and unregisters. Loaded lists arrive as PLAYLIST_LOADED or
 * PLAYLIST_EXPANDED broadcasts and are synced with the service's copy. Track info goes through
 * dialog 3, which is the progress step and starts a background task, then dialog 2, which shows
 * details, with the info* fields as shared state.
 */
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
 * Audio screen: the track list of its own playlist (Audio498769_PlaylistManager) with the music controls.
 */
public class Audio498769 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean keepState = true;
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Track index taken from the AutoPlayTrack extra; -1 means none. It is consumed and reset to
	 * -1 by refreshAdapter or by playerConnection once the service is bound.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Url compared by isNewTrackHtml: a live item whose url equals it skips the MetadataTask in
	 * onPrepareDialog and goes straight to showTrackInfo with an empty result. Saved and restored
	 * under LastBad7Html.
	 */
	volatile String lastTrackInfoHtml;

	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Background task currently fetching info for dialog 3. It is cancelled when that dialog is
	 * cancelled or in onDestroy, and stopTrackInfoUpdate drops the reference without cancelling
	 * it.
	 */
	InfoLoaderTask pendingTask;

	/**
	 * Item whose info dialog 3 is loading. It must be set before showDialog(3), because
	 * onPrepareDialog reads it to pick the lookup. It is saved as GettingTrackInfo, so a recreated
	 * activity knows a lookup was in progress.
	 */
	AudioItem pendingAudioItem;

	/**
	 * Texts shown by dialog 2. onPrepareDialog hides the heading, separator line and text of each
	 * section whose string is null or empty. All six are saved and restored across recreation.
	 */
	String infoTitle, infoArtist, infoAlbum, infoYear,
			infoShoutcast, infoDescription;

	/**
	 * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll offset of dialog 2's scroll view. It is reapplied after the description is
	 * set and is reset to 0 for each newly shown track.
	 */
	int trackInfoScrollY;

	/**
	 * True while dialog 2 is open. Its OK button and cancel clear it, and onPrepareDialog fills
	 * the views only while it is set.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private Toast toast = null;

	protected LinearLayoutManager layoutManager;

	private AudioService audioService;

	/**
	 * Rotation of the default display captured at the end of onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Set by playerConnection on connect and cleared on disconnect or in onStop.
	 */
	private boolean serviceBound = false;

	/**
	 * Stops onStart from binding a second time while a bind is still in flight; onStop clears it
	 * together with serviceBound.
	 */
	private boolean serviceBindPending = false;

	/**
	 * When set, refreshAdapter or playerConnection plays track 0 once both the playlist and the
	 * service exist, unless autoPlayTrack asks for a specific row. It is cleared after that
	 * attempt and at the end of onCreate's intent handling.
	 */
	private boolean autoStartPending;

	private AudioCacheService audioCacheService;

	private boolean cacheServiceBound;

	/**
	 * Whether the options menu keeps the refresh item. It is set for expandable playlists and
	 * saved as NeedRefreshAction.
	 */
	private boolean needRefreshAction;

	/**
	 * Cache reconciliation task started by syncCache and cancelled in onStop.
	 */
	private PlaylistCacheSyncTask dataLoadTask;

	private boolean activityRetained;

	/**
	 * Records a request to show refresh progress made while refreshMenuItem did not exist yet;
	 * onCreateOptionsMenu replays it. Saved as StartProgressWhenActionReady.
	 */
	private boolean startProgressWhenReady;

	/**
	 * True when the track arrays need expansion by the playlist manager rather than being built
	 * directly; it gates loading, refresh and saving.
	 */
	private boolean playlistExpandable;

    private TextView timeCurrentView;

    private TextView timeTotalView;

    protected RecyclerView recyclerView;

	private BackgroundTask pendingInfoLoader;

	private final Handler handler = new Handler();

	private SeekBar seekBar;

	private TextView trackTitleView;

	/**
	 * Current phase of the time blink, toggled by timeFlasher on every tick.
	 */
	private boolean timeFlashOn = false;

	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing. refreshPlayerState
	 * and the receivers compare it with the no_track string to tell whether the placeholder is
	 * showing.
	 */
	private String statusText;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private MenuItem refreshMenuItem;

	private boolean shareMenuShown = true;

	private boolean ringtoneAllowed = true;

	private boolean notificationSoundAllowed = true;

	private boolean alarmSoundAllowed = true;

	private boolean shareAllowed = true;

	/**
	 * Ringtone type id (1 ringtone, 2 notification, 3 alarm) remembered across permission prompts
	 * and the write-settings screen; -1 when nothing is pending.
	 */
	private int pendingPermissionRequest = -1;

	/**
	 * Playlist row to use once permissions are granted; -1 when nothing is pending, and always
	 * cleared together with pendingPermissionRequest.
	 */
	private int pendingPermissionValue = -1;

	/**
	 * Tint for active controls; the initial constant remains only if no toolbar theme attribute is
	 * found and no toolbar color is supplied.
	 */
	private int activeColor = -536870913;

	/**
	 * Tint for the shuffle and repeat indicators when their mode is off; derived from activeColor
	 * in applyThemeColors.
	 */
	private int inactiveColor = -536870913;

	private int toolbarSwatchColor;

	/**
	 * Resource id of the app name used in share texts; -1 until it is resolved once in onCreate.
	 */
	int appNameResId = -1;

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio498769_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio498769_activity_title);

		// Inflates the music controls into the stub. setInflatedId(View.NO_ID) lets the inflated
		// root keep the id from its own layout, which onToolbarSwatchReady later looks up as
		// R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only if not yet cached; updatePlayPauseButtons uses the same lazy
		// lookup and shares these fields.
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

		ImageButton button = (ImageButton) this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler; there is no null check before setHasFixedSize.
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager =	new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.appNameResId == -1)
			this.appNameResId = AppInfo.getAppNameResId(this);

		// useSavedState becomes true when the saved state shows dialog 2 open or an info lookup
		// pending. In that case the playlist load below passes a max age of 0 instead of 86400000
		// ms.
		boolean useSavedState = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			useSavedState = showingTrackInfo;
			lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				useSavedState = true;
			}

			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Restores the last status line before the service is bound, so the title isn't blank
			// until refreshPlayerState runs.
			if (statusText != null)
				this.setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		autoPlayTrack = -1;
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoStartPending = false;

		// When the manager is already loading or expanding, its PLAYLIST_* broadcast will deliver
		// the list, so no new request is made here. Only the flags and the progress indicator are
		// restored.
		boolean expanding = Audio498769_PlaylistManager.isLoadingOrExpanding(this);
		if (expanding == false){
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio498769_track_types,
					R.array.Audio498769_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				long maxage = 0;
				// 86400000 ms is one day; the 0 used after recreation with the info dialog or a
				// lookup pending is passed unchanged as MAX_AGE_MILLISECS.
				if ((showingTrackInfo == false) && !useSavedState)
					maxage = 86400000;
				loadPlaylist(maxage);
			} else {
				// A non-expandable list is built synchronously from the resource arrays with the
				// stored shuffle and repeat modes, and is shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio498769/playlist_869205_647135_498769";
				builder = builder.addTracks(this, R.array.Audio498769_track_files,
                        R.array.Audio498769_track_titles,
                        R.array.Audio498769_track_descriptions,
                        R.array.Audio498769_track_types);
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else {
			// After recreation, playlistExpandable and needRefreshAction come from the saved
			// bundle, so they are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio498769_track_types,
				R.array.Audio498769_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows progress only while expanding; a plain load shows no refresh indicator.
			if ( Audio498769_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

        // -1 tells applyThemeColors to derive the colors from the toolbar theme instead of a
        // supplied color.
        applyThemeColors(-1);
	}

	/**
	 * Sets activeColor from toolbarColor, or from the toolbar theme's text color when toolbarColor
	 * is -1. With no theme attribute, activeColor keeps its previous value. inactiveColor starts
	 * equal to activeColor and becomes the theme's secondary text color when the attribute exists.
	 * Play, pause, prev, next and the three texts get activeColor, and the shuffle and repeat
	 * indicators get inactiveColor until updateShuffleIndicator and updateRepeatIndicator recolor
	 * them.
	 */
	private void applyThemeColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeAttr != 0) {
				Context themedContext = ThemeUtils.getThemedContext(Audio498769.this, themeAttr);
				activeColor = ThemeUtils.getTextColor(themedContext);
			}
		}
		else
			activeColor = toolbarColor;
		inactiveColor = activeColor;

		int themeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeAttr != 0) {
			Context themedContext = ThemeUtils.getThemedContext(Audio498769.this, themeAttr);
			inactiveColor = ThemeUtils.getSecondaryTextColor(themedContext, activeColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);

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

	@Override
	protected void onToolbarSwatchReady(int newColor, int titleColor) {
		if (newColor != -1) {
			this.toolbarSwatchColor = newColor;

            LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomLayout != null)
                bottomLayout.setBackgroundColor(this.toolbarSwatchColor);
		}
		applyThemeColors(titleColor);
	}

	/**
	 * Lowercases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		if ((serviceBound == false) && (serviceBindPending == false)) {
			serviceBindPending = true;
			// Binds with the START action and player type 0. playerConnection then sets
			// audioService and serviceBound.
			Intent intent = new Intent("com.velvinix.mp3bad.newmusic.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.velvinix.mp3bad.newmusic.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
			// The cache service is bound at the same time; syncCache starts only after both
			// connections have reported in, whichever comes second.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.velvinix.mp3bad.newmusic.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.Audio498769.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.velvinix.mp3bad.newmusic.Audio498769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.velvinix.mp3bad.newmusic.Audio498769.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.velvinix.mp3bad.newmusic.Audio498769.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.velvinix.mp3bad.newmusic.Audio498769.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.velvinix.mp3bad.newmusic.AudioCache.broadcast.DOWNLOADED");
			for (String action : new String[] { "LOADED", "CANCELLED", "DELETED", "ERROR", "ALREADY_IN_CACHE" })
				filter.addAction("com.velvinix.mp3bad.newmusic.AudioCache.broadcast." + action);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		// Runs before either bind completes, so with audioService still null it normally shows the
		// idle state. playerConnection refreshes again once connected.
		refreshPlayerState();
	}

	 @Override
	 protected void onRestart() {
		 super.onRestart();

		 if (playlistExpandable == false)
		 	return;

		 AdManager.reload();

		 final PlaylistStatus status = Audio498769_PlaylistManager.getStatus(this);
		 if (status == PlaylistStatus.EXPANDED)
		 	expandPlaylist();
		 else if (status == PlaylistStatus.SAVED) {
			 loadPlaylist(86400000);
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

        savePlaybackPosition();

		activityRetained = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		 super.onStop();

		if (playlistExpandable) {
			if (Audio498769_PlaylistManager.isSavingOrExpanding(this) == false)
				savePlaylist();
		}

		 if (dataLoadTask != null) {
			 dataLoadTask.cancel(true);
			 dataLoadTask = null;
		 }

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

		if (this.audioCacheServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioCacheServiceReceiver);
			this.audioCacheServiceReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;

		dismissProgress();
	}

	@Override
	protected void onDestroy() {

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;

		this.audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	 @Override
	 protected void onUserLeaveHint() {
	 }

	 @Override
	 public void onSaveInstanceState(Bundle savedInstanceState) {
		 super.onSaveInstanceState(savedInstanceState);

		 if (pendingAudioItem != null)
			 savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
		 savedInstanceState.putString("LastBad7Html", lastTrackInfoHtml);
		 savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		 if (showingTrackInfo && (trackInfoView != null)) {
			 View scrollView = trackInfoView.findViewById(R.id.scrollview);
			 if (scrollView != null) {
				 trackInfoScrollY = scrollView.getScrollY();
				 savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			 }
		 }
         savedInstanceState.putString("TrackInfoTitle", infoTitle);
         savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
         savedInstanceState.putString("TrackInfoArtist", infoArtist);
         savedInstanceState.putString("TrackInfoYear", infoYear);
         savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
	     savedInstanceState.putString("TrackInfoDescription", infoDescription);
		 savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		 savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		 savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		 savedInstanceState.putString("StatusText", statusText);
	 }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Builds a playlist without tracks that carries the path, modes and owner, and publishes it
	 * with setCurrentPlaylist. It then starts the manager's EXPAND action with the resource
	 * arrays, asking it to save the result to Audio498769_playlist.json. The expanded list comes
	 * back as a PLAYLIST_EXPANDED broadcast, and showRefreshAction marks progress until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.velvinix.mp3bad.newmusic.Audio498769.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio498769_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio498769/playlist_869205_647135_498769";
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		final Playlist originPlaylist = builder.build();
		// The shared current playlist must be set before startService, since the intent itself
		// carries only resource ids and file names.
		Audio498769_PlaylistManager.setCurrentPlaylist(originPlaylist);
		intent.putExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio498769_track_files);
		intent.putExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio498769_track_titles);
		intent.putExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio498769_track_descriptions);
        intent.putExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio498769_track_types);
		intent.putExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME","Audio498769_playlist.json");
		intent.putExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService(intent);

		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use, otherwise swaps the playlist into it, then scrolls to the
	 * listIndex saved by savePlaybackPosition. With the service bound it handles auto-play. The
	 * requested row plays only if the service is stopped, or is paused on a different playlist.
	 * For example, with autoPlayTrack 2 and the service paused on this same playlist, nothing
	 * plays, but autoPlayTrack still resets to -1.
	 */
	private void refreshAdapter() {
		if (this.recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio498769));
		}
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int listIndex = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(listIndex);
		}

		if (this.playlist != null) {
			if (audioService != null) {

				if(this.autoPlayTrack>=0) {

					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

					if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
						playTrack(this.autoPlayTrack);

					this.autoPlayTrack = -1;
				}
				else {
					// Without a pending auto-start it returns here, and autoStartPending is left
					// as it was.
					if (!this.autoStartPending)
						return;

					boolean samePlaylist = this.playlist.isSamePlaylist( this.audioService.getPlaylist() );

					if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
						this.playTrack(0);
				}

				autoStartPending = false;
			}
		}

	}

	@Override
	public final void onItemClick(int row) {
		// Negative rows are ignored.
		if (row < 0)
			return;

		playTrack(row);

		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the playlist's current index and hands the whole playlist to the service. It then
	 * starts the service's play action with TRACK_INDEX and clears the retry count and auto-play.
	 * Nothing happens unless the adapter yields an item for the row and the service is bound. If
	 * the binding has dropped, it binds again with the same intent; otherwise it refreshes the
	 * controls immediately.
	 */
	private void playTrack(final int row) {
		if (playlist != null)
			playlist.setCurrentIndex(row);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem playItem = null;
		if (adapter != null)
			playItem = (AudioItem) adapter.getItem(row);

		if ((playItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.velvinix.mp3bad.newmusic.extra.TRACK_INDEX", row);
			startService(intent);

			// With trackTitleView null, refreshPlayerState always replaces the title with the
			// service's now-playing text, so the old track's title doesn't linger.
			trackTitleView = null;

			if (serviceBound == false) {
				serviceBindPending = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else
				refreshPlayerState();
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, which every screen opening it shares. The
	 * list position uses getPreferences instead, which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences( "com.velvinix.mp3bad.newmusic.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the service, the local playlist and the indicator, then persists it as
	 * the enum name under REPEAT_MODE with a synchronous commit. A null or empty toastString shows
	 * nothing.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				final String modeString = mode.name();
				ed.putString("REPEAT_MODE", modeString);
				ed.commit();
			}
		}
		if (toastString != null) {
			int len = toastString.length();
			if (len > 0)
				this.showToast(toastString);
		}
	}

	/**
	 * Sets the mode on both the local playlist and the service's copy, shuffling the local one
	 * first. The service's copy is reshuffled only when there is no local list or hasSameShuffle
	 * reports a different order. The mode is stored under PLAYLIST_MODE, and a message is toasted
	 * only if it is non-empty.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastString) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist shadowList = (audioService != null) ? audioService.getPlaylist() : null;
		if (shadowList != null) {
			shadowList.shuffleMode = mode;

			if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
					((playlist != null) ?
					!shadowList.hasSameShuffle(playlist) : true))
				shadowList.shuffle();
		}
		updateShuffleIndicator(mode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				final String modeString = mode.name();
				ed.putString("PLAYLIST_MODE", modeString);
				ed.commit();
			}
		}
		if (toastString != null) {
			int len = toastString.length();
			if (len > 0)
				this.showToast(toastString);
		}
	}

	/**
	 * The stored name wins, and OFF is the default when nothing is stored. The playlist, service
	 * and OFF fallback applies only when prefs is null. An unknown stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		final SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			final String modeString = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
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
	 * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		final SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			final String modeString = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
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

	/**
	 * Stores the first completely visible row as listIndex for refreshAdapter, using 0 when none
	 * is, for example on an empty list. When a playlist exists, its playback state name and
	 * current index are stored too.
	 */
	private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int firstIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION)
                firstIndex = 0;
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

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.audio_list_options_menu, menu );

		// When share is shown it is forced into the toolbar with its icon. Otherwise the item is
		// removed from the menu.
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
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set. If progress was requested
		// before the menu existed, showRefreshAction expands it now.
		if (needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshAction();
		}
		else {
			this.refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getPlaylistMode();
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

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean handled = true;

		switch (item.getItemId()) {

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
				break;

			case R.id.refresh:
				// Saves the list position before re-expanding, so refreshAdapter can scroll back
				// after PLAYLIST_EXPANDED.
				savePlaybackPosition();

				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.share:
			{
				String textToPost;

				String alsoListening = "";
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
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					alsoListening = buildShareText(playlist.getCurrentItem());
				}

				if (alsoListening.length() == 0)
					textToPost = getString(R.string.listening_to,
							AppInfo.getAppName(this,
									this.appNameResId));
				else
					textToPost = alsoListening;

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

			case R.id.shuffle_mode_off:
				// Shuffle entries leave handled false, so the superclass also receives them after
				// the mode is set.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.repeat_mode_all:
				// Repeat entries count as handled only when a playlist exists; otherwise they go
				// to the superclass unchanged.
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
				handled = false;
		}

		if (handled)
			return true;
		else
			return super.onOptionsItemSelected(item);
	}

	/**
	 * True only with a bound service whose playlist isSamePlaylist as this screen's. Controls and
	 * receivers use it to decide whether service events concern this screen.
	 */
	private boolean isPlayingThisPlaylist() {
	     return
	    	 		(audioService != null) &&
	    	 		(this.playlist != null) &&
	    			 (this.playlist.isSamePlaylist( audioService.getPlaylist() ));
	}

	@Override
    public final void onCreateContextMenu(ContextMenu menu, int row) {

		if ((this.playlist == null) ||
			(this.playlist.isValidIndex(row) == false))
			return;

		AudioItem item = this.playlist.getItem(row);
		if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, row, Menu.NONE, R.string.audio_context_menu_track_info);
		} else
			menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The ringtone entry appears only on voice-capable devices, as judged by isVoiceCapable.
		if (ringtoneAllowed && isVoiceCapable())
			menu.add(1, row, Menu.NONE, R.string.audio_context_menu_ringtone);

		if (notificationSoundAllowed)
			menu.add(2, row, Menu.NONE,
					R.string.audio_context_menu_notification_sound);
		if (alarmSoundAllowed)
			menu.add(3, row, Menu.NONE,
					R.string.audio_context_menu_alarm_sound);

		if (shareAllowed)
			menu.add(4, row,  Menu.NONE, R.string.audio_context_menu_share);

		if (item != null) {
			CacheItem cached = (audioCacheService != null ? audioCacheService.getItem(item.url) : CacheItem.empty());
			boolean downloading = (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING);
			// current requires the service to be on this playlist, this row to be its current
			// track, and the player not to be stopped. Play is offered for every other row.
			boolean current = isPlayingThisPlaylist() && playlist.isCurrentTrack(row) && !audioService.isStopped();
			// Download entries appear only for cacheable, non-live tracks that are neither flagged
			// as cached nor queued or downloading.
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
			// Reset appears for the current track, or for any track with saved cache progress when
			// the cache service is bound.
			if (audioService != null && (current || (audioCacheService != null && cached.progress > 0)))
				menu.add(18, row, Menu.NONE, R.string.audio_context_menu_reset);
			if (cached.flagged)
				menu.add(19, row, Menu.NONE, R.string.audio_context_menu_delete_download);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int row = item.getItemId();
		if (row == -1)
			return super.onContextItemSelected(item);

		AudioItem playlistItem;

		switch (item.getGroupId()) {

			case 6:
				if (playlist != null) {
					playlistItem = playlist.getItem(row);
					if (playlistItem != null) {
						playlistItem.type.isLive();
						// Stores the item and shows dialog 3; its onPrepareDialog chooses and
						// starts the lookup for pendingAudioItem.
						pendingAudioItem = playlistItem;
						this.showDialog(3);
					}
				}
				break;

			case 1:
				if (ringtoneAllowed) {
					// Setting a sound needs write-settings access first, on API 23 and up, then
					// storage permission. Both paths end in setRingtone.
					if (canWriteSettings()) {
						requestStorageAndSet(1,row);
					} else {
						requestWriteSettingsAndSet(1,row);
					}
				}
				break;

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

			case 4:
				// Shares buildShareText for the chosen row. When that text is empty it falls back
				// to listening_to with the app name, and it toasts when the row or the playlist is
				// missing.
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						playlistItem = playlist.getItem(row);
						if (playlistItem != null) {
							String textToPost;

							textToPost = buildShareText(playlistItem);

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

			case 11:
				if (playlist == null)
					break;
				playlistItem = playlist.getItem(row);
				if ((playlistItem != null) &&
					playlistItem.isCacheable() &&
					playlistItem.type.isLive() == false) {

					// Separate codes from RequestCodes.next() keep the play and load
					// PendingIntents distinct.
					final int playRequestCode = RequestCodes.next();

					final Playlist localPlaylist = playlist;
					final String autoPlayTitle = playlistItem.title;

					// The play intent carries the row, player type 0, playlist id, manager action
					// prefix and, when non-empty, the title. It also carries a PendingIntent that
					// reloads Audio498769_playlist.json, so playback can be started from the cache
					// side without this activity.
					Intent playIntent = new Intent("com.velvinix.mp3bad.newmusic.audio.action.PLAY",
							null,
							Audio498769.this, AudioService.class);
					playIntent.putExtra("com.velvinix.mp3bad.newmusic.extra.TRACK_INDEX",row);
					playIntent.putExtra( "com.velvinix.mp3bad.newmusic.extra.PLAYER_TYPE", 0);
					if (localPlaylist != null)
						playIntent.putExtra(
								"com.velvinix.mp3bad.newmusic.extra.PLAYLIST_ID",
								localPlaylist.id);
					playIntent.putExtra(
						"com.velvinix.mp3bad.newmusic.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio498769_PlaylistManager.getActionPrefix());
					if ((autoPlayTitle != null) &&
						(autoPlayTitle.isEmpty() == false))
						playIntent.putExtra( "com.velvinix.mp3bad.newmusic.extra.TITLE",
								autoPlayTitle );

					Intent loadIntent = Audio498769_PlaylistManager.createLoadIntent(
									this,
									"Audio498769_playlist.json");
					PendingIntent loadPendingIntent =
							PendingIntent.getService(
									this,
									RequestCodes.next(),
									loadIntent,
									0);
					playIntent.putExtra(
						"com.velvinix.mp3bad.newmusic.extra.PLAYLIST_LOAD_INTENT",
						loadPendingIntent);

					final PendingIntent playPendingIntent =
							PendingIntent.getService(
									this,
									playRequestCode,
									playIntent,
									0);

					// A bound cache service receives the play intent directly through
					// downloadFile. Otherwise a DOWNLOAD intent with AUTOPLAY true and the play
					// intent is started.
					if (playPendingIntent != null) {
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

			case 12:
				if (playlist == null)
					break;
				playlistItem = playlist.getItem(row);
				// Queues a download without auto-play, either through the bound service or through
				// a DOWNLOAD intent with AUTOPLAY false.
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

			case 13:
				// Cancelling needs the bound cache service; there is no intent fallback.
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
				// Resume goes through playTrack, the same path as play.
				playTrack( row );

				eventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause and stop act only when the row is the current track of the service's copy
				// of this playlist.
				if ((audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentTrack(row)) {
					this.audioService.retryCount = 0;
					this.audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
				break;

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
				// For the current track, seeks the player to 0 and clears its cached progress; for
				// any other row, clears only the cached progress. The list is redrawn only if
				// something changed.
				boolean changed = false;

				if ((this.audioService != null) && (this.playlist != null)) {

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

	                if (changed) {
	        			RecyclerView.Adapter adapter =
	        						recyclerView.getAdapter();
	                     if (adapter != null)
	                         adapter.notifyDataSetChanged();
					}
				}
			}
			break;

			case 19:
				// Deletes the cached file through the bound service, or by starting a DELETE
				// intent when it isn't bound.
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
	 * Remembers the type id and row. If storage writing isn't granted, it either shows a rationale
	 * dialog first or requests the permission directly, using id as the request code so
	 * onRequestPermissionsResult can map it back to a sound type. When already granted, it sets
	 * the sound at once; for example, id 2 and row 5 call setRingtone(5, TYPE_NOTIFICATION).
	 */
	private void requestStorageAndSet(int id, int value) {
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
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio498769.this,
												new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
												pendingPermissionRequest);
										break;
									default:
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

			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
					id);
			return;
		}

		switch (id) {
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
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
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

		pendingPermissionRequest = -1;
		pendingPermissionValue = -1;
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50.
	 * onActivityResult then continues with the storage step if access was granted, while Cancel
	 * and dismissal drop the pending pair.
	 */
	private void requestWriteSettingsAndSet(final int id, final int value) {
		pendingPermissionRequest = id;
		pendingPermissionValue = value;

		showPermissionDialog(
				this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.velvinix.mp3bad.newmusic"));
								startActivityForResult(intent, 50);
								break;
							default:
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

	private boolean canWriteSettings() {
		// Before API 23 no special grant exists, so it always returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else
			return true;
	}

	/**
	 * Clears the pending lookup, then on the handler's thread closes dialog 3 and fills the info
	 * fields before showing dialog 2. A song title is appended to the item title after a blank
	 * line; for example, "A" with song "B" gives "A", two line separators, then "B". The
	 * infoShoutcast block lists online status, current and unique listeners, peak, maximum and
	 * bitrate. Artist, album and year are blanked, and the description comes from the item.
	 */
	void showTrackInfo(final AudioItem playlistItem, final TrackResult result) {

		stopTrackInfoUpdate();

		if (handler == null)
			return;
		handler.post(new Runnable() {
			@Override
			public final void run() {
				removeDialog(3);
				// A null or empty result shows only the item title, with no stream block.
				if ((result == null) || (result == TrackResult.empty()))
				{
					infoTitle = playlistItem.title;
					infoShoutcast = "";
				} else {
					String linefeed = System.getProperty("line.separator");
					if (result.getSongTitle().length() > 0)
						infoTitle = playlistItem.title + linefeed + linefeed +
								result.getSongTitle();
					else
						infoTitle = playlistItem.title;

					String shoutcastMetaData = getString(result.online != 0 ?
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
					infoShoutcast = shoutcastMetaData;
				}
				infoArtist = "";
				infoAlbum = "";
				infoYear = "";

				infoDescription = playlistItem.description;

				// The scroll offset is reset before showDialog, so onPrepareDialog starts the new
				// track at the top.
				resetTrackInfoDialog();

				showingTrackInfo = true;
				showDialog(2);
				isNewTrackHtml(playlistItem.url);
			}
		});
	}

	/**
	 * Drops the references only; a running task is not cancelled here.
	 */
	void stopTrackInfoUpdate() {
		pendingTask = null;
		pendingAudioItem = null;
	}

	void resetTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * True when url is non-null and differs from lastTrackInfoHtml, so a null url never counts as
	 * new.
	 */
	private boolean isNewTrackHtml(String url) {
		boolean changedHtml = false;
		if ((url != null) &&
			(url.equals(lastTrackInfoHtml) == false)) {
			changedHtml = true;
		}
		return changedHtml;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
    	android.support.v7.app.AlertDialog.Builder builder;
		switch (id) {
		case 2:
			LayoutInflater factory = LayoutInflater.from(this);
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

			case 3:
				final ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running lookup, forgets the item and
				// removes the dialog. With no task running it does nothing.
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView contentText;
		if (id == 2) {
			if ((showingTrackInfo == true) &&
			(trackInfoView != null)) {

				contentText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (contentText != null)

					if ((infoTitle != null) &&
							(infoTitle.length() > 0))
						contentText.setText(infoTitle);
					else
						contentText.setText(getString(R.string.track_has_no_title));

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				contentText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((infoArtist == null) ||
						(infoArtist.length() == 0)) {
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
						contentText.setText(this.infoArtist);
						contentText.setVisibility(View.VISIBLE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				contentText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((infoAlbum == null) ||
						(infoAlbum.length() == 0)) {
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
						contentText.setText(infoAlbum);
						contentText.setVisibility(View.VISIBLE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				contentText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((infoYear == null) ||
						(infoYear.length() == 0)) {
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
						contentText.setText(infoYear);
						contentText.setVisibility(View.VISIBLE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				contentText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((infoShoutcast == null) ||
						(infoShoutcast.length() == 0)) {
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
						contentText.setText(infoShoutcast);
						contentText.setVisibility(View.VISIBLE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				contentText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((infoDescription == null) ||
						(infoDescription.length() == 0)) {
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
						contentText.setText(infoDescription);
						contentText.setVisibility(View.VISIBLE);

						// The scroll is posted so that it runs after layout has measured the new
						// description; scrolling immediately could be clipped to the old height.
						final ScrollView scrollView =
								(ScrollView)
										trackInfoView.findViewById(R.id.scrollview);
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

				if (playlistItem.type.isLive()) {
					if ( isNewTrackHtml(playlistItem.url) ){
						pendingAudioItem =   playlistItem;
						MetadataTask metadataTask = new MetadataTask(new Audio498769_MetadataLoadCallback(this, playlistItem));
						pendingTask = metadataTask;
						metadataTask.execute(new String[]{playlistItem.url});
						return;
					}
					showTrackInfo(playlistItem, TrackResult.empty());
					return;
				}

				pendingAudioItem = playlistItem;
				if (playlistItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio498769_CoverLoadCallback(this, playlistItem));
					pendingTask = assetInfoTask;

					try {
						String assetPath = playlistItem.url;
						// A non-empty asset folder prefixes the path; for example, folder "music"
						// and url "a.mp3" open "music/a.mp3".
						String assetFolder = (this.playlist != null) ? this.playlist.assetFolder : null;
						if ((assetFolder != null) && (!"".equals(assetFolder)))
							assetPath = assetFolder + "/" + assetPath;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().
								openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();

						stopTrackInfoUpdate();

						if (handler != null)
							handler.post(new Audio498769_AssetErrorCallback(this, playlistItem));
						return;
					}
				}
				CoverArtLoader tagReaderTask = new CoverArtLoader(new Audio498769_CoverLoadCallback(this, playlistItem));
				pendingTask = tagReaderTask;
				tagReaderTask.execute(new String[]{playlistItem.url});
				return;
			}

			pendingTask = null;
			if (handler != null)
				handler.post(new Audio498769_TrackInfoErrorCallback(this));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingPermissionRequest == -1) ||
						(pendingPermissionValue == -1)) {
				} else {
					requestStorageAndSet(pendingPermissionRequest,pendingPermissionValue);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode,  data);
	}

	 private boolean isVoiceCapable() {
		 // A missing telephony service counts as voice capable; only PHONE_TYPE_NONE counts as
		 // not.
		 final TelephonyManager telephony =
				 (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		 return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	 }

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
	 * track is not a live stream and, for the ringtone type, the device is voice capable. Each
	 * failure shows its own toast. On success it hands the item, asset folder and type to
	 * SetRingtoneService.
	 */
	private void setRingtone(int playlistItemIndex, int ringtoneType) {

		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status)) {
			if (this.playlist != null) {
				AudioItem playlistItem = this.playlist.isValidIndex(playlistItemIndex) ?
						playlist.getItem(playlistItemIndex) : null;
				if (playlistItem != null) {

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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * Formats the title, then the artist, album and year that are present in parentheses, then the
	 * url if it is shareable, and wraps everything in the listening_to string. For example, title
	 * "T" with artist "A", album "B" and no year gives "T (A, B)". Without a title it uses the
	 * bare url, and with neither the message gets an empty argument.
	 */
	private String buildShareText(AudioItem item) {
		String textToPost = "";
		if ((item != null) && (item.title != null) &&
				(item.title.length() > 0)) {
			textToPost = item.title;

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

			if (item.hasShareableUrl())
				textToPost +=
						((textToPost.length() > 0) ? " " : "") + item.url;
		}
		else if ((item != null) && (item.url != null) && (item.url.length() > 0))
			textToPost = item.url;

		return getString(
				R.string.listening_to, textToPost);
	}

	@Override
	public void onClick(final View target) {
		if (target != null) {
			int id = target.getId();

			if (id == R.id.play) {
				// Hands the playlist to the service, then plays its current index, or 0 without a
				// playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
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
				 // When the service isn't on this playlist, prev and next move only the local
				 // selection and redraw the list, without starting playback.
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
				// Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each step.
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
	 * Expands the refresh action view now if the menu item exists; otherwise it records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Collapses the refresh view when present and always clears any deferred progress request.
	 */
	void dismissProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Looks the seek bar up again and returns if it is absent. When the service isn't on this
	 * playlist, it shows the idle state: disabled bar, 0:00 times and the no_track title.
	 * Otherwise it sets the bar maximum to the duration and shows the current position, with -1
	 * from the service meaning unknown and shown as 0:00. It starts progressUpdater while playing
	 * and installs a seek listener that seeks only on user drags.
	 */
	private void refreshPlayerState() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		if ((audioService == null) ||
			!isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setTimeCurrent( "0:00" );
			setTimeTotal( "0:00" );

			setTrackTitle(getString(R.string.no_track));
			stopTimeFlash();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}

		seekBar.setEnabled(true);
		if (this.audioService.hasTrack()) {

			seekBar.setMax(audioService.getDuration());

			// Keeps a title set by an error or state broadcast, unless the view was reset or the
			// placeholder is showing.
			if ((trackTitleView == null) || (statusText == null) ||
				(statusText.equals(this.getString(R.string.no_track))))
				setTrackTitle(audioService.getNowPlayingText());

			int curSeconds = this.audioService.getCurrentPosition();
			if (curSeconds != -1) {
				seekBar.setProgress(curSeconds);
				setTimeCurrent( TimeFormatter.format( curSeconds ) );
			}
			else {
				seekBar.setProgress(0);
				setTimeCurrent( "0:00" );
			}

			int duration = this.audioService.getDuration();
			if (duration != -1)
				setTimeTotal( TimeFormatter.format( duration ) );
			else
				setTimeTotal("0:00");

			// Starts the one-second position loop that progressUpdater continues on its own.
			if (this.audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		} else
			seekBar.setProgress(0);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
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

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Starts the manager's LOAD action for Audio498769_playlist.json, passing maxAgeMillisecs as
	 * MAX_AGE_MILLISECS. The reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
	 * the receiver call expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent( "com.velvinix.mp3bad.newmusic.Audio498769.PlaylistManager.action.LOAD", null,
				this, Audio498769_PlaylistManager.class );
		intent.putExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME", "Audio498769_playlist.json" );
		intent.putExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs );

		startService( intent );
	}

	private void savePlaylist() {
		Intent intent = new Intent( "com.velvinix.mp3bad.newmusic.Audio498769.PlaylistManager.action.SAVE", null,
				this, Audio498769_PlaylistManager.class );
		intent.putExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.FILENAME", "Audio498769_playlist.json" );

		// The current list is published before the SAVE intent starts, because the intent carries
		// only the file name.
		Audio498769_PlaylistManager.setCurrentPlaylist(playlist);

		startService( intent );
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause counts as showing only when the service plays this playlist, and exactly one of
		// the two buttons is visible.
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
	 * SHUFFLE tints the indicator active; every other mode restores the shuffle icon with the
	 * inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		final ImageButton indicatorView =
				(ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null)
			switch (playlistMode) {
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
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted active; OFF
	 * and any other mode show the repeat icon tinted inactive.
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
	 * Reuses one Toast, so quick repeated toggles replace its text instead of queueing several
	 * toasts.
	 */
	private void showToast(String msg) {
		if ((msg != null) && (msg.length() > 0)) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setTimeTotal(String timeTotal) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(timeTotal);
	}

	private void setTimeCurrent(String timeCurrent) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(timeCurrent);
	}

	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	/**
	 * Forces the time visible after stopping, because the blink may stop on its hidden phase.
	 */
	private void stopTimeFlash() {
		if ((timeFlasher == null) || (timeCurrentView == null))
			return;
		timeFlasher.stop();
		timeCurrentView.setVisibility(View.VISIBLE);
	}

	private void startTimeFlash() {
		if (timeFlasher != null)
			timeFlasher.start();
	}

	/**
	 * Carries the playing position into newPlaylist before the service adopts it. When the
	 * service's list differs from the old local list but isSamePlaylist as newPlaylist, it takes
	 * the service's current index. If that is -1 or points at a different track, the service's
	 * current item is looked up in newPlaylist by item, then by url, and a valid index becomes
	 * current there. The playback state is copied, then the service takes newPlaylist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.clearCache();
				if (!audioServicePlaylist.matches(this.playlist)) {
					// The service is on a different playlist: it keeps its own list, and nothing
					// is handed over.
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist))
						return;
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
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * On connect it adopts the service and refreshes the controls, and starts the time blink when
	 * paused on this list. If the service already holds a non-empty copy of this playlist, the
	 * activity switches to that object so both share one state. If the service's list is empty or
	 * missing, it is given this list. Pending auto-play then runs, and the indicators and the
	 * cache sync follow.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder service) {

			LocalBinder localBinder = (LocalBinder) service;
			audioService = (AudioService) localBinder.serviceRef.get();
			serviceBound = true;
			refreshPlayerState();

			if ((audioService != null) && isPlayingThisPlaylist() &&
				(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
				startTimeFlash();
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist shadowList = audioService.getPlaylist();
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

				if(Audio498769.this.autoPlayTrack>=0) {
					Audio498769.this.playTrack(
							Audio498769.this.autoPlayTrack);
					Audio498769.this.autoPlayTrack = -1;
					Audio498769.this.autoStartPending = false;
				}
				else if (Audio498769.this.autoStartPending) {
					Audio498769.this.playTrack(0);
					autoStartPending = false;
				}

			}

			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Needs both services connected, so whichever connection arrives second starts the sync.
	 */
	private void syncCache() {
		if (serviceBound && cacheServiceBound) {
			dataLoadTask = new PlaylistCacheSyncTask();
			dataLoadTask.activity = this;
			dataLoadTask.execute();
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// The shared audio_cache.dat is selected before this screen's own cache file is merged
		// into it and deleted. syncCache then reconciles the list with the merged data.
		@Override
		public final void onServiceConnected(ComponentName className,
			IBinder service) {

			LocalBinder localBinder = (LocalBinder) service;
			audioCacheService = (AudioCacheService) localBinder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio498769_cache.dat");
			syncCache();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Also drops pendingInfoLoader together with the cache flag.
			cacheServiceBound = false;
			pendingInfoLoader = null;
		}
	};

    /**
     * Each tick flips the current-time text between visible and invisible; BlinkHandler's start
     * and stop drive the ticks.
     */
    private BlinkHandler timeFlasher = new BlinkHandler(new Runnable() {

        @Override
        public final void run() {
            if (timeCurrentView == null)
                return;
            if (timeFlashOn)
                timeCurrentView.setVisibility(View.VISIBLE);
            else
                timeCurrentView.setVisibility(View.INVISIBLE);
            timeFlashOn = !timeFlashOn;
        }
    });

    /**
     * Re-posts itself every 1000 ms while the service is playing. It stops once playback stops or
     * pauses, or when the service or seek bar is gone, which onStop brings about by nulling
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if ((audioService == null) || (seekBar == null))
                return;

            int curSeconds = audioService.getCurrentPosition();
            if (curSeconds != -1) {
                seekBar.setProgress(curSeconds);
                setTimeCurrent(TimeFormatter.format(curSeconds));
            } else {
                seekBar.setProgress(curSeconds);
                setTimeCurrent("0:00");
            }

            if (audioService.isPlaying())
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is on this playlist. POSITION_CHANGED moves the
     * seek bar and time, and ERROR shows the message as the title. NOW_PLAYING_TEXT_CHANGED shows
     * no_track for empty text and a blank title while stopped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (isPlayingThisPlaylist() == false)
                return;

            if ("com.velvinix.mp3bad.newmusic.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra( "com.velvinix.mp3bad.newmusic.extra.STATE" );
                intent.getIntExtra( "com.velvinix.mp3bad.newmusic.extra.PLAYER_TYPE", 0 );

                // Maps the service state to the buttons, title, blink and seek bar, then redraws
                // the list so row highlights follow the state.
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
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeFlash();
                        // Blanks the title on stop unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null) &&
                                (!statusText.equals(getString( R.string.no_track))))
                            setTrackTitle("");
                        break;

                    case Playing:
						// Playing needs a full refresh, because the duration and position loop
						// start only once a track is playing.
						refreshPlayerState();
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

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.velvinix.mp3bad.newmusic.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int curSeconds = intent.getIntExtra(
                            "com.velvinix.mp3bad.newmusic.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(curSeconds);
                    setTimeCurrent(TimeFormatter.format(curSeconds));
                }
            }

            else if ("com.velvinix.mp3bad.newmusic.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra( "com.velvinix.mp3bad.newmusic.extra.NOW_PLAYING_TEXT");
                if ((trackTitle == null) || (trackTitle.length() == 0))
                    trackTitle = Audio498769.this.getString(R.string.no_track);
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
     * Reacts to the playlist manager. LOADED and EXPANDED adopt its current playlist with the
     * stored modes, sync the service, and refresh the list and indicators. LOADED also saves and
     * refreshes the controls, while EXPANDED hides the progress indicator. NOT_LOADED falls back
     * to expansion, and an ERROR status of ERROR_EXPANDING hides the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.velvinix.mp3bad.newmusic.Audio498769.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// swap is decided before this.playlist is replaced: it is true when the service
				// has no list or holds the old one, so the service follows the new object.
				boolean swap = false;
				if (audioService != null)
					if ((audioService.getPlaylist() == null) ||
						audioService.getPlaylist().isSamePlaylist( Audio498769.this.playlist ))
						swap = true;

            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            	Playlist globalList =
                    Audio498769_PlaylistManager.getCurrentPlaylist();

            	if (globalList != null) {
            		Audio498769.this.playlist = globalList;
            		Audio498769.this.playlist.repeatMode = repeatMode;
            		Audio498769.this.playlist.shuffleMode = shuffleMode;

            		syncServicePlaylist(Audio498769.this.playlist);

					refreshAdapter();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					// Re-saves the freshly loaded list, with the modes just applied, through the
					// manager.
					savePlaylist();

					if (swap) {
						audioService.setPlaylist(Audio498769.this.playlist);
						audioService.retryCount = 0;
					}

					refreshPlayerState();

					if ((audioService != null) && isPlayingThisPlaylist() &&
							(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						startTimeFlash();
					}
            	}

            }

            else if("com.velvinix.mp3bad.newmusic.Audio498769.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
            	expandPlaylist();
            }
            else if("com.velvinix.mp3bad.newmusic.Audio498769.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
				boolean swap = false;
				if (audioService != null)
					if ((audioService.getPlaylist() == null) ||
						(audioService.getPlaylist().isSamePlaylist( Audio498769.this.playlist )))
						swap = true;

            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            	Playlist globalList =
            			Audio498769_PlaylistManager.getCurrentPlaylist();

            	if (globalList != null) {
            		Audio498769.this.playlist = globalList;
            		Audio498769.this.playlist.repeatMode = repeatMode;
            		Audio498769.this.playlist.shuffleMode = shuffleMode;

            		syncServicePlaylist(Audio498769.this.playlist);

					refreshAdapter();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());

					if (swap) {
						audioService.setPlaylist(Audio498769.this.playlist);
						audioService.retryCount = 0;
					}

            	}
            	// Progress is dismissed even when the manager had no playlist to hand over.
            	dismissProgress();
            }
            else if ("com.velvinix.mp3bad.newmusic.Audio498769.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
           	}
            else if ("com.velvinix.mp3bad.newmusic.Audio498769.PlaylistManager.broadcast.ERROR".equals(action)) {
            	String statusString = intent.getStringExtra( "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.STATUS");
            	if (statusString != null) {
	            	PlaylistStatus status = PlaylistStatus.valueOf( statusString );
	            	switch (status) {
	            		case ERROR_SAVING:
	            			break;
	            		case ERROR_LOADING:
	            			break;
	            		case ERROR_EXPANDING:
	            			dismissProgress();
	            			break;
	            		default:
	            			break;
	            	}
            	}
            }
        }
    }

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
	 * Background reconciliation of cache entries with files on disk and with the player, for every
	 * item of the activity's playlist. It reads the activity's fields from the worker thread and
	 * returns whether any entry changed.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		Audio498769 activity;

		@Override
		protected final void onPostExecute(Object resultObject) {
			Boolean updatedValue = (Boolean) resultObject;

			if (!this.isCancelled() && updatedValue && (this.activity.recyclerView != null)) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Flagged entries lose the flag when caching is off or the file is missing. DOWNLOADED
		 * entries become flagged when the file exists and caching is on, and are otherwise reset
		 * to NONE. With the player bound, QUEUED entries are queued again under auto-download, and
		 * PLAYING or STREAMING entries that aren't the current item become STOPPED. The current
		 * item gets STREAMING, PLAYING or PAUSED. The loop checks isCancelled before every item.
		 */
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
					boolean playingThisPlaylist =
							this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());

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
								if (cacheItem.flagged) {
									if (!(storageAllowed && Audio498769.isCachedFile(
											this.activity, cacheItem.filePath))) {
										this.activity.audioCacheService.setFlagged(url, false);
										downloadStatusUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAllowed && Audio498769.isCachedFile(this.activity, cacheItem.filePath))
										this.activity.audioCacheService.setFlagged(url, true);
									else
										this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									downloadStatusUpdated = true;
								}

								CacheItem.CacheState cacheItemState = cacheItem.state;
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

							if (playingThisPlaylist && matchesPlayingItem) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming())
										this.activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.STREAMING);
									else
										this.activity.audioCacheService.setStatus(url,
												CacheItem.CacheState.PLAYING);
								} else {
									// A current item that is neither playing nor paused keeps its
									// state, and nothing is counted as a change.
									if (!this.activity.audioService.isPaused())
										continue;
									this.activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
								}
								downloadStatusUpdated = true;
							}

						}
					}
				} else {
					// Without the player, only the flag and DOWNLOADED checks run; playing states
					// are left untouched.
					int itemCount = this.activity.playlist.size();
					for (int playlistIndex = 0; (playlistIndex < itemCount) && (this.isCancelled() == false); ++playlistIndex) {
						AudioItem playlistItem = this.activity.playlist.getItem(playlistIndex);
						if (playlistItem != null) {
							String url = playlistItem.url;

							if (this.activity.audioCacheService.isStored(url)) {
								CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
								if (cacheItem.flagged) {
									if (storageAllowed && Audio498769.isCachedFile(
											this.activity, cacheItem.filePath))
										continue;
									this.activity.audioCacheService.setFlagged(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageAllowed && Audio498769.isCachedFile(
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

			return new Boolean(downloadStatusUpdated);
		}
	}

	/**
	 * True only when the cache service is bound and filePath names an existing file; null or empty
	 * paths give false.
	 */
	static boolean isCachedFile(Audio498769 activity, String filePath) {
		return (activity.audioCacheService != null) &&
				(filePath != null) && (filePath.length() > 0) &&
				new File(filePath).exists();
	}

}
