package com.velvinix.mp3bad.newmusic;

import static com.velvinix.mp3bad.newmusic.ScreenTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio498774Test {
    private final ScreenTestSupport support = new ScreenTestSupport();
    private HttpServer server;
    private Audio498774 screen;

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private Audio498774 open() {
        return screen = support.open(Audio498774.class, "Music");
    }

    /** A saved list of a bundled and a served track, as the screen's manager saves it; returns the served url. */
    private String savedListWithServedTrack() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, 9);
            x.getResponseBody().write("ID3 song!".getBytes());
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(support.app).addTracks(new String[] {"track1.wav", url},
                new String[] {"First Light", "Served Song"}, new String[] {"A placeholder track", "A remote track"}, new String[] {"asset", "remote"});
        list.path = "Audio498774/playlist_869205_647135_498774";
        new Playlist.PlaylistLoader(list.build()).save(support.app, "Audio498774_playlist.json");
        return url;
    }

    private String sent() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensFromHomeWithItsTitleAndTracksAndTheBundledFeedExpanded() {
        open();
        assertEquals("Music", screen.getSupportActionBar().getTitle().toString());
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("First Light", text(row(screen, 0), R.id.title));
        assertEquals("A placeholder track", text(row(screen, 0), R.id.description));
        assertEquals("Episode 2", text(row(screen, 4), R.id.title));
    }

    @Test
    public void tappedTrackPlaysWithTitleTimesAndPause() throws Exception {
        open();
        row(screen, 1).performClick();
        support.play(screen, 2000);
        assertTrue(support.player.isPlaying());
        assertEquals("Second Wind", text(screen, R.id.track_title));
        assertEquals("1:05", text(screen, R.id.time_total));
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        shot(screen, "Audio498774");
    }

    @Test
    public void nextPreviousPausePlayAndStopAct() {
        open();
        row(screen, 0).performClick();
        support.play(screen, 1000);
        screen.findViewById(R.id.next).performClick();
        support.play(screen, 1000);
        assertEquals("Second Wind", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        support.play(screen, 1000);
        assertEquals("First Light", text(screen, R.id.track_title));
        screen.findViewById(R.id.pause).performClick();
        support.settle(screen);
        assertTrue(support.player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        support.settle(screen);
        assertTrue(support.player.isPlaying());
        support.menu(screen, R.id.stop);
        assertTrue(support.player.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeByButtonAndMenuAndStaySetOnReopening() {
        open();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        support.menu(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.player.getRepeatMode());
        screen.finish();
        open();
        screen.invalidateOptionsMenu();
        support.settle(screen);
        assertTrue(options(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options(screen).findItem(R.id.repeat_mode_all).isChecked());
        support.menu(screen, R.id.shuffle_mode_off);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        open();
        row(screen, 2).performClick();
        support.play(screen, 1000);
        support.menu(screen, R.id.share);
        assertEquals("Listening to Third Time", sent());
    }

    @Test
    public void trackInfoShowsTheTracksFields() throws Exception {
        String url = savedListWithServedTrack();
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Players");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live Tapes");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        support.choose(screen, 1, "Track info");
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        List<String> fields = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text})
            fields.add(text(info, id));
        assertEquals(asList("Served Song", "The Players", "Live Tapes", "2019", "A remote track"), fields);
    }

    @Test
    public void ringtoneNotificationAndAlarmEntriesStartSetRingtoneService() {
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        for (String entry : new String[] {"Set as ringtone", "Set as notification sound", "Set as alarm sound"})
            support.choose(screen, 0, entry);
        List<Integer> types = new ArrayList<>();
        for (Intent intent : support.keptIntents) {
            assertEquals("First Light", ((AudioItem) intent.getParcelableExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.AUDIO_ITEM")).title);
            types.add(intent.getIntExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.RINGTONE_TYPE", 0));
        }
        assertEquals(asList(1, 2, 4), types);
    }

    @Test
    public void shareEntrySendsTheTrack() {
        open();
        support.choose(screen, 3, "Share");
        assertEquals("Listening to Episode 1", sent());
    }

    @Test
    public void downloadEntriesDownloadTheServedTrackAndTheListShowsIt() throws Exception {
        String url = savedListWithServedTrack();
        open();
        assertEquals("Served Song", text(row(screen, 1), R.id.title));
        assertEquals(asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share",
                "Download and play", "Download", "Play"), contextMenu(screen, 1));
        ShadowDialog.getLatestDialog().dismiss();
        support.choose(screen, 1, "Download and play");
        assertEquals("A remote track · Downloaded", text(row(screen, 1), R.id.description));
        assertTrue(new File(support.cache.getPath(url)).exists());
        assertEquals(url, support.player.getCurrentItem().url);
        assertFalse(support.player.isStreaming());
        assertTrue(contextMenu(screen, 1).containsAll(asList("Pause", "Stop", "Reset", "Delete download")));
        assertFalse(contextMenu(screen, 1).contains("Download"));
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsOfferedAgainWhenTheServicesConnect() throws Exception {
        String url = savedListWithServedTrack() + "?gone";
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setDownloaded(url, true);
        shared.setPath(url, new File(support.app.getFilesDir(), "gone.mp3").getPath());
        AudioCacheService.putCache("audio_cache.dat", shared);
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(support.app).addTracks(new String[] {url},
                new String[] {"Gone"}, new String[] {""}, new String[] {"remote"}).build()).save(support.app, "Audio498774_playlist.json");
        open();
        assertEquals("Downloaded", text(row(screen, 0), R.id.description));
        support.leaveAndReturn();
        assertEquals("", text(row(screen, 0), R.id.description));
        assertTrue(contextMenu(screen, 0).contains("Download"));
    }

    @Test
    public void refreshExpandsTheSavedListAgain() throws Exception {
        savedListWithServedTrack();
        open();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        support.menu(screen, R.id.refresh);
        assertEquals(5, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Episode 1", text(row(screen, 3), R.id.title));
    }
}
