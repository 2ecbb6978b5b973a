/*
 * A started and bound service that owns one MediaPlayer at a time and the playlist it plays from.
 * Intents in onStartCommand and the MediaPlayer listeners drive play, startTrack, pause, stop and
 * fail. Every state change goes through setState, which mirrors the state into the playlist,
 * broadcasts it, runs the position ticker while playing and moves the service in and out of the
 * foreground. Playlist managers reach the running instance through static hooks, which post the
 * playlist swap to the main thread.
 */
package com.velvinix.mp3bad.newmusic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current track of its playlist with a MediaPlayer, driven by the actions below, and
 * tells the screens what it does through local broadcasts. Screens bind to it for direct calls.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; only Playing and Paused have a prepared
     * player.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.velvinix.mp3bad.newmusic.audio.action.";
    public static final String ACTION_START = ACTION_PREFIX + "START";
    public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    public static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String BROADCAST_PREFIX = "com.velvinix.mp3bad.newmusic.broadcast.";
    public static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.velvinix.mp3bad.newmusic.extra.";
    public static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    public static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    public static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    public static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";

    /** The only player type: android.media.MediaPlayer. */
    private static final int PLAYER_TYPE_MEDIA_PLAYER = 0;
    /** A failed track is tried this many times again before the error is shown. */
    private static final int MAX_RETRIES = 2;
    private static final int POSITION_INTERVAL_MS = 1000;
    /**
     * Channel created in onCreate on Android 8.0 and later; buildNotification posts to it.
     */
    private static final String CHANNEL_ID = "audio_player";

    /** The running service, for the playlist managers' hooks. */
    private static AudioService running;

    /** Tries made again on the current track after an error; screens reset it before they ask to play. */
    public int retryCount;

    private boolean autoPlay;
    private Playlist playlist;
    /** A PLAY for another playlist waits for its manager to load it: that playlist's id and the track to play. */
    private String pendingPlaylistId;
    private int pendingIndex;
    /**
     * Set by startTrack and not cleared by stop, so fail and replacePlaylist can still read it.
     */
    private AudioItem currentItem;
    /**
     * True when the data source is the url rather than a cached file or asset; releasePlayer
     * clears it.
     */
    private boolean streaming;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every POSITION_INTERVAL_MS while the state is Playing. setState removes it
     * before reposting, and both run on the main thread, so at most one chain runs.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for the static playlist hooks; onDestroy clears it only if it still points to this
        // instance.
        running = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player and, if playback was on, broadcasts Stopped and an empty now-playing
        // text.
        stop();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as no action.
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_START.equals(action)) {
            // START begins playback only if autoPlay is on, a playlist is set and nothing is
            // preparing, playing or paused.
            if (autoPlay && playlist != null && state == PlaybackState.Stopped) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra, the playlist's current index is used, or 0 when there
            // is no playlist, which play then rejects.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A PLAY for a playlist the service doesn't hold is parked: the id and index wait
            // while the load PendingIntent runs, and replacePlaylist plays the track once that
            // playlist arrives. A cancelled PendingIntent drops the request.
            if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
                pendingPlaylistId = id;
                pendingIndex = index;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT starts a track only when advance reports that it moved.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            // previous() returns no result, so whatever item is current after it gets started.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack(playlist.getCurrentItem());
            }
        }
        // The system does not restart the service after killing it; a new intent is needed.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * A playlist manager loaded the playlist: the service takes it if it holds the same playlist, or plays the
     * waiting PLAY's track of it when it is the playlist that PLAY asked for.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    /** A playlist manager expanded the playlist: the service takes it if it holds the same playlist. */
    public static void onPlaylistExpanded(Playlist playlist) {
        replacePlaylist(playlist);
    }

    /** Managers call from their worker thread; the swap is made on the main thread. */
    private static void replacePlaylist(final Playlist newPlaylist) {
        // The service is looked up only when the post runs, so a service destroyed in between is
        // skipped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service == null || newPlaylist == null) {
                    return;
                }
                // A parked PLAY wins: the loaded playlist replaces whatever was held, and its
                // waiting track plays.
                if (newPlaylist.id != null && newPlaylist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = newPlaylist;
                    service.play(service.pendingIndex);
                } else if (newPlaylist.isSamePlaylist(service.playlist) && !newPlaylist.matches(service.playlist)) {
                    int index = (service.currentItem != null ? newPlaylist.indexOf(service.currentItem.url) : -1);
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                    // The copy takes the live state, so it reads correctly before the next
                    // setState.
                    newPlaylist.playbackState = service.state;
                    service.playlist = newPlaylist;
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Swaps the playlist without touching the player; the track that is playing keeps going.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether START plays the playlist's current track when nothing plays. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * With no playlist the mode is dropped, and getRepeatMode reports OFF.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A prepared track is in the player: playing or paused. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** The player reads the current track from the network rather than from a local file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The track the player is on; it may differ from the playlist's current index after a swap. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title (its url when it has none), or "" when stopped. */
    public String getNowPlayingText() {
        if (state == PlaybackState.Stopped || currentItem == null) {
            return "";
        }
        // Example: an empty title gives the url instead.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    public int getCurrentPosition() {
        // The player is asked only while playing or paused; otherwise, including while preparing,
        // the answer is 0.
        return hasTrack() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : 0;
    }

    public void seekTo(int msec) {
        // Seeks while preparing or stopped are ignored, not queued.
        if (hasTrack()) {
            player.seekTo(msec);
        }
    }

    /** PLAY: resumes the paused track at index, leaves it playing, or starts it. */
    private void play(int index) {
        // An invalid index or a missing playlist is ignored, and the current index stays as it
        // was.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Example: PLAY for the paused current track resumes it where it was, and PLAY for the
        // playing or preparing one does nothing. Any other track, or any track while stopped,
        // starts from the beginning.
        if (state != PlaybackState.Stopped && AudioItem.sameTrack(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(item);
    }

    private void startTrack(AudioItem item) {
        // The old player is released before a new one is built, so only one MediaPlayer exists at
        // a time.
        releasePlayer();
        // Compares by reference: restarting the same item object, as fail does, sends no
        // TRACK_CHANGED.
        boolean changed = (item != currentItem);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset paths resolve against the playlist's assetFolder; the descriptor is closed
                // once setDataSource returns, which the MediaPlayer API allows.
                AssetFileDescriptor fd = getAssets().openFd(playlist.assetFolder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
                streaming = false;
            } else {
                // A downloaded copy in the screens' shared cache plays instead of the url.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                // Example: a non-empty cached path whose file still exists plays locally with
                // streaming false; an empty path or a deleted file falls back to the url with
                // streaming true.
                String cached = (cache != null && cache.isDownloaded(item.url)) ? cache.getPath(item.url) : "";
                streaming = !(cached.length() > 0 && new File(cached).exists());
                player.setDataSource(streaming ? item.url : cached);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // onPrepared arrives through the looper after this method returns, so Preparing is set
        // before Playing.
        setState(PlaybackState.Preparing);
        if (changed) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        }
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
    }

    private void pause() {
        // Only a playing track pauses; a pause while preparing is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        // Stopping an already stopped service broadcasts nothing.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset here, so every path that drops the player also drops the streaming flag.
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A successful prepare resets the retry count.
        retryCount = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** At the end of a track the playlist moves on as its modes say; with nothing left, playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // END_OF_TRACK lets the playlist's modes pick the next track; false ends playback.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer doesn't also call onCompletion.
        return true;
    }

    /** A track that fails is tried again up to MAX_RETRIES times, then playback stops with an ERROR broadcast. */
    private void fail() {
        AudioItem item = currentItem;
        // Example: with MAX_RETRIES 2, a track is set up three times in all; the third failure
        // stops playback and sends the error.
        if (retryCount < MAX_RETRIES) {
            retryCount++;
            startTrack(item);
            return;
        }
        stop();
        // item was captured before stop, so the error names the track that failed.
        String name = (item.title != null && item.title.length() > 0 ? item.title : item.url);
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play_track, name)));
    }

    /**
     * The one place state changes. The playlist mirror, the STATE_CHANGED broadcast, the ticker
     * and the foreground status all follow from here.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_MEDIA_PLAYER));
        handler.removeCallbacks(positionTicker);
        if (newState == PlaybackState.Playing) {
            handler.post(positionTicker);
        }
        // Stopped removes the notification. Paused keeps it but takes the service out of the
        // foreground. Preparing and Playing keep the service in the foreground with a fresh
        // notification.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else {
            startForeground(R.id.audio_player_notification, buildNotification());
        }
    }

    /** Shows the track playing; a tap reopens the playlist's screen. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true);
        // Without ownerClassName the notification has no tap action.
        if (playlist != null && playlist.ownerClassName != null) {
            // SINGLE_TOP reuses the screen when it is already on top instead of stacking a new
            // one.
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
