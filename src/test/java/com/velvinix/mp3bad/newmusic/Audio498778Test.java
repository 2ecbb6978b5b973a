/*
 * Drives the Audio498778 screen, titled "Top Tracks", through ScreenTestSupport under Robolectric
 * with native graphics. It checks the list contents, control-bar playback, shuffle and repeat,
 * sharing, ringtone requests, track info and download entries. Two tests save a list with a stream
 * and a song on a loopback server. The server's 7.html page supplies the stream figures shown in
 * track info, and a ShadowMediaMetadataRetriever entry supplies the song's artist. The infoFields
 * helper turns the info dialog into a four-item list, so one assertion covers both shown and
 * hidden fields.
 */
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
import java.io.File;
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
public class Audio498778Test {
    private final ScreenTestSupport support = new ScreenTestSupport();
    private Audio498778 screen;
    /**
     * Holds the server's base url while the list is saved, then the song's full url, which the
     * tests look up in the cache and the player.
     */
    private String url;

    @After
    public void stopServer() {
        // Runs after every test, so a server started by savedListWithServedTracks never outlives
        // its test.
        support.stopServer();
    }

    private void open() {
        screen = support.open(Audio498778.class, "Top Tracks");
    }

    private void click(int id) {
        // Each click is followed by 1000 ms of play, so the asserts read the updated screen.
        screen.findViewById(id).performClick();
        support.play(1000);
    }

    /** Saves, as its manager does, a list of a stream and a song served on 127.0.0.1 (its 7.html and song.mp3). */
    private void savedListWithServedTracks() throws Exception {
        // serve takes several path and body pairs and returns the base url of the one server that
        // answers them all.
        url = support.serve(new String[] {"/7.html", "<body>12,1,30,100,25,128,Night Song</body>"}, new String[] {"/song.mp3", "ID3 song!"});
        // The stream is saved as base plus "/live" and the song as base plus "/song.mp3", with
        // kinds "stream" and "remote" in the same order.
        support.saveList(Audio498778.class, new String[] {url + "/live", url + "/song.mp3"},
                new String[] {"Served Stream", "Served Song"}, new String[] {"A stream", "A remote track"}, new String[] {"stream", "remote"});
        // The full song url is needed only after saving, so url is narrowed here.
        url += "/song.mp3";
    }

    private List<String> infoFields() {
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        List<String> fields = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text})
            fields.add(info.findViewById(id).getVisibility() == View.VISIBLE ? text(info, id) : "-");
        return fields;
    }

    @Test
    public void opensFromHomeWithItsTitleAndTracks() {
        open();
        assertEquals("Top Tracks", screen.getSupportActionBar().getTitle().toString());
        // The adapter holds four items; the first is a bundled track and the fourth is titled
        // "Fresh Picks 1".
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(asList("Morning Drive", "A placeholder track"), asList(text(row(screen, 0), R.id.title), text(row(screen, 0), R.id.description)));
        assertEquals("Fresh Picks 1", text(row(screen, 3), R.id.title));
    }

    @Test
    public void tappedTrackPlaysWithTheControlBarShowingIt() throws Exception {
        open();
        row(screen, 1).performClick();
        // 3000 ms of play shows as "0:03" in the list below; row 1 is "Night Shift".
        support.play(3000);
        assertTrue(support.player.isPlaying());
        assertEquals(asList("Night Shift", "1:05", "0:03"),
                asList(text(screen, R.id.track_title), text(screen, R.id.time_total), text(screen, R.id.time_current)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        shot(screen, "Audio498778");
    }

    @Test
    public void nextPreviousPauseStopShuffleAndRepeatAct() {
        open();
        // Row 0 is "Morning Drive", so next moves to "Night Shift" and previous comes back.
        row(screen, 0).performClick();
        click(R.id.next);
        assertEquals("Night Shift", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Drive", text(screen, R.id.track_title));
        click(R.id.pause);
        assertTrue(support.player.isPaused());
        support.menu(R.id.stop);
        assertTrue(support.player.isStopped());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.player.getRepeatMode());
        // Shuffle is read from the player's playlist field rather than from the player itself.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.player.getPlaylist().shuffleMode);
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        open();
        // Row 2 is "Long Road", the name the shared text carries.
        row(screen, 2).performClick();
        support.play(1000);
        support.menu(R.id.share);
        assertEquals("Listening to Long Road", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStreamFiguresAndTheSongTags() throws Exception {
        savedListWithServedTracks();
        // The artist is registered for the song url before the screen opens, so its info dialog
        // shows "The Players".
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Players");
        open();
        support.choose(0, "Track info");
        // The page body "12,1,30,100,25,128,Night Song" gives the stream's title line "Night Song"
        // after a blank line. It also gives listeners 12 with 25 unique, peak 30, max 100 and
        // bitrate 128 kbps. The stream has no artist, so that field is "-".
        assertEquals(asList("Served Stream\n\nNight Song", "-", "Stream is online\nListeners: 12 (25 unique)\nPeak listeners: 30\n"
                + "Max listeners: 100\nBitrate: 128 kbps", "A stream"), infoFields());
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);   // Robolectric prepares a managed dialog only when it creates it, Android on each show
        support.choose(1, "Track info");
        // The song shows its artist and description, and its stream field is hidden.
        assertEquals(asList("Served Song", "The Players", "-", "A remote track"), infoFields());
    }

    @Test
    public void turningTheScreenWhileABundledTracksInfoLoadsStillShowsIt() {
        open();
        assertEquals("Morning Drive", text(support.turnWhileInfoLoads(0), R.id.title_text));
    }

    @Test
    public void ringtoneEntriesStartSetRingtoneService() {
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        support.choose(2, "Set as ringtone");
        // Both entries on row 2 each add a request, so there are two and the second is the alarm.
        support.choose(2, "Set as alarm sound");
        assertEquals(2, support.ringtoneRequests.size());
        Intent alarm = support.ringtoneRequests.get(1);
        assertEquals("Long Road", ((AudioItem) alarm.getParcelableExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.AUDIO_ITEM")).title);
        // 4 is RingtoneManager.TYPE_ALARM.
        assertEquals(4, alarm.getIntExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void downloadEntriesDownloadPlayAndDeleteTheServedSong() throws Exception {
        savedListWithServedTracks();
        open();
        // Row 0 is the stream, and its context menu never offers "Download".
        assertFalse(contextMenu(screen, 0).contains("Download"));
        ShadowDialog.getLatestDialog().dismiss();
        support.choose(1, "Download and play");
        // The cache's path for the song exists on disk once "Download and play" is done, and the
        // player's current item is the song.
        assertTrue(new File(support.cache.getPath(url)).exists());
        assertEquals(url, support.player.getCurrentItem().url);
        assertTrue(contextMenu(screen, 1).containsAll(asList("Pause", "Stop", "Reset", "Delete download")));
        ShadowDialog.getLatestDialog().dismiss();
        support.choose(1, "Delete download");
        assertFalse(support.cache.hasCached(url));
        // After deletion the plain "Download" entry returns for the song.
        assertTrue(contextMenu(screen, 1).contains("Download"));
    }
}
