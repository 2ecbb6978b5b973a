/*
 * Tests the Audio498774 playlist screen most fully. The tests cover playback controls, shuffle and
 * repeat kept across reopening, track info for files and streams, ringtone types, sharing,
 * downloads and their cache entries, playing while another screen holds the player, and refreshing
 * the list. Most tests open the bundled list through ScreenTestSupport. Others first save their
 * own list with saveList, which turns track rows into the column arrays support.saveList takes.
 * When a test needs a custom HTTP handler, it runs its own HttpServer in the server field, and the
 * @After method stops it. Intents started by the screen are read back through sent, and the player
 * is the one shared by all screens.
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
    /**
     * Started only by tests that need custom handlers, so it stays null elsewhere.
     */
    private HttpServer server;
    private Audio498774 screen;

    @After
    public void stopServer() {
        // The null check covers tests that never started a server.
        if (server != null) server.stop(0);
    }

    private void open() {
        screen = support.open(Audio498774.class, "Music");
    }

    /**
     * Counts the adapter's items, so rows not laid out on screen still count.
     */
    private int rows() {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /**
     * Clicks, then runs 1000 of playback so the player and views catch up before the next check.
     */
    private void click(int id) {
        screen.findViewById(id).performClick();
        support.play(1000);
    }

    /** Saves the screen's list as its manager would: tracks of {url, title, description, type}. */
    private void saveList(String[]... tracks) throws Exception {
        // Transposes track rows into four columns because support.saveList takes one array per
        // field: two tracks {u0,t0,d0,y0} and {u1,t1,d1,y1} give columns[0] = {u0,u1}. Each track
        // needs at least four entries, or the copy throws.
        String[][] columns = new String[4][tracks.length];
        for (int i = 0; i < tracks.length; i++)
            for (int c = 0; c < 4; c++) columns[c][i] = tracks[i][c];
        support.saveList(Audio498774.class, columns[0], columns[1], columns[2], columns[3]);
    }

    /** A saved list of a bundled track and one served on 127.0.0.1; returns the served url. */
    private String savedListWithServedTrack() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 9 is the exact byte length of the body written next, so the response has a fixed
            // length.
            x.sendResponseHeaders(200, 9);
            x.getResponseBody().write("ID3 song!".getBytes());
            x.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        // Row 0 is a bundled asset and row 1 the served track, so tests address the served track
        // as position 1.
        saveList(new String[] {"track1.wav", "First Light", "A placeholder track", "asset"}, new String[] {url, "Served Song", "A remote track", "remote"});
        return url;
    }

    private String sent() {
        // Consumes the next started activity, so each call checks one intent and a second call
        // needs a second send.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensFromHomeWithItsTitleAndTracksAndTheBundledFeedExpanded() {
        open();
        assertEquals("Music", screen.getSupportActionBar().getTitle().toString());
        // Five rows in all, with Episode 2 last at row 4.
        assertEquals(5, rows());
        assertEquals("First Light", text(row(screen, 0), R.id.title));
        assertEquals("A placeholder track", text(row(screen, 0), R.id.description));
        assertEquals("Episode 2", text(row(screen, 4), R.id.title));
    }

    @Test
    public void tappedTrackPlaysWithTitleTimesAndPause() throws Exception {
        open();
        row(screen, 1).performClick();
        support.play(2000);
        assertTrue(support.player.isPlaying());
        assertEquals(asList("Second Wind", "1:05", "0:02"),
                asList(text(screen, R.id.track_title), text(screen, R.id.time_total), text(screen, R.id.time_current)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // While playing, the pause button is shown and the play button removed.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        shot(screen, "Audio498774");
    }

    @Test
    public void nextPreviousPausePlayAndStopAct() {
        open();
        row(screen, 0).performClick();
        click(R.id.next);
        assertEquals("Second Wind", text(screen, R.id.track_title));
        click(R.id.prev);
        assertEquals("First Light", text(screen, R.id.track_title));
        click(R.id.pause);
        assertTrue(support.player.isPaused());
        click(R.id.play);
        assertTrue(support.player.isPlaying());
        support.menu(R.id.stop);
        assertTrue(support.player.isStopped());
        // After stop, the elapsed time reads 0:00 again.
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatChangeByButtonAndMenuAndStaySetOnReopening() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        // The menu sets repeat-all directly, replacing the one-track mode the button chose.
        support.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, support.player.getRepeatMode());
        // Finishing and reopening checks that both modes outlive the screen.
        screen.finish();
        open();
        // The options menu is rebuilt and settled so its checked items reflect the modes restored
        // on reopening.
        screen.invalidateOptionsMenu();
        support.settle();
        assertTrue(options(screen).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options(screen).findItem(R.id.repeat_mode_all).isChecked());
        // With shuffle turned off from the menu, the indicator must turn it on again, as the toast
        // confirms.
        support.menu(R.id.shuffle_mode_off);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        open();
        row(screen, 2).performClick();
        support.play(1000);
        support.menu(R.id.share);
        assertEquals("Listening to Third Time", sent());
    }

    @Test
    public void trackInfoShowsTheTracksFields() throws Exception {
        String url = savedListWithServedTrack();
        // Metadata is keyed by the served url, so the retriever returns these fields only for that
        // source.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Players");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live Tapes");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        support.choose(1, "Track info");
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        List<String> fields = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text})
            fields.add(text(info, id));
        assertEquals(asList("Served Song", "The Players", "Live Tapes", "2019", "A remote track"), fields);
    }

    @Test
    public void trackInfoOnAStreamWithNoStatusPageAsksItsServerOnce() throws Exception {
        // A one-element array so the handler lambda can count the requests it receives.
        int[] lookups = {0};
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", x -> {
            lookups[0]++;
            // 11 is the body's byte length; the body is plain text with no listener figures.
            x.sendResponseHeaders(200, 11);
            x.getResponseBody().write("It works!\r\n".getBytes());
            x.close();
        });
        server.start();
        // A stream url on the same server; the info lookup for it must reach /7.html there.
        saveList(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3", "Live Radio", "On air", "stream"});
        open();
        support.choose(0, "Track info");
        // Cleared so the second choice builds a new dialog rather than showing the first one
        // again.
        screen.removeDialog(3);   // a device dismisses it; Robolectric only forgets it (shared NOTES)
        support.choose(0, "Track info");
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // With no figures to show, the dialog falls back to the saved title and description.
        assertEquals(asList("Live Radio", "On air"), asList(text(info, R.id.title_text), text(info, R.id.description_text)));
        // One request across both dialogs, so the second info request did not ask the server
        // again.
        assertEquals(1, lookups[0]);
    }

    @Test
    public void turningTheScreenWhileABundledTracksInfoLoadsStillShowsIt() {
        open();
        View info = support.turnWhileInfoLoads(0);
        assertEquals(asList("First Light", "A placeholder track"), asList(text(info, R.id.title_text), text(info, R.id.description_text)));
    }

    @Test
    public void ringtoneNotificationAndAlarmEntriesStartSetRingtoneService() {
        shadowOf(support.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // All three entries are chosen on row 0, and the recorded requests keep that order.
        for (String entry : new String[] {"Set as ringtone", "Set as notification sound", "Set as alarm sound"})
            support.choose(0, entry);
        List<Integer> types = new ArrayList<>();
        for (Intent intent : support.ringtoneRequests) {
            assertEquals("First Light", ((AudioItem) intent.getParcelableExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.AUDIO_ITEM")).title);
            types.add(intent.getIntExtra("com.velvinix.mp3bad.newmusic.SetRingtoneService.RINGTONE_TYPE", 0));
        }
        // RingtoneManager's ringtone, notification and alarm types, in the order the entries were
        // chosen.
        assertEquals(asList(1, 2, 4), types);
    }

    @Test
    public void shareEntrySendsTheTrack() {
        open();
        support.choose(3, "Share");
        // Row 3 is the feed's first episode, and the context menu's Share sends the same
        // now-playing line as the options menu.
        assertEquals("Listening to Episode 1", sent());
    }

    @Test
    public void downloadEntriesDownloadTheServedTrackAndTheListShowsIt() throws Exception {
        String url = savedListWithServedTrack();
        open();
        // A remote track that is not yet downloaded gets exactly this menu, in this order.
        assertEquals(asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share",
                "Download and play", "Download", "Play"), contextMenu(screen, 1));
        ShadowDialog.getLatestDialog().dismiss();
        support.choose(1, "Download and play");
        // A downloaded track's description gains a " · Downloaded" suffix.
        assertEquals("A remote track · Downloaded", text(row(screen, 1), R.id.description));
        // The cache's path for the url must point at a file that exists on disk.
        assertTrue(new File(support.cache.getPath(url)).exists());
        assertEquals(url, support.player.getCurrentItem().url);
        // The download is played from the file, not streamed.
        assertFalse(support.player.isStreaming());
        assertTrue(contextMenu(screen, 1).containsAll(asList("Pause", "Stop", "Reset", "Delete download")));
        assertFalse(contextMenu(screen, 1).contains("Download"));
    }

    @Test
    public void downloadAndPlayWhileAnotherScreenPlaysPlaysThisListsTrack() throws Exception {
        String url = savedListWithServedTrack();
        // Another screen first starts playing its own row 0 on the shared player.
        row(support.open(Audio498776.class, "New Releases"), 0).performClick();
        support.play(1000);
        open();
        support.choose(1, "Download and play");
        // The player has switched to this screen's playlist, identified by its folder path.
        assertEquals("Audio498774/playlist_869205_647135_498774", support.player.getPlaylist().id);
        assertEquals(url, support.player.getCurrentItem().url);
        assertTrue(support.player.isPlaying());
    }

    @Test
    public void shuffleSetBeforeLeavingShufflesTheReloadedList() throws Exception {
        String[][] tracks = new String[10][];
        // Ten tracks share one asset and are titled T0 to T9, so the play order can be read back.
        for (int i = 0; i < 10; i++) tracks[i] = new String[] {"track1.wav", "T" + i, "", "asset"};
        saveList(tracks);
        open();
        click(R.id.indicator_shuffle);
        screen.finish();
        open();
        row(screen, 0).performClick();
        List<String> played = new ArrayList<>();
        // Nine nexts from T0 would give T1 to T9 in order if shuffle were lost on reload.
        for (int i = 0; i < 9; i++) {
            click(R.id.next);
            played.add(support.player.getNowPlayingText());
        }
        assertNotEquals(asList("T1", "T2", "T3", "T4", "T5", "T6", "T7", "T8", "T9"), played);
    }

    @Test
    public void aDownloadWhoseFileIsGoneIsOfferedAgainWhenTheServicesConnect() throws Exception {
        String url = "http://127.0.0.1:9/gone.mp3";   // never fetched
        // The cache entry is marked downloaded with a path to a file that is never created. It is
        // installed under audio_cache.dat before the screen opens.
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setDownloaded(url, true);
        shared.setPath(url, new File(support.app.getFilesDir(), "gone.mp3").getPath());
        AudioCacheService.putCache("audio_cache.dat", shared);
        saveList(new String[] {url, "Gone", "", "remote"});
        open();
        // On first opening, the row trusts the cache entry.
        assertEquals("Downloaded", text(row(screen, 0), R.id.description));
        // After leaving and returning, the missing file clears the label and Download is offered
        // again.
        support.leaveAndReturn();
        assertEquals("", text(row(screen, 0), R.id.description));
        assertTrue(contextMenu(screen, 0).contains("Download"));
    }

    @Test
    public void refreshExpandsTheSavedListAgain() throws Exception {
        saveList(new String[] {"track1.wav", "First Light", "", "asset"});
        open();
        // The saved list starts with its single track.
        assertEquals(1, rows());
        support.menu(R.id.refresh);
        // Refresh grows the list from one row to five.
        assertEquals(5, rows());
        assertEquals("Episode 1", text(row(screen, 3), R.id.title));
    }
}
