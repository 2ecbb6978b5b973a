/*
 * Drives the Audio498777 screen, titled "Fresh Picks", through ScreenTestSupport under Robolectric
 * with native graphics. Row clicks, control-bar buttons, options-menu items and context-menu
 * entries are checked against the control bar, the support's player, toasts, dialogs and started
 * intents. Most tests start from the playing helper, which opens the screen and leaves one row
 * playing. Only the last test starts a loopback server; it saves a list with a bundled asset and a
 * served song, then stops the server in its finally block.
 */
package com.velvinix.mp3bad.newmusic;

import static com.velvinix.mp3bad.newmusic.ScreenTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio498777Test {
    private final ScreenTestSupport support = new ScreenTestSupport();
    private Audio498777 screen;

    /**
     * Opens the screen and lets the clicked row play for 2000 ms, so playback has started and the
     * timer reads "0:02".
     */
    private void playing(int row) {
        screen = support.open(Audio498777.class, "Fresh Picks");
        row(screen, row).performClick();
        support.play(2000);
    }

    private void click(int id) {
        // Each click is followed by 1000 ms of play, so the asserts read the updated screen.
        screen.findViewById(id).performClick();
        support.play(1000);
    }

    @Test
    public void opensFromHomeWithItsTitleAndTracks() {
        screen = support.open(Audio498777.class, "Fresh Picks");
        assertEquals("Fresh Picks", screen.getSupportActionBar().getTitle().toString());
        assertEquals(asList("Morning Tune", "Evening Tune", "Episode 1"),   // the last from the bundled feed
                asList(text(row(screen, 0), R.id.title), text(row(screen, 1), R.id.title), text(row(screen, 2), R.id.title)));
    }

    @Test
    public void tappedTrackPlaysWithTheControlBarShowingIt() throws Exception {
        // The 2000 ms from playing shows as "0:02" in the list below; row 1 is "Evening Tune".
        playing(1);
        assertTrue(support.player.isPlaying());
        assertEquals(asList("Evening Tune", "1:05", "0:02"),
                asList(text(screen, R.id.track_title), text(screen, R.id.time_total), text(screen, R.id.time_current)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        shot(screen, "Audio498777");
    }

    @Test
    public void nextPreviousPauseStopShuffleAndRepeatAct() {
        playing(0);
        // Playback starts on row 0, so next moves to "Evening Tune" and previous returns to
        // "Morning Tune".
        click(R.id.next);
        assertEquals("Evening Tune", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Tune", text(screen, R.id.track_title));
        click(R.id.pause);
        assertTrue(support.player.isPaused());
        support.menu(R.id.stop);
        assertTrue(support.player.isStopped());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.player.getShuffleMode());
        // A single tap on the repeat indicator sets repeat to one track; no menu choice follows it
        // here.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.player.getRepeatMode());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        // Row 0 is playing, so the shared text names "Morning Tune".
        playing(0);
        support.menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("Listening to Morning Tune", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void turningTheScreenWhileABundledTracksInfoLoadsStillShowsIt() {
        screen = support.open(Audio498777.class, "Fresh Picks");
        // The title must be row 0's bundled track even though the screen turned while its info was
        // loading.
        assertEquals("Morning Tune", text(support.turnWhileInfoLoads(0), R.id.title_text));
    }

    @Test
    public void trackInfoRingtoneAndDownloadEntriesWorkFromTheContextMenu() throws Exception {
        // The server starts outside the try, so url is known inside it; the finally block stops
        // the server even when an assertion fails.
        String url = support.serve(new String[] {"/song.mp3", "song"}) + "/song.mp3";
        try {
            // A saved list holding a track served on loopback: the screen loads it through its manager.
            support.saveList(Audio498777.class, new String[] {"track1.wav", url},
                    new String[] {"Morning Tune", "Song"}, new String[] {"A placeholder track", ""}, new String[] {"asset", "remote"});
            screen = support.open(Audio498777.class, "Fresh Picks");

            support.choose(0, "Track info");
            View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
            assertEquals(asList("Morning Tune", "A placeholder track"), asList(text(info, R.id.title_text), text(info, R.id.description_text)));
            // The storage write permission is granted only after the info check and before the
            // alarm entry is chosen.
            shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            support.choose(0, "Set as alarm sound");
            // 4 is RingtoneManager.TYPE_ALARM, matching the "Set as alarm sound" entry.
            assertEquals(4, support.ringtoneRequests.get(0).getIntExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.RINGTONE_TYPE", 0));

            support.choose(1, "Download");
            // The cache item's flag follows the entries: set after "Download", cleared after
            // "Delete download".
            assertTrue(support.cache.getItem(url).flagged);
            support.choose(1, "Delete download");
            assertFalse(support.cache.getItem(url).flagged);
            support.choose(1, "Download and play");
            assertEquals(url, support.player.getCurrentItem().url);
            // Right after "Download and play" the served url is the current item and the player is
            // not streaming it.
            assertFalse(support.player.isStreaming());
            // While the downloaded song plays, its menu offers playback entries and deletion.
            assertTrue(contextMenu(screen, 1).containsAll(asList("Pause", "Stop", "Delete download")));
        } finally {
            support.stopServer();
        }
    }
}
