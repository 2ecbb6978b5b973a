/*
 * Drives the Audio498769 playlist screen under Robolectric through ScreenTestSupport. That helper
 * opens the screen as if from home under a given title and exposes the shared player, the download
 * cache, recorded ringtone requests and a local HTTP server. Each test opens a fresh screen and
 * acts on list rows, control-bar buttons, the options menu or a row's context menu. It then lets
 * playback run through support.play before asserting on views, player state or started intents.
 * The download test serves its own track and stops that server in its finally block.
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio498769Test {
    /**
     * Folder name the ringtone test expects as the AUDIO_FOLDER extra of the request sent to
     * SetRingtoneService.
     */
    private static final String FOLDER = "Audio498769/playlist_869205_647135_498769";
    private final ScreenTestSupport support = new ScreenTestSupport();
    private Audio498769 screen;

    private void open() {
        // Every test calls this first; the title passed here is the one the action bar must show.
        screen = support.open(Audio498769.class, "Hot Singles");
    }

    /**
     * Clicks a view by id, then runs playback for 1000 so the click's effect reaches the player
     * and the views before the next assertion.
     */
    private void tap(int id) {
        screen.findViewById(id).performClick();
        support.play(1000);
    }

    @Test
    public void opensFromHomeWithItsTracksExpandedByItsManager() {
        open();
        assertEquals("Hot Singles", screen.getSupportActionBar().getTitle().toString());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 5; i++) titles.add(text(row(screen, i), R.id.title));
        assertEquals(asList("Daybreak", "High Noon", "Nightfall", "Episode 1", "Episode 2"), titles);   // the feed expanded
        // The manager must already report the list as SAVED once the screen has opened.
        assertEquals(PlaylistStatus.SAVED, Audio498769_PlaylistManager.getStatus(screen));
    }

    @Test
    public void tappedTrackPlaysInTheControlBar() throws Exception {
        open();
        row(screen, 2).performClick();
        // 2000 of playback shows as 0:02 on time_current below, so play counts in milliseconds;
        // 1:05 is the track's total time.
        support.play(2000);
        assertEquals("Nightfall", text(screen, R.id.track_title));
        assertEquals("1:05", text(screen, R.id.time_total));
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        shot(screen, "Audio498769");
    }

    @Test
    public void nextPreviousPauseStopShuffleAndRepeatAct() {
        open();
        row(screen, 0).performClick();
        // Starting from row 0, next moves to row 1 and prev comes back to row 0.
        tap(R.id.next);
        assertEquals("High Noon", text(screen, R.id.track_title));
        tap(R.id.prev);
        assertEquals("Daybreak", text(screen, R.id.track_title));
        tap(R.id.pause);
        assertTrue(support.player.isPaused());
        // Stop is an options-menu item rather than a control-bar button, so it goes through
        // support.menu.
        support.menu(R.id.stop);
        assertTrue(support.player.isStopped());
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.player.getShuffleMode());
        tap(R.id.indicator_repeat);
        // From the default, one repeat tap goes straight to repeating the current song and
        // announces it in a toast.
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.player.getRepeatMode());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        open();
        row(screen, 1).performClick();
        support.play(1000);
        support.menu(R.id.share);
        // The share item starts an activity whose EXTRA_TEXT is the now-playing line for row 1.
        assertEquals("Listening to High Noon", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTracksFields() {
        open();
        // Opens row 1's context menu and picks the entry by its label.
        support.choose(1, "Track info");
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("High Noon", text(info, R.id.title_text));
        assertEquals("A placeholder track", text(info, R.id.description_text));
    }

    @Test
    public void turningTheScreenWhileABundledTracksInfoLoadsStillShowsIt() {
        open();
        // Row 0 is a bundled track; the info dialog found after the rotation must still carry its
        // title.
        assertEquals("Daybreak", text(support.turnWhileInfoLoads(0), R.id.title_text));
    }

    @Test
    public void ringtoneEntryHandsTheTrackToSetRingtoneService() {
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        support.choose(2, "Set as alarm sound");
        // The service intents are recorded in order; choosing row 2's alarm entry makes exactly
        // this first one.
        Intent set = support.ringtoneRequests.get(0);
        String extra = "com.velvinix.mp3bad.newmusic.SetRingtoneService.";
        assertEquals("Nightfall", ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).title);
        assertEquals(FOLDER, set.getStringExtra(extra + "AUDIO_FOLDER"));
        assertEquals(4, set.getIntExtra(extra + "RINGTONE_TYPE", 0));   // RingtoneManager.TYPE_ALARM
    }

    @Test
    public void downloadEntriesFetchAndDeleteAServedTrack() throws Exception {
        // serve takes path and body pairs and returns the server's base address, to which the path
        // is added to form the track's url.
        String url = support.serve(new String[] {"/hit.mp3", "ID3 hit!"}) + "/hit.mp3";
        try {
            // Replaces the saved list with this one remote track before opening, so row 0 is the
            // served one.
            support.saveList(Audio498769.class, new String[] {url}, new String[] {"Served Hit"}, new String[] {"A remote track"}, new String[] {"remote"});
            open();
            support.choose(0, "Download");
            assertTrue(support.cache.hasCached(url));
            // contextMenu leaves its dialog showing, so it is dismissed before the next choice
            // opens another.
            assertTrue(contextMenu(screen, 0).contains("Delete download"));
            ShadowDialog.getLatestDialog().dismiss();
            support.choose(0, "Delete download");
            assertFalse(support.cache.hasCached(url));
        } finally {
            // Runs even when an assertion fails, so the next test does not inherit a running
            // server.
            support.stopServer();
        }
    }
}
