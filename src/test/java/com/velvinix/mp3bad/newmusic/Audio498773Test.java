/*
 * Checks the Audio498773 playlist screen through ScreenTestSupport: opening with its saved and
 * expanded tracks, control-bar playback, sharing, track info, ringtone requests and downloads. The
 * savedList helper swaps the bundled list for three tracks of different types, one for each path
 * the info dialog takes. The trackInfo helper reduces a dialog to one string, so one comparison
 * covers title and description. The @After method stops the local server after every test.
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
public class Audio498773Test {
    private final ScreenTestSupport support = new ScreenTestSupport();
    private Audio498773 screen;
    private String url;

    @After
    public void stopServer() {
        support.stopServer();
    }

    private void open() {
        screen = support.open(Audio498773.class, "Deep Cuts");
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        support.play(1000);
    }

    /** Saves, as its manager does, a stream and a song served on 127.0.0.1 (7.html, song.mp3) and a missing asset. */
    private void savedList() throws Exception {
        // Same status-line shape as the other stream tests: listeners first, unique listeners
        // fifth, song title last.
        url = support.serve(new String[] {"/7.html", "<body>5,1,9,50,7,96,Late Set</body>"}, new String[] {"/song.mp3", "ID3 song!"});
        // The third track is typed asset, and its info goes through AssetErrorCallback in the info
        // test.
        support.saveList(Audio498773.class, new String[] {url + "/live", url + "/song.mp3", "gone.wav"},
                new String[] {"Stream", "Song", "Gone"}, new String[] {"Live", "Remote", "Lost"}, new String[] {"stream", "remote", "asset"});
        // Kept as the song's address, which the download test looks up in the cache.
        url += "/song.mp3";
    }

    /** The track info dialog's title and description of a row. */
    private String trackInfo(int position) {
        support.choose(position, "Track info");
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        ShadowDialog.getLatestDialog().dismiss();
        // Removing the dialog makes the next call build a fresh one instead of reusing this one's
        // views.
        screen.removeDialog(2);   // Robolectric prepares a managed dialog only when it creates it
        // The views are read after dismissal through the held reference; joining with " / " gives
        // strings such as "Song / Remote".
        return text(info, R.id.title_text) + " / " + text(info, R.id.description_text);
    }

    @Test
    public void opensFromHomeWithItsTracksLoadedThroughItsManager() {
        open();
        assertEquals("Deep Cuts", screen.getSupportActionBar().getTitle().toString());
        String titles = "";
        // Each title gets a trailing ", ", so the expected string ends with one too.
        for (int i = 0; i < 5; i++) titles += text(row(screen, i), R.id.title) + ", ";
        assertEquals("First Light, Side Street, Last Call, Episode 1, Episode 2, ", titles);   // the feed expanded
        assertEquals(PlaylistStatus.SAVED, Audio498773_PlaylistManager.getStatus(screen));
    }

    @Test
    public void tappedTrackPlaysInTheControlBar() throws Exception {
        open();
        row(screen, 1).performClick();
        support.play(2000);
        // 2000 of playback shows as 0:02 against the 1:05 total.
        assertEquals(asList("Side Street", "1:05", "0:02"),
                asList(text(screen, R.id.track_title), text(screen, R.id.time_total), text(screen, R.id.time_current)));
        shot(screen, "Audio498773");
    }

    @Test
    public void nextPreviousPauseStopShuffleRepeatAndShareAct() {
        open();
        row(screen, 0).performClick();
        tap(R.id.next);
        assertEquals("Side Street", text(screen, R.id.track_title));
        tap(R.id.prev);
        assertEquals("First Light", text(screen, R.id.track_title));
        // Share is checked in the middle of the sequence, while First Light is current after prev.
        support.menu(R.id.share);
        assertEquals("Listening to First Light", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tap(R.id.pause);
        assertTrue(support.player.isPaused());
        support.menu(R.id.stop);
        assertTrue(support.player.isStopped());
        tap(R.id.indicator_shuffle);
        tap(R.id.indicator_repeat);
        // Here shuffle is read from the player's playlist field rather than through a player
        // getter.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.player.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.player.getRepeatMode());
    }

    @Test
    public void trackInfoShowsAStreamsSongATracksTagsOrJustItsText() throws Exception {
        savedList();
        open();
        assertEquals("Stream\n\nLate Set / Live", trackInfo(0));   // the stream's figures, through Audio498773_MetadataLoadCallback
        assertEquals("Song / Remote", trackInfo(1));   // its tags, through CoverLoadCallback
        assertEquals("Gone / Lost", trackInfo(2));     // unreadable: title and description, through AssetErrorCallback
    }

    @Test
    public void turningTheScreenWhileABundledTracksInfoLoadsStillShowsIt() {
        open();
        assertEquals("First Light", text(support.turnWhileInfoLoads(0), R.id.title_text));
    }

    @Test
    public void ringtoneEntryHandsTheTrackToSetRingtoneService() {
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // Row 0 with the notification entry; the type must come through as the notification
        // constant.
        support.choose(0, "Set as notification sound");
        Intent set = support.ringtoneRequests.get(0);
        String extra = "com.velvinix.mp3bad.newmusic.SetRingtoneService.";
        assertEquals("First Light", ((AudioItem) set.getParcelableExtra(extra + "AUDIO_ITEM")).title);
        assertEquals(2, set.getIntExtra(extra + "RINGTONE_TYPE", 0));   // RingtoneManager.TYPE_NOTIFICATION
    }

    @Test
    public void downloadEntriesDownloadPlayAndDeleteTheServedSong() throws Exception {
        savedList();
        open();
        support.choose(1, "Download and play");
        assertTrue(support.cache.hasCached(url));
        assertEquals("Song", text(screen, R.id.track_title));
        // While the song plays from its download, the row's menu offers playback controls and
        // deletion.
        assertTrue(contextMenu(screen, 1).containsAll(asList("Pause", "Stop", "Reset", "Delete download")));
        ShadowDialog.getLatestDialog().dismiss();
        support.choose(1, "Delete download");
        assertFalse(support.cache.hasCached(url));
        // After deletion the plain Download entry is offered again.
        assertTrue(contextMenu(screen, 1).contains("Download"));
    }
}
