/*
 * A single HttpServer on a free loopback port serves three paths to every test: a short song, an
 * HTML page behind an mp3 name, and a long body paced by two latches. Before each test a fresh
 * AudioCacheService is created and a local receiver is registered, which records the short names
 * of cache broadcasts. Assertions then compare the sequence of events. A download takes two steps:
 * the service's start command leads it to start a FileDownloader intent, which the test captures
 * and runs itself. The main looper is then idled so the broadcasts arrive. Saving and loading the
 * cache map follow the same capture-and-run pattern with AudioCacheSaver and AudioCacheLoader.
 */
package com.velvinix.mp3bad.newmusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** Drives AudioCacheService by its intents and binder against a loopback http server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the extra keys, joined with names such as FROM_URI, AUTOPLAY and FILENAME.
     */
    static final String X = "com.velvinix.mp3bad.newmusic.extra.";
    static final byte[] SONG = "ID3 tiny song".getBytes();
    /**
     * 2048 * 1024 = 2,097,152 bytes, so the long body declares 3 * 2,097,152 = 6,291,456 bytes.
     */
    static final int CHUNK = 2048 * 1024;
    static HttpServer server;
    static String base;
    /**
     * Static so the server's handler threads see the latches; the cancel test creates new ones
     * before it requests the long body.
     */
    static CountDownLatch firstChunkSent, rest;

    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pooled executor lets the long handler block on its latch without holding up other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        serve("/song.mp3", "audio/mpeg", SONG);
        serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
        server.createContext("/long.mp3", x -> {   // a chunk, a wait for the test, then two chunks more
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The full three-chunk length is declared up front, so the client keeps reading after
            // the first chunk.
            x.sendResponseHeaders(200, 3L * CHUNK);
            try (OutputStream out = x.getResponseBody()) {
                out.write(new byte[CHUNK]);
                out.flush();
                firstChunkSent.countDown();
                // Waits at most 10 s for the test; after a timeout the remaining bytes are written
                // anyway.
                rest.await(10, TimeUnit.SECONDS);
                out.write(new byte[2 * CHUNK]);
            } catch (Exception stopped) {
            }
            x.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void serve(String path, String type, byte[] body) {
        server.createContext(path, x -> {
            x.getResponseHeaders().set("Content-Type", type);
            // The declared length is exactly the body's, so each answer is complete.
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    Application app;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    List<String> events = new ArrayList<>();
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The greedy pattern removes everything up to the last dot, so
            // "com.velvinix.mp3bad.newmusic.AudioCache.broadcast.DOWNLOADED" is recorded as
            // "DOWNLOADED".
            events.add(intent.getAction().replaceAll(".*\\.", ""));
        }
    };

    @Before
    public void setUp() {
        // Every test sees external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // The service is only created; tests call onStartCommand themselves with their own start
        // ids.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"})
            filter.addAction("com.velvinix.mp3bad.newmusic.AudioCache.broadcast." + a);
        // The downloader's CANCELLED action is recorded too. The default category lets broadcasts
        // that carry it still match.
        filter.addAction(FileDownloader.CANCELLED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {   // the broadcast manager outlives a test
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The service is destroyed after the receiver is removed, so its teardown broadcasts are
        // not recorded into events.
        controller.destroy();
    }

    Intent request(String action, String url) {
        // An explicit intent to the service, carrying the action name after the cache's action
        // prefix and the url as FROM_URI.
        return new Intent("com.velvinix.mp3bad.newmusic.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", url);
    }

    /** Starts a DOWNLOAD and returns the FileDownloader intent the service started. */
    Intent startDownload(Intent request) {
        service.onStartCommand(request, 0, 1);
        Intent fetch = shadowOf(app).getNextStartedService();
        // The intent the service started must target FileDownloader, or the test fails here.
        assertEquals(FileDownloader.class.getName(), fetch.getComponent().getClassName());
        return fetch;
    }

    void download(Intent request) {
        Intent fetch = startDownload(request);
        // onHandleIntent runs the download on the test thread, so it has finished when this line
        // returns.
        Robolectric.buildIntentService(FileDownloader.class, fetch).create().get().onHandleIntent(fetch);
        // Idling the main looper delivers the broadcasts the download posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about 10 s, idling the looper each round; the
     * final assertion fails if the condition never held.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void downloadStoresTheServedBytesAndPlays() throws Exception {
        String url = base + "/song.mp3";
        // The PLAY intent is passed as the AUTOPLAY_INTENT; after the download it shows up as the
        // next started service.
        Intent play = new Intent("com.velvinix.mp3bad.newmusic.audio.action.PLAY").setClassName(app, "com.velvinix.mp3bad.newmusic.AudioService");
        download(request("DOWNLOAD", url).putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)));

        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), events);
        File file = new File(service.getPath(url));
        assertEquals(CacheSettings.getDirectory(), file.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        assertTrue(service.hasCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url).state);
        assertEquals(play.getAction(), shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() {
        // The query string gives this test its own url, so it has a separate cache entry.
        String url = base + "/song.mp3?again";
        download(request("DOWNLOAD", url));
        service.onStartCommand(request("DOWNLOAD", url), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ALREADY_IN_CACHE", events.get(events.size() - 1));
        // A cached url starts no new FileDownloader.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());   // no download notification left
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = base + "/song.mp3?delete";
        download(request("DOWNLOAD", url));
        File file = new File(service.getPath(url));
        service.onStartCommand(request("DELETE", url), 0, 2);
        // The deletion is reported later, so the test polls until "DELETED" arrives.
        await(() -> events.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.hasCached(url));
    }

    @Test
    public void htmlAnswerIsRefused() {
        String url = base + "/page.mp3";
        download(request("DOWNLOAD", url));
        // An HTML content type ends as ERROR right after DOWNLOADING, and no file is left at the
        // cache path.
        assertEquals(List.of("DOWNLOADING", "ERROR"), events);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        assertFalse(new File(service.getPath(url)).exists());
    }

    @Test
    public void cancelOverTheBinderStopsTheDownload() throws Exception {
        firstChunkSent = new CountDownLatch(1);
        rest = new CountDownLatch(1);
        String url = base + "/long.mp3";
        Intent fetch = startDownload(request("DOWNLOAD", url));
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, fetch).create();
        downloader.get().onStartCommand(fetch, 0, 1);   // runs on the downloader's own thread
        // Waiting for the first chunk makes sure the cancel arrives in the middle of the download.
        assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));
        File file = new File(service.getPath(url));

        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service.onBind(new Intent());
        // cancelDownload starts a cancel intent, which is taken from the started services and
        // handed to the running downloader.
        binder.serviceRef.get().cancelDownload(url);
        Intent cancel = shadowOf(app).getNextStartedService();
        downloader.get().onStartCommand(cancel, 0, 2);
        // Releasing the latch lets the server handler finish, whether its remaining writes succeed
        // or fail.
        rest.countDown();

        // one CANCELLED answers the request, the other ends the running download
        await(() -> Collections.frequency(events, "CANCELLED") == 2);
        assertFalse(file.exists());
        // After a cancel the partial file is gone and the item's state is CANCELLED.
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertFalse(service.hasCached(url));
    }

    @Test
    public void cancelWithNoExtrasIsAnswered() {
        Robolectric.buildIntentService(FileDownloader.class).create().get()
                .onStartCommand(new Intent(FileDownloader.CANCEL_DOWNLOAD_ACTION), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("CANCELLED"), events);
    }

    @Test
    public void downloadMadeBeforeTheFirstSelectionStaysInTheSelectedMap() {
        String url = base + "/song.mp3?early";
        download(request("DOWNLOAD", url));
        // Selecting a map after the download must keep the entry the download made.
        service.selectCache("first.dat");
        assertTrue(service.hasCached(url));
    }

    @Test
    public void savedMapLoadsBack() throws Exception {
        String url = base + "/song.mp3?saved";
        service.selectCache("saved.dat");
        // Selecting the map starts a load, which is taken off here, so the next started service is
        // the saver.
        shadowOf(app).getNextStartedService();   // the load of a map not saved yet
        download(request("DOWNLOAD", url));
        Intent save = shadowOf(app).getNextStartedService();   // saved once the last download ends
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);

        // Clearing the stored map means getCache below can only return what the loader read from
        // the file.
        AudioCacheService.putCache("saved.dat", null);
        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "saved.dat");
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        AudioCacheMap loaded = AudioCacheService.getCache("saved.dat");
        // The loaded map must match the service on three points: the url is downloaded, its path
        // is the same, and its status is DOWNLOADED.
        assertTrue(loaded.isDownloaded(url));
        assertEquals(service.getPath(url), loaded.getPath(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(url));
    }
}
