/*
 * Robolectric tests of the Audio498752 screen, driven through ScreenTestSupport. They cover
 * opening it from home, playback with the control bar and menu, and the context-menu entries for
 * track info, ringtone and downloads. Tests that need network content serve it from a local server
 * and save a playlist that the screen loads through its manager. stopServer shuts that server down
 * after every test.
 */
package com.velvinix.mp3bad.newmusic;

import static com.velvinix.mp3bad.newmusic.ScreenTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio498752Test {
    /**
     * The screen's asset folder; both the manager's current playlist and the ringtone request must
     * name it.
     */
    private static final String FOLDER = "Audio498752/playlist_869205_647135_498752";
    private final ScreenTestSupport support = new ScreenTestSupport();
    private Audio498752 screen;

    @After
    public void stopServer() {
        support.stopServer();
    }

    /**
     * A value of -1 opens without playing. Otherwise the row is tapped and play(2000) advances
     * playback, which is why the control bar then reads 0:02.
     */
    private void open(int playRow) {
        screen = support.open(Audio498752.class, "Chill Mix");
        if (playRow >= 0) {
            row(screen, playRow).performClick();
            support.play(2000);
        }
    }

    /**
     * Each control tap is followed by play(1000) before the caller asserts.
     */
    private void tap(int id) {
        screen.findViewById(id).performClick();
        support.play(1000);
    }

    @Test
    public void opensFromHomeWithItsTitleAndTracksThroughItsManager() {
        open(-1);
        assertEquals("Chill Mix", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Night Drive", text(row(screen, 2), R.id.title));
        assertEquals("Episode 2", text(row(screen, 4), R.id.title));   // the feed expanded
        // SAVED shows the manager went through loading and expanding to its last phase.
        assertEquals(PlaylistStatus.SAVED, Audio498752_PlaylistManager.getStatus(support.app));
        assertEquals(FOLDER, Audio498752_PlaylistManager.getCurrentPlaylist().assetFolder);
    }

    @Test
    public void tappedTrackPlaysInTheControlBar() throws Exception {
        open(1);
        assertEquals("Afternoon Groove", text(screen, R.id.track_title));
        // "1:05" is what TimeFormatter gives for any total from 65000 to 65999 ms.
        assertEquals("1:05", text(screen, R.id.time_total));
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        shot(screen, "Audio498752");
    }

    @Test
    public void nextPreviousPauseStopShuffleAndRepeatAct() {
        open(1);
        tap(R.id.next);
        assertEquals("Night Drive", text(screen, R.id.track_title));
        tap(R.id.prev);
        assertEquals("Afternoon Groove", text(screen, R.id.track_title));
        tap(R.id.pause);
        assertTrue(support.player.isPaused());
        support.menu(R.id.stop);
        assertTrue(support.player.isStopped());
        tap(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, support.player.getShuffleMode());
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, support.player.getRepeatMode());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        open(0);
        support.menu(R.id.share);
        // The shared text is "Listening to " followed by the playing track's title.
        assertEquals("Listening to Morning Set", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Serves a track and a stream status page on loopback; saves a list of {url-or-file, title, type} the screen loads. */
    private String serveAndSave(String... tracks) throws Exception {
        // The status page gives 12 current listeners and 9 unique, which the stream's track info
        // then shows.
        String host = support.serve(new String[] {"/song.mp3", "ID3 song!"}, new String[] {"/7.html", "<body>12,1,40,99,9,128,"});
        // Arguments come in triples of url or file, title and type, so their count must be a
        // multiple of 3. Argument i goes to column i % 3, row i / 3, so "Gone" at i = 4 lands in
        // titles, row 1. Column 3 holds the descriptions.
        String[][] columns = new String[4][tracks.length / 3];
        for (int i = 0; i < tracks.length; i++) columns[i % 3][i / 3] = tracks[i].replace("HOST", host);
        Arrays.fill(columns[3], "A placeholder track");
        // saveList takes urls, titles, descriptions and then types, hence columns 3 and 2 in that
        // order.
        support.saveList(Audio498752.class, columns[0], columns[1], columns[3], columns[2]);
        open(-1);   // the saved list, loaded through the manager
        return host;
    }

    private View trackInfo(int row) {
        support.choose(row, "Track info");
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        screen.removeDialog(2);   // Robolectric prepares a kept dialog only when it creates it
        return info;
    }

    @Test
    public void trackInfoOfAStreamAMissingAssetAndABundledTrack() throws Exception {
        serveAndSave("HOST/;stream.mp3", "Live", "stream", "missing.wav", "Gone", "asset", "track1.wav", "Morning Set", "asset");
        View info = trackInfo(0);   // the stream's status page, through Audio498752_MetadataLoadCallback
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertEquals("A placeholder track", text(info, R.id.description_text));
        info = trackInfo(1);        // no such asset: title and description only, through AssetErrorCallback
        assertEquals("Gone", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Morning Set", text(trackInfo(2), R.id.title_text));   // the asset's tags, through CoverLoadCallback
    }

    @Test
    public void turningTheScreenWhileABundledTracksInfoLoadsStillShowsIt() {
        open(-1);
        assertEquals("Morning Set", text(support.turnWhileInfoLoads(0), R.id.title_text));
    }

    @Test
    public void ringtoneEntryHandsTheTrackToSetRingtoneService() {
        // Granted first, since the service writes to shared storage.
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(-1);
        support.choose(0, "Set as ringtone");
        // ringtoneRequests holds the service intents the screen started; the first is this
        // choice's.
        Intent set = support.ringtoneRequests.get(0);
        // The keys are SetRingtoneService's AUDIO_ITEM and AUDIO_FOLDER constants written out.
        assertEquals("Morning Set", ((AudioItem) set.getParcelableExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(FOLDER, set.getStringExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.AUDIO_FOLDER"));
    }

    @Test
    public void downloadEntriesFetchPlayAndDeleteAServedTrack() throws Exception {
        // The served path is appended to the host, giving the url the cache is checked by.
        String url = serveAndSave("HOST/song.mp3", "Served Song", "remote") + "/song.mp3";
        support.choose(0, "Download and play");
        assertTrue(support.cache.hasCached(url));
        assertEquals("Served Song", text(screen, R.id.track_title));
        support.choose(0, "Delete download");
        assertFalse(support.cache.hasCached(url));
        // After the delete, the row offers both download entries again.
        assertTrue(contextMenu(screen, 0).containsAll(asList("Download and play", "Download")));
    }
}
