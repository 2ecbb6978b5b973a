/*
 * Drives the Audio498776 screen, titled "New Releases", through the shared ScreenTestSupport under
 * Robolectric with native graphics. Each test opens the screen, then clicks rows, control-bar
 * buttons, options-menu items and context-menu entries. It checks the control bar's texts and
 * visibility, the support's player, toasts, dialogs and started intents. Clicks are followed by
 * support.play so the checked state is read after time has passed. Two tests first save a list
 * holding one track served over loopback, so row 0 is that track; the server is stopped after
 * every test.
 */
package com.velvinix.mp3bad.newmusic;

import static com.velvinix.mp3bad.newmusic.ScreenTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio498776Test {
    /**
     * JUnit makes a new test instance for every test, so each test gets its own support object and
     * nothing carries over through this field.
     */
    private final ScreenTestSupport support = new ScreenTestSupport();
    private Audio498776 screen;

    @After
    public void stopServer() {
        // Runs after every test, pass or fail, so a server started by serve does not outlive its
        // test.
        support.stopServer();
    }

    private void open() {
        screen = support.open(Audio498776.class, "New Releases");
    }

    private void tap(int id) {
        // The click alone is not enough; the 1000 ms that follow let the screen update before the
        // caller asserts on it.
        screen.findViewById(id).performClick();
        support.play(1000);
    }

    @Test
    public void opensFromHomeWithItsTitleAndTracks() {
        open();
        assertEquals("New Releases", screen.getSupportActionBar().getTitle().toString());
        List<String> titles = new ArrayList<>();
        // Only five rows are read, and the expected list holds three tracks followed by two
        // episodes.
        for (int i = 0; i < 5; i++) titles.add(text(row(screen, i), R.id.title));
        assertEquals(asList("Opening Act", "Middle Eight", "Closing Time", "Episode 1", "Episode 2"), titles);   // the feed expanded
    }

    @Test
    public void tappedTrackPlaysInTheControlBar() throws Exception {
        open();
        row(screen, 1).performClick();
        // The 2000 ms played here is what shows as "0:02" in time_current below.
        support.play(2000);
        assertEquals("Middle Eight", text(screen, R.id.track_title));
        assertEquals("1:05", text(screen, R.id.time_total));
        assertEquals("0:02", text(screen, R.id.time_current));
        // While a track plays, pause is shown and play is gone; the pause test below checks that
        // play comes back.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        shot(screen, "Audio498776");
    }

    @Test
    public void nextPreviousPauseStopShuffleAndRepeatAct() {
        open();
        // Row 1 is "Middle Eight", so next moves to row 2 and previous returns to row 1.
        row(screen, 1).performClick();
        tap(R.id.next);
        assertEquals("Closing Time", text(screen, R.id.track_title));
        tap(R.id.prev);
        assertEquals("Middle Eight", text(screen, R.id.track_title));
        tap(R.id.pause);
        assertTrue(support.player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Stop is an options-menu item, not a control-bar button, so it goes through support.menu.
        support.menu(R.id.stop);
        assertTrue(support.player.isStopped());
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.player.getShuffleMode());
        // The first tap on the repeat indicator repeats one song, as the toast says; the menu item
        // then sets repeat to all tracks, which is the mode checked last.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        support.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.player.getRepeatMode());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        open();
        row(screen, 0).performClick();
        // Playback starts before sharing, so the shared text names the tapped row.
        support.play(1000);
        support.menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Opening Act", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTracksFields() {
        open();
        // The info dialog's fields are read from the scroll view of the latest dialog.
        support.choose(2, "Track info");
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Closing Time", text(info, R.id.title_text));
        assertEquals("A placeholder track", text(info, R.id.description_text));
    }

    @Test
    public void turningTheScreenWhileABundledTracksInfoLoadsStillShowsIt() {
        open();
        // The title must be row 0's bundled track even though the screen turned while that track's
        // info was still loading.
        assertEquals("Opening Act", text(support.turnWhileInfoLoads(0), R.id.title_text));
    }

    @Test
    public void ringtoneEntryHandsTheTrackToSetRingtoneService() {
        // The storage write permission is granted before the screen opens, so the screen finds it
        // already held.
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        support.choose(0, "Set as ringtone");
        // The first recorded request is the only one, since a single entry was chosen.
        Intent set = support.ringtoneRequests.get(0);
        // Each extra's key is this prefix plus the field name.
        String extra = "com.velvinix.mp3bad.newmusic.SetRingtoneService.";
        assertEquals("Opening Act", ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).title);
        // The folder starts with the screen's class name, followed by a playlist path.
        assertEquals("Audio498776/playlist_869205_647135_498776", set.getStringExtra(extra + "AUDIO_FOLDER"));
        assertEquals(1, set.getIntExtra(extra + "RINGTONE_TYPE", 0));   // RingtoneManager.TYPE_RINGTONE
    }

    /** A saved list holding a track served on 127.0.0.1, which the screen loads through its manager; returns its url. */
    private String savedListWithServedTrack() throws Exception {
        // serve takes path and body pairs and returns the server's base url; adding the path gives
        // the track's full url.
        String url = support.serve(new String[] {"/song.mp3", "ID3 song!"}) + "/song.mp3";
        // saveList takes parallel arrays of urls, titles, descriptions and kinds, one element each
        // here.
        support.saveList(Audio498776.class, new String[] {url}, new String[] {"Served Song"}, new String[] {"A remote track"}, new String[] {"remote"});
        return url;
    }

    @Test
    public void downloadEntriesFetchPlayAndDeleteAServedTrack() throws Exception {
        String url = savedListWithServedTrack();
        open();
        // A remote track that is not cached offers both download entries and Play. contextMenu
        // leaves its dialog open, so it is dismissed before the next choice.
        assertEquals(asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share",
                "Download and play", "Download", "Play"), contextMenu(screen, 0));
        ShadowDialog.getLatestDialog().dismiss();
        support.choose(0, "Download and play");
        assertTrue(support.cache.hasCached(url));
        assertEquals("Served Song", text(screen, R.id.track_title));
        // Once the downloaded track plays, the menu gains playback entries and "Delete download".
        assertTrue(contextMenu(screen, 0).containsAll(asList("Pause", "Stop", "Reset", "Delete download")));
        ShadowDialog.getLatestDialog().dismiss();
        support.choose(0, "Delete download");
        assertFalse(support.cache.hasCached(url));
        // After deletion the plain "Download" entry is offered again.
        assertTrue(contextMenu(screen, 0).contains("Download"));
    }

    @Test
    public void rowShowsADownloadAndItsDeletionAtOnce() throws Exception {
        savedListWithServedTrack();
        open();
        support.choose(0, "Download");
        // " · Downloaded" is added to the description as soon as the download finishes and dropped
        // right after deletion, without reopening the screen.
        assertEquals("A remote track · Downloaded", text(row(screen, 0), R.id.description));
        support.choose(0, "Delete download");
        assertEquals("A remote track", text(row(screen, 0), R.id.description));
    }
}
