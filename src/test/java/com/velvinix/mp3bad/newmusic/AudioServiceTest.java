/*
 * Drives AudioService through its start intents and the playlist callbacks, under Robolectric's
 * media player shadow. Before each test, every url is given a 5000 ms duration. The service is
 * then created with a START intent and handed PlaylistTest's three-track sequential list. A local
 * receiver keeps every broadcast and, on each track change, the service's current item. The send
 * helper delivers one action with an optional track index and advances the looper 200 ms. The
 * states helper pulls the playback states out of the recorded broadcasts in order, so tests can
 * assert on the whole sequence.
 */
package com.velvinix.mp3bad.newmusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String[] URLS = {"http://127.0.0.1/one.mp3", "http://127.0.0.1/two.mp3", "http://127.0.0.1/three.mp3"};
    private AudioService service;
    private Playlist playlist;
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<AudioItem> changedTo = new ArrayList<>();

    @Before
    public void startService() {
        for (String url : URLS) {
            // 5000 is each track's duration, which getDuration reports once playback starts.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
        service = Robolectric.buildService(AudioService.class,
                new Intent("com.velvinix.mp3bad.newmusic.audio.action.START")).create().startCommand(0, 1).get();
        playlist = PlaylistTest.threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // The owner class is the activity the notification reopens, as the first test checks.
        playlist.ownerClassName = "com.velvinix.mp3bad.newmusic.Audio498774";
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction("com.velvinix.mp3bad.newmusic.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.getAction().endsWith("TRACK_CHANGED")) {
                    changedTo.add(service.getCurrentItem());
                }
            }
        }, filter);
    }

    private void send(String action, int index) {
        Intent intent = new Intent("com.velvinix.mp3bad.newmusic.audio.action." + action);
        // A negative index leaves TRACK_INDEX out, which is how NEXT, PREVIOUS, PAUSE and STOP are
        // sent.
        if (index >= 0) {
            intent.putExtra("com.velvinix.mp3bad.newmusic.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 2);
        // Advancing the clock 200 ms lets a PLAY move from Preparing to Playing before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra("com.velvinix.mp3bad.newmusic.extra.STATE"));
            }
        }
        return states;
    }

    @Test
    public void playsTrackAndMovesNextAndPrevious() {
        send("PLAY", 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals("One", service.getNowPlayingText());
        assertEquals(5000, service.getDuration());
        // The first play always passes through Preparing before Playing.
        assertEquals("[Preparing, Playing]", states().toString());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's content intent must reopen the owner class and carry fromNotification
        // set to true.
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(playlist.ownerClassName, reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        // After a further 1000 ms the last broadcast is a position update at 1000 ms or more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent position = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.velvinix.mp3bad.newmusic.broadcast.POSITION_CHANGED", position.getAction());
        assertTrue(position.getIntExtra("com.velvinix.mp3bad.newmusic.extra.SEEK_POSITION", 0) >= 1000);

        send("NEXT", -1);
        assertEquals("Two", service.getNowPlayingText());
        // The current item is the playlist's own object for index 1, not a copy.
        assertSame(playlist.getItem(1), service.getCurrentItem());
        send("PREVIOUS", -1);
        assertEquals("One", service.getNowPlayingText());
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseResumeAndStop() {
        send("PLAY", 0);
        send("PAUSE", -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
        // The position is taken while paused so resuming can be checked: it continues from there
        // rather than restarting at zero.
        int at = service.getCurrentPosition();
        send("PLAY", 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertTrue(service.getCurrentPosition() >= at);
        send("STOP", -1);
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
        // After STOP the service holds no track.
        assertFalse(service.hasTrack());
    }

    @Test
    public void failingTrackIsRetriedThenReported() {
        String bad = "http://127.0.0.1/bad.mp3";
        // Every prepare of this url throws an IOException. The service retries, ends with
        // retryCount 2, stops, and broadcasts "Unable to play" followed by the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(bad), new IOException("no such file"));
        Playlist list = new Playlist.PlaylistExpander("bad", null).addTracks(new String[] {bad},
                new String[] {"Bad"}, new String[] {""}, new String[] {"remote"}).build();
        service.setPlaylist(list);
        send("PLAY", 0);
        assertEquals(2, service.retryCount);
        assertTrue(service.isStopped());
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals("Unable to play Bad", error.getStringExtra("com.velvinix.mp3bad.newmusic.extra.ERROR_MESSAGE"));
    }

    @Test
    public void reloadedPlaylistReplacesTheSameOneKeepingTheTrack() {
        send("PLAY", 2);
        // The reloaded list puts the playing url, URLS[2], first, so the current index moves from
        // 2 to 0 and playback stays Playing.
        Playlist reloaded = new Playlist.PlaylistExpander("list", "List").addTracks(
                new String[] {URLS[2], URLS[0]}, new String[] {"Three", "One"}, new String[] {"", ""},
                new String[] {"remote", "remote"}).build();
        AudioService.onPlaylistLoaded(reloaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(0, reloaded.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, reloaded.playbackState);

        // An expanded three-track list replaces the reloaded two-track one. The differently named
        // empty "other" list does not replace it, so the size stays 3.
        AudioService.onPlaylistExpanded(PlaylistTest.threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF));
        Playlist other = new Playlist.PlaylistExpander("other", null).build();
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, service.getPlaylist().size());
    }

    @Test
    public void downloadedCopyPlaysInsteadOfTheUrl() throws IOException {
        java.io.File copy = java.io.File.createTempFile("two", ".mp3");
        // The temp file gets the same 5000 ms media info, so the player can prepare it in place of
        // the url.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(5000, 100));
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(URLS[1], copy.getAbsolutePath());
        cache.setDownloaded(URLS[1], true);
        // The map marks URLS[1] as downloaded at the temp file's path and is stored under
        // audio_cache.dat for the service to find.
        AudioCacheService.putCache("audio_cache.dat", cache);
        try {
            send("PLAY", 1);
            assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
            // Not streaming shows the service played the local copy rather than the url.
            assertFalse(service.isStreaming());
        } finally {
            // The stored map is static and outlives the test, so it is cleared even when an
            // assertion fails.
            AudioCacheService.putCache("audio_cache.dat", null);
        }
    }
}
