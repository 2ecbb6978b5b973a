/*
 * Robolectric tests for the track-info tasks. MetadataTask reads a stream server's status page,
 * which a local HttpServer serves. AssetInfoTask and CoverArtLoader read tags through the shadowed
 * MediaMetadataRetriever, and SetRingtoneService copies a bundled track and makes it the
 * notification sound. Every callback appends to the shared answers list, which tests read by
 * position. Each task's get() waits for the background work, and idling the main looper then
 * delivers the callback, so both steps must happen before answers is read.
 */
package com.velvinix.mp3bad.newmusic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Kept in a field so stop can shut it after each test; it stays null in tests that never call
     * fetch.
     */
    private HttpServer server;
    /**
     * Entries arrive in call order: a TrackResult, a TrackInfo, or for onError the url followed by
     * the code, which puts an error code at index 1.
     */
    private final List<Object> answers = new ArrayList<>();

    @After
    public void stop() {
        // A delay of 0 closes the server at once without waiting for open exchanges.
        if (server != null) server.stop(0);
    }

    /** Serves 7.html with the status and body given, runs a MetadataTask on a stream of that server. */
    private String fetch(int status, String page) throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress when the
        // stream url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            // The length sent is the byte count of the UTF-8 body, not the string length, so
            // multibyte characters would still arrive whole.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        // The only context served is /7.html, so the 200-status tests pass only if MetadataTask
        // turns this /;stream.mp3 url into a request for that page.
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        MetadataTask task = new MetadataTask(new MetadataTask.LoadCallback() {
            @Override public void onLoaded(TrackResult result) { answers.add(result); }
            @Override public void onError(String url, int code) { answers.add(url); answers.add(code); }
        });
        // get() blocks until the background work ends; idling the looper then runs the main-thread
        // work that calls onLoaded or onError.
        task.execute(stream).get();
        shadowOf(Looper.getMainLooper()).idle();
        return stream;
    }

    @Test
    public void streamStatusPageGivesItsFigures() throws Exception {
        // The fields come in order: current, online, peak, max, unique and bitrate, then the
        // title. The title keeps its own comma, so only the first six commas split, and &amp;
        // comes back as &.
        fetch(200, "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Band &amp; Co - Song, Part 2</body></html>");
        TrackResult result = (TrackResult) answers.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.online);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        assertEquals("Band & Co - Song, Part 2", result.getSongTitle());
    }

    @Test
    public void pageThatIsNoStatusPageFailsWithMinusOne() throws Exception {
        // A body without the comma-separated figures is reported through onError with -1, together
        // with the stream url rather than the page url.
        String stream = fetch(200, "<html><body>It works!</body></html>");
        assertEquals(stream, answers.get(0));
        assertEquals(-1, answers.get(1));
    }

    @Test
    public void figureThatIsNoNumberFailsWithMinusOne() throws Exception {
        fetch(200, "<body>12,1,forty,100,9,128,Song</body>");
        assertEquals(-1, answers.get(1));
    }

    @Test
    public void serverErrorFailsWithMinusThree() throws Exception {
        // A 404 status gives -3, a code distinct from the -1 given for a malformed page.
        String stream = fetch(404, "<html><body>Not found</body></html>");
        assertEquals(stream, answers.get(0));
        assertEquals(-3, answers.get(1));
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio498774/playlist_869205_647135_498774/track1.wav");
        // The shadow keys metadata by data source, so this source must equal the one AssetInfoTask
        // builds from the same descriptor, offset and length.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Quiet");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        new AssetInfoTask(info -> answers.add(info)).execute(file).get();
        shadowOf(Looper.getMainLooper()).idle();
        TrackInfo info = (TrackInfo) answers.get(0);
        assertEquals("Quiet", info.title);
        assertEquals("Nobody", info.artist);
        // No album was registered, so that tag comes back null rather than empty.
        assertNull(info.album);
        assertEquals("2001", info.year);
        assertEquals("Ambient", info.genre);
    }

    @Test
    public void unreadableTrackGivesNoTags() throws Exception {
        String url = "http://127.0.0.1:9/broken.mp3";
        // The registered exception makes the shadowed setDataSource throw for this url, so the
        // loader sees an unreadable track.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        // The marker at index 0 lets the size check prove exactly one callback ran, with its null
        // answer landing at index 1.
        answers.add("before");
        new CoverArtLoader(info -> answers.add(info)).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    /** The system media store, which Robolectric lacks: it files one row and knows it is audio. */
    public static class MediaStore extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, 7); }
        @Override public String getType(Uri uri) { return "audio/mpeg"; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    @Test
    public void bundledTrackBecomesTheNotificationSound() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaStore store = new MediaStore();
        // The same store is registered under both authorities, so whichever form the service's
        // resolver asks for reaches it.
        ShadowContentResolver.registerProviderInternal("media", store);
        ShadowContentResolver.registerProviderInternal("0@media", store);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        // The category lets the filter also match a broadcast that carries the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent intent) { answers.add(intent.getAction()); }
        }, filter);

        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem("track1.wav", "First Light", "", AudioItem.Type.ASSET))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio498774/playlist_869205_647135_498774")
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        // handleIntent runs the service's work synchronously on the test thread. Idling afterwards
        // flushes anything the service posted to the main looper.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // The service copies the track into the public notifications directory under its own file
        // name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "track1.wav");
        // The copy's size must equal the bundled asset's, which shows the whole file was written.
        assertEquals(8044, Files.size(copy.toPath()));
        assertEquals(Uri.parse("content://media/external/audio/media/7"),
                RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(SetRingtoneService.RINGTONE_SET, answers.get(0));
    }
}
