/*
 * Covers the Audio498770 playlist screen through ScreenTestSupport. Each test opens it under its
 * title, acts on rows, control-bar buttons and menus, advances playback, then checks views, player
 * state and started intents. Two tests first replace the saved list with tracks from a local HTTP
 * server: a stream, whose status page is 7.html, and a song file. The @After method stops that
 * server after every test. The url field carries the song's address from the setup helper into the
 * download test.
 */
package com.velvinix.mp3bad.newmusic;

import static com.velvinix.mp3bad.newmusic.ScreenTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio498770Test {
    private final ScreenTestSupport support = new ScreenTestSupport();
    private Audio498770 screen;
    /**
     * Set by savedListWithServedTracks to the served song's address; null in tests that do not
     * call it.
     */
    private String url;

    @After
    public void stopServer() {
        // Called unconditionally, including after tests that served nothing.
        support.stopServer();
    }

    private void open() {
        screen = support.open(Audio498770.class, "Weekly Mix");
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        support.play(1000);
    }

    /** Saves, as its manager does, a list of a stream and a song served on 127.0.0.1. */
    private void savedListWithServedTracks() throws Exception {
        // Each array is a path and its body. In the status line, the first field is the listener
        // count, the fifth the unique count and the last the current song, as the info test reads
        // them.
        url = support.serve(new String[] {"/7.html", "<body>8,1,20,50,14,96,Late Tune</body>"}, new String[] {"/song.mp3", "ID3 song!"});
        // Four parallel arrays with one entry per track: urls, titles, descriptions and types; the
        // stream's url is the base address plus /live.
        support.saveList(Audio498770.class, new String[] {url + "/live", url + "/song.mp3"},
                new String[] {"Served Stream", "Served Song"}, new String[] {"A stream", "A remote track"}, new String[] {"stream", "remote"});
        // Narrowed to the song after saving, because the download test looks up the cache by the
        // song's own url.
        url += "/song.mp3";
    }

    @Test
    public void opensFromHomeWithItsTracksExpandedByItsManager() {
        open();
        assertEquals("Weekly Mix", screen.getSupportActionBar().getTitle().toString());
        // Only rows 0, 2 and 4 are checked, the last being the feed's second episode.
        assertEquals(asList("Monday Groove", "Friday Glow", "Episode 2"),   // the feed expanded
                asList(text(row(screen, 0), R.id.title), text(row(screen, 2), R.id.title), text(row(screen, 4), R.id.title)));
        assertEquals(PlaylistStatus.SAVED, Audio498770_PlaylistManager.getStatus(screen));
    }

    @Test
    public void tappedTrackPlaysInTheControlBar() throws Exception {
        open();
        row(screen, 1).performClick();
        // 2000 of playback reads as 0:02 in the list below, next to the 1:05 total.
        support.play(2000);
        assertEquals(asList("Midweek Lift", "1:05", "0:02", View.VISIBLE), asList(text(screen, R.id.track_title),
                text(screen, R.id.time_total), text(screen, R.id.time_current), screen.findViewById(R.id.pause).getVisibility()));
        shot(screen, "Audio498770");
    }

    @Test
    public void nextPreviousPauseStopShuffleAndRepeatAct() {
        open();
        row(screen, 0).performClick();
        tap(R.id.next);
        assertEquals("Midweek Lift", text(screen, R.id.track_title));
        tap(R.id.prev);
        assertEquals("Monday Groove", text(screen, R.id.track_title));
        tap(R.id.pause);
        assertTrue(support.player.isPaused());
        support.menu(R.id.stop);
        assertTrue(support.player.isStopped());
        tap(R.id.indicator_shuffle);
        // Both modes are toggled before either is checked, so the second tap must leave the first
        // mode in place.
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.player.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.player.getRepeatMode());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        open();
        // Row 2 is Friday Glow, so the shared text names it.
        row(screen, 2).performClick();
        support.play(1000);
        support.menu(R.id.share);
        assertEquals("Listening to Friday Glow", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStreamFiguresAndTheSongsFields() throws Exception {
        savedListWithServedTracks();
        open();
        support.choose(0, "Track info");   // through MetadataLoadCallback
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // The stream's title comes first, then a blank line, then the song named on its status
        // page.
        assertEquals("Served Stream\n\nLate Tune", text(info, R.id.title_text));
        // 8 and 14 are the first and fifth fields of the served status line.
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 8 (14 unique)"));
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);   // Robolectric prepares a managed dialog only when it creates it, Android on each show
        support.choose(1, "Track info");   // through CoverLoadCallback
        info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // For the song, the dialog shows its saved title and description.
        assertEquals(asList("Served Song", "A remote track"), asList(text(info, R.id.title_text), text(info, R.id.description_text)));
    }

    @Test
    public void turningTheScreenWhileABundledTracksInfoLoadsStillShowsIt() {
        open();
        assertEquals("Monday Groove", text(support.turnWhileInfoLoads(0), R.id.title_text));
    }

    @Test
    public void ringtoneEntryHandsTheTrackToSetRingtoneService() {
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Row 0 with the notification entry; unlike the alarm test, no AUDIO_FOLDER extra is
        // checked.
        support.choose(0, "Set as notification sound");
        Intent set = support.ringtoneRequests.get(0);
        String extra = "com.velvinix.mp3bad.newmusic.SetRingtoneService.";
        assertEquals("Monday Groove", ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).title);
        assertEquals(2, set.getIntExtra(extra + "RINGTONE_TYPE", 0));   // RingtoneManager.TYPE_NOTIFICATION
    }

    @Test
    public void downloadEntriesFetchPlayAndDeleteTheServedSong() throws Exception {
        savedListWithServedTracks();
        open();
        // One entry must both cache the file and start the song in the control bar.
        support.choose(1, "Download and play");
        assertTrue(support.cache.hasCached(url));
        assertEquals("Served Song", text(screen, R.id.track_title));
        // Once the song is downloaded and playing, its row's menu offers the playback controls and
        // deletion.
        assertTrue(contextMenu(screen, 1).containsAll(asList("Pause", "Stop", "Reset", "Delete download")));
        ShadowDialog.getLatestDialog().dismiss();
        support.choose(1, "Delete download");
        assertFalse(support.cache.hasCached(url));
    }
}
