/*
 * Drives the Audio498774 playlist manager one intent at a time and checks, through the local
 * broadcasts it sends, four behaviours: how it expands a bundled feed into tracks, how it saves
 * and reloads the JSON file, when it judges a file stale by its expansion time, and how it reports
 * missing or broken files and cancels. Every intent goes straight to onHandleIntent on the test
 * thread. The main looper is then idled so that queued local broadcasts reach a receiver, which
 * records each one as ACTION or ACTION:STATUS. The expand, load and cancel steps are also run
 * against each of the other screens' managers. A local HTTP server on a free port stands in for
 * remote feeds and is stopped after each test.
 */
package com.velvinix.mp3bad.newmusic;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built as PREFIX plus "action." or "broadcast." plus a name,
     * so the receiver can strip the fixed head back off.
     */
    private static final String PREFIX = "com.velvinix.mp3bad.newmusic.Audio498774.PlaylistManager.";
    /**
     * Extra keys have no screen name in them, and drive() reads the STATUS extra with this same
     * head for every screen's manager.
     */
    private static final String EXTRA = "com.velvinix.mp3bad.newmusic.PlaylistManager.extra.";
    private static final String FOLDER = "Audio498774/playlist_869205_647135_498774";
    private static final String FILE = "Audio498774_playlist.json";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used as a max age and to age a saved playlist
     * by two days.
     */
    private static final long DAY = 86400000L;
    private Audio498774_PlaylistManager manager;
    /**
     * Filled by the receiver registered in createManager and cleared by handle() before each
     * intent.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;

    @Before
    public void createManager() {
        // A fresh manager per test; its context also gives the files directory and the local
        // broadcast instance every test uses.
        manager = Robolectric.buildIntentService(Audio498774_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        // Only these five actions are recorded; anything else the manager sends is not seen by the
        // tests.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // PREFIX.length() + 10 skips PREFIX and the ten characters of "broadcast.", so
                // "…PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with STATUS "STALE" is recorded
                // as "PLAYLIST_NOT_LOADED:STALE".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // Delay 0 stops the server at once rather than waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    /** The broadcasts one intent sends, as ACTION[:STATUS]. */
    private List<String> handle(Intent intent) {
        broadcasts.clear();
        // Called directly on the test thread, so the work is done when it returns, while the
        // broadcasts it sent are still queued on the main looper.
        manager.onHandleIntent(intent);
        // Idling delivers the queued local broadcasts to the receiver; without it the returned
        // list would be empty.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy, since the next handle() clears the shared list.
        return new ArrayList<>(broadcasts);
    }

    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action, null, manager, Audio498774_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(String filename, long maxAge) {
        // The age limit is in milliseconds; a saved list expanded longer ago than this is reported
        // as STALE.
        return intent("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** As the screen refreshes its list: an empty playlist, then EXPAND with the arrays, saving after. */
    private List<String> expandAndSave() {
        // Starts from an expander with no tracks, only the bundled asset folder and the owning
        // screen's class name.
        Playlist.PlaylistExpander screen = new Playlist.PlaylistExpander(manager);
        screen.path = FOLDER;
        screen.ownerClassName = "com.velvinix.mp3bad.newmusic.Audio498774";
        // EXPAND acts on the manager's loaded playlist, which is installed here before the intent
        // is handled.
        Audio498774_PlaylistManager.setLoadedPlaylist(screen.build());
        // SAVE_AFTER_EXPANDING makes this one intent both expand the list and write FILE, giving
        // PLAYLIST_EXPANDED then PLAYLIST_SAVED.
        return handle(withTrackArrays(intent("EXPAND", FILE)).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /** An EXPAND with the four track arrays of the bundled list. */
    private static Intent withTrackArrays(Intent expand) {
        // The four extras are array resource ids read in parallel, entry i of each describing the
        // same track.
        return expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio498774_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio498774_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio498774_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio498774_track_types);
    }

    private static List<String> urls(Playlist playlist) {
        List<String> urls = new ArrayList<>();
        // Kept in index order, so comparing lists also checks track order.
        for (int i = 0; i < playlist.size(); i++) urls.add(playlist.getUrl(i));
        return urls;
    }

    private String serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        // The "/" context answers every path, so /feed.xml is only a name.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
    }

    private static HttpHandler text(String body) {
        return exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The length sent is the byte count of the UTF-8 body, not its character count, so the
            // fixed-length response matches what is written.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }

    private static Playlist.PlaylistExpander feedAndTrack(String feedUrl) {
        // A feed entry of type "podcast" followed by a bundled "asset" track, so tests can see
        // where the feed's episodes land relative to a plain track.
        return new Playlist.PlaylistExpander("id", "Podcast").addTracks(new String[] {feedUrl, "track1.wav"},
                new String[] {"Feed", "One"}, new String[] {"", ""}, new String[] {"podcast", "asset"});
    }

    @Test
    public void expandTurnsTheBundledFeedIntoItsTracksAndSaves() {
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), expandAndSave());
        Playlist expanded = Audio498774_PlaylistManager.getLoadedPlaylist();
        // The bundled feed's entry is replaced by its two episodes, which follow the three plain
        // tracks.
        assertEquals(asList("track1.wav", "track2.wav", "track3.wav", "episode1.wav", "episode2.wav"), urls(expanded));
        assertEquals("Episode 2", expanded.getItem(4).title);
        // The asset folder set on the empty list survives expansion.
        assertEquals(FOLDER, expanded.assetFolder);
        assertTrue(new File(manager.getFilesDir(), FILE).exists());
        assertEquals(PlaylistStatus.SAVED, Audio498774_PlaylistManager.getStatus(manager));
    }

    @Test
    public void loadOfAFreshFileGivesTheSavedTracks() {
        expandAndSave();
        Playlist saved = Audio498774_PlaylistManager.getLoadedPlaylist();
        // A one-day limit; the file was just expanded, so it counts as fresh.
        assertEquals(asList("PLAYLIST_LOADED"), handle(load(FILE, DAY)));
        Playlist loaded = Audio498774_PlaylistManager.getLoadedPlaylist();
        // A new object read from the file, not the one left in memory, yet it has the same URLs,
        // titles and owner class.
        assertNotSame(saved, loaded);
        assertEquals(urls(saved), urls(loaded));
        assertEquals("Episode 1", loaded.getItem(3).title);
        assertEquals(saved.ownerClassName, loaded.ownerClassName);
    }

    @Test
    public void loadOfAMissingFileIsNotFound() {
        // A missing file gives NOT_LOADED with status NOT_FOUND and no ERROR broadcast.
        assertEquals(asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(load("missing.json", DAY)));
    }

    @Test
    public void fileExpandedLongerAgoThanMaxAgeIsStaleUnlessMaxAgeIsZero() {
        expandAndSave();
        // Moves the expansion time two days back in memory; the SAVE below writes this aged
        // timestamp to the file.
        Audio498774_PlaylistManager.getLoadedPlaylist().expandedAt -= 2 * DAY;
        assertEquals(asList("PLAYLIST_SAVED"), handle(intent("SAVE", FILE)));
        // Two days old against a one-day limit gives STALE.
        assertEquals(asList("PLAYLIST_NOT_LOADED:STALE"), handle(load(FILE, DAY)));
        // The same aged file loads through createLoadIntent, whose intent gets no MAX_AGE extra
        // from this test.
        assertEquals(asList("PLAYLIST_LOADED"), handle(Audio498774_PlaylistManager.createLoadIntent(manager, FILE)));
    }

    /** Each screen's manager: an expand reaches the player holding the list, a broken file fails, a cancel is told once. */
    @Test
    public void everyManagerHandsOnItsExpandedListAndReportsABrokenFileAndACancel() throws IOException {
        // One player service is shared by all eight managers and destroyed at the end.
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        // Audio498774's manager takes its list through setLoadedPlaylist where the others use
        // setCurrentPlaylist; both install the list that EXPAND works on.
        drive(Audio498752_PlaylistManager.class, "Audio498752", Audio498752_PlaylistManager::setCurrentPlaylist, player.get());
        drive(Audio498769_PlaylistManager.class, "Audio498769", Audio498769_PlaylistManager::setCurrentPlaylist, player.get());
        drive(Audio498770_PlaylistManager.class, "Audio498770", Audio498770_PlaylistManager::setCurrentPlaylist, player.get());
        drive(Audio498773_PlaylistManager.class, "Audio498773", Audio498773_PlaylistManager::setCurrentPlaylist, player.get());
        drive(Audio498774_PlaylistManager.class, "Audio498774", Audio498774_PlaylistManager::setLoadedPlaylist, player.get());
        drive(Audio498776_PlaylistManager.class, "Audio498776", Audio498776_PlaylistManager::setCurrentPlaylist, player.get());
        drive(Audio498777_PlaylistManager.class, "Audio498777", Audio498777_PlaylistManager::setCurrentPlaylist, player.get());
        drive(Audio498778_PlaylistManager.class, "Audio498778", Audio498778_PlaylistManager::setCurrentPlaylist, player.get());
        player.destroy();
    }

    private void drive(Class<? extends IntentService> type, String screen, Consumer<Playlist> setCurrent, AudioService player) throws IOException {
        // Each screen's manager uses its own action and broadcast head, so the receiver below
        // hears only that manager.
        String prefix = "com.velvinix.mp3bad.newmusic." + screen + ".PlaylistManager.";
        IntentService other = Robolectric.buildIntentService(type).create().get();
        // onHandleIntent is protected on IntentService, so it is called by reflection on the
        // manager built for this screen.
        Consumer<Intent> handle = intent -> ReflectionHelpers.callInstanceMethod(IntentService.class, other, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        List<String> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) filter.addAction(prefix + "broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered through the test manager's context; the local broadcast instance is per
        // application, so broadcasts from the other manager arrive here too.
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Strips everything up to the last dot of the action, so "…broadcast.ERROR" with
                // STATUS "CANCELLED_EXPANDING" becomes "Audio498752:ERROR:CANCELLED_EXPANDING".
                sent.add(screen + ":" + intent.getAction().replaceAll(".*\\.", "") + (status != null ? ":" + status : ""));
            }
        }, filter);
        Playlist.PlaylistExpander list = new Playlist.PlaylistExpander(manager);
        list.path = FOLDER;
        setCurrent.accept(list.build());
        player.setPlaylist(list.build());   // the same list, as the player got it
        Intent expand = withTrackArrays(new Intent(prefix + "action.EXPAND"));
        handle.accept(expand);
        shadowOf(Looper.getMainLooper()).idle();
        // Five tracks on the player's list: the three plain tracks plus the feed's two episodes,
        // as in the bundled expand test.
        assertEquals(5, player.getPlaylist().size());

        // A truncated JSON object, so the LOAD below fails with ERROR_LOADING rather than
        // NOT_FOUND.
        Files.write(new File(manager.getFilesDir(), "broken.json").toPath(), "{\"id\": ".getBytes());
        handle.accept(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", "broken.json"));
        // The cancel goes through onStartCommand, not onHandleIntent, and the expected list shows
        // that it turns the next EXPAND into a single ERROR with CANCELLED_EXPANDING and no
        // PLAYLIST_EXPANDED.
        other.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        handle.accept(expand);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly three broadcasts, in order: the first expand, the failed load, and one report of
        // the cancel.
        assertEquals(asList(screen + ":PLAYLIST_EXPANDED", screen + ":PLAYLIST_NOT_LOADED:ERROR_LOADING", screen + ":ERROR:CANCELLED_EXPANDING"), sent);
    }

    @Test
    public void expandsAFeedServedOverHttp() throws IOException {
        // The second item has no enclosure, so only "Live" becomes a track.
        Playlist playlist = feedAndTrack(serve(text("<rss><channel><title>Feed</title><item><title>Live</title>"
                + "<enclosure url=\"http://127.0.0.1/e1.mp3\"/></item><item><title>No audio</title></item></channel></rss>"))).build();
        // The episode takes the feed's place at index 0, ahead of the plain track.
        assertEquals(asList("http://127.0.0.1/e1.mp3", "track1.wav"), urls(playlist));
        assertEquals("Live", playlist.getItem(0).title);
        // An http enclosure becomes a REMOTE item.
        assertEquals(AudioItem.Type.REMOTE, playlist.getItem(0).type);
    }

    @Test
    public void malformedFeedBuildsNothing() throws IOException {
        // The title tag is never closed, so the feed does not parse and build() returns null for
        // the whole list, the plain track included.
        assertNull(feedAndTrack(serve(text("<rss><channel><item><title>Cut</item>"))).build());
    }

    @Test
    public void cancelCutsOffAFeedBeingRead() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The server answers only after the test: the read blocks until the cancel cuts it off.
        Playlist.PlaylistExpander expander = feedAndTrack(serve(exchange -> {
            // Signals that the request has reached the server, so the cancel below comes while the
            // read is blocked.
            requested.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }));
        // Starts non-null, so a null afterwards shows that build() returned null rather than never
        // finishing.
        Playlist[] built = {new Playlist()};
        Thread worker = new Thread(() -> built[0] = expander.build());
        worker.start();
        requested.await();
        expander.cancel();
        // Waits at most 5 s; if the cancel did not cut off the read, the worker is still alive and
        // the assertion below fails.
        worker.join(5000);
        // Released only after the join, so the server's answer cannot be what ended the read; it
        // also frees the handler thread before stopServer.
        release.countDown();
        assertFalse(worker.isAlive());
        assertNull(built[0]);
        assertTrue(expander.isCancelled());
    }
}
