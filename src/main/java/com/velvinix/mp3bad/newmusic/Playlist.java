/*
 * Models a play queue: its AudioItems, the current index, and a separate shuffle order that
 * advance() and previous() step through when shuffling. Positions in the play order are turned
 * into track indexes by positionOf and indexAt, which build a shuffle order on demand when one is
 * missing or stale. PlaylistExpander builds a playlist from the resource string arrays, replacing
 * podcast entries with the enclosures read from their RSS feeds. PlaylistLoader writes a playlist
 * to a private JSON file and reads it back. Both helpers keep a volatile state so another thread
 * can cancel a running expansion or load.
 */
package com.velvinix.mp3bad.newmusic;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of AudioItems with the current track, the shuffle and repeat modes and the
 * playback state last seen for it. Two playlists are the same playlist when their ids match.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    public String id;
    public String title;
    /** The assets folder bundled tracks are read from. */
    public String assetFolder;
    /** The screen that shows this playlist: the notification reopens it. */
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the playlist was built, that is expanded: saved with it, it is the playlist managers' max-age test. */
    public long expandedAt = System.currentTimeMillis();

    private final ArrayList<AudioItem> items = new ArrayList<>();
    /** The play order in shuffle mode: track indexes, each once. */
    private final ArrayList<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; it is the value for an empty list.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** Whether the track arrays hold an entry that expands into several tracks (a podcast feed). */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        // Only indexes present in both arrays are checked, so arrays of different lengths do not
        // throw.
        int count = Math.min(types.length, res.getStringArray(filesRes).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.Type.parse(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Called before a playlist is handed to the service; playlists share no cached state, so nothing is kept. */
    public static void clearCache() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null for out-of-range indexes, including -1, so getCurrentItem is null when
        // there is no current track.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked; an invalid index makes getCurrentItem return null, and advance() then
        // starts again from the first position.
        currentIndex = index;
    }

    public boolean isCurrentTrack(int index) {
        return index == currentIndex;
    }

    /** The url of the track at index, which is also its key in the audio cache. */
    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /** The index of the first track with this url, or -1. */
    public int indexOf(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Entries with a null url are skipped, and a null argument never matches.
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, possibly loaded or expanded again: the ids match. */
    public boolean isSamePlaylist(Playlist other) {
        // A playlist with a null id matches nothing, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** This very object. */
    public boolean matches(Object other) {
        return this == other;
    }

    public boolean hasSameShuffle(Playlist other) {
        // Compares the shuffle orders element by element; two sequential playlists that never
        // shuffled both have empty orders and count as equal.
        return other != null && order.equals(other.order);
    }

    /** Makes a new shuffle order that starts at the current track, so every track plays once from it. */
    public void shuffle() {
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Shuffling produces one permutation of all indexes, so every track appears exactly once.
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf selects remove(Object); remove(int) would drop the element at that
            // position instead. With four tracks and current 2, [3,0,2,1] becomes [3,0,1] and then
            // [2,3,0,1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track as the modes say. At the end of a track ONE_TRACK stays on it; past
     * the last track the list starts again when repeating all tracks or when the user asked.
     *
     * @return false when there is no next track to play.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only when the track ended by itself; a manual skip still moves on.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track, positionOf gives -1 and the play starts at position 0. With three
        // tracks in sequence and current 2, position 3 is past the end: in OFF mode at the end of
        // a track this returns false, while a manual skip goes round to 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track; at the first one it goes round to the last only when repeating all tracks. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // With three tracks at the first position, ALL_TRACKS goes to position 2, while the
            // other modes stay at position 0.
            position = (repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0);
        }
        currentIndex = indexAt(position);
    }

    /** In shuffle mode with no order for the current tracks (a mode set straight onto a loaded list), one is made first. */
    private boolean shuffled() {
        // A size mismatch means the order was built for other items, or never built, so it is made
        // again starting from the current track.
        if (shuffleMode == ShuffleMode.SHUFFLE && order.size() != items.size()) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    private int positionOf(int index) {
        return shuffled() ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // In shuffle mode the position indexes the order list; otherwise the position is the track
        // index itself.
        return shuffled() ? order.get(position) : position;
    }

    /** Builds a playlist from the four track arrays (files, titles, descriptions, types), one track an entry. */
    public static class PlaylistExpander {
        public String path;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final String id;
        private final String title;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        /** A screen's playlist: its id is its path. */
        public PlaylistExpander(Context context) {
            // The context is not used; with a null id, build() uses path as the id.
            this(null, null);
        }

        /** A new build of the playlist with this id and title. */
        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                // Each of titles, descriptions and types needs at least as many entries as files,
                // or this throws ArrayIndexOutOfBoundsException.
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // An explicit id wins; otherwise the asset path identifies the playlist.
            playlist.id = (id != null ? id : path);
            playlist.title = title;
            playlist.assetFolder = path;
            playlist.ownerClassName = ownerClassName;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Each podcast entry becomes its feed's tracks; a feed that can't be read, or a cancel, builds nothing.
            if (!expand()) {
                return null;
            }
            playlist.items.addAll(items);
            // A non-empty build starts at its first track.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        /**
         * Both fields are volatile because cancel() runs on another thread while expand() and
         * readFeed() run on the building thread.
         */
        private volatile PlaylistLoader.FileState state = PlaylistLoader.FileState.PENDING;
        private volatile HttpURLConnection connection;

        public boolean isPending() {
            return state == PlaylistLoader.FileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.FileState.CANCELLED;
        }

        /** Stops the expansion: a feed being read is cut off and build() returns null. */
        public void cancel() {
            state = PlaylistLoader.FileState.CANCELLED;
            // Read into a local so that readFeed clearing the field between the null check and
            // disconnect() cannot cause a NullPointerException.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        /** Replaces each podcast entry with the tracks its feed's enclosures name; false when cancelled or failed. */
        private boolean expand() {
            // A cancel that came before the expansion started stays CANCELLED, so the expansion
            // ends with false.
            if (!isCancelled()) {
                state = PlaylistLoader.FileState.RUNNING;
            }
            ArrayList<AudioItem> tracks = new ArrayList<>();
            try {
                for (AudioItem item : items) {
                    if (item.type.isExpandable()) {
                        tracks.addAll(readFeed(item.url));
                    } else {
                        tracks.add(item);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // A failure caused by a cancel keeps the CANCELLED state instead of being reported
                // as FAILED.
                if (!isCancelled()) {
                    state = PlaylistLoader.FileState.FAILED;
                }
            } catch (RuntimeException e) {
                // A connection cut off by cancel() can also fail with a runtime error.
                if (!isCancelled()) {
                    // Runtime errors that were not caused by a cancel are thrown on to the caller
                    // of build().
                    throw e;
                }
            }
            // Anything other than RUNNING here means failed or cancelled, including a cancel that
            // arrived after the last feed was read.
            if (state != PlaylistLoader.FileState.RUNNING) {
                return false;
            }
            // The builder's items are replaced only after every feed was read, so a failure leaves
            // the original entries.
            items.clear();
            items.addAll(tracks);
            state = PlaylistLoader.FileState.DONE;
            return true;
        }

        /** An RSS feed from the web, or bundled under the asset folder like the asset tracks. */
        private ArrayList<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            InputStream in;
            if (URLUtil.isNetworkUrl(url)) {
                // Stored in the field before the blocking read, so that cancel() can disconnect it
                // and unblock getInputStream or the parse.
                connection = (HttpURLConnection) new URL(url).openConnection();
                in = connection.getInputStream();
            } else {
                in = AndromoApplication.getAppContext().getAssets().open(path + "/" + url);
            }
            ArrayList<AudioItem> tracks = new ArrayList<>();
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the XML declaration.
                parser.setInput(in, null);
                String title = null, description = null, enclosure = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                        // Resetting at each item start drops the channel's own title and the
                        // previous item's fields.
                        title = description = enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && "title".equals(parser.getName())) {
                        title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "description".equals(parser.getName())) {
                        description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(parser.getName())) {
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && enclosure != null) {
                        // The track type follows the enclosure url, so a relative enclosure is
                        // treated as an asset.
                        tracks.add(new AudioItem(enclosure, title, description,
                                URLUtil.isNetworkUrl(enclosure) ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET));
                    }
                }
            } finally {
                in.close();
                // Cleared so that a later cancel() does not disconnect a connection that is
                // already finished.
                connection = null;
            }
            return tracks;
        }
    }

    /** Saves a playlist as JSON in the app's private files and reads it back; a cancel marks it CANCELLED. */
    public static class PlaylistLoader {
        /**
         * States of the expansion or the file operation; CANCELLED, once set, is never overwritten
         * by these classes.
         */
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile FileState state = FileState.PENDING;
        /** The expansion time of the playlist read. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        /** Reads the playlist saved under filename; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            // A cancel that came before the load stays in effect, and the method then returns
            // without parsing.
            if (!isCancelled()) {
                state = FileState.RUNNING;
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // openFileInput throws FileNotFoundException when no playlist was saved under that
            // name.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The cancel check stops copying between buffers, and the stream is still closed
                // by try-with-resources.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    text.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                playlist = new Playlist();
                // optString with a null fallback keeps missing text fields null instead of empty.
                playlist.id = json.optString("id", null);
                playlist.title = json.optString("title", null);
                playlist.assetFolder = json.optString("assetFolder", null);
                playlist.ownerClassName = json.optString("ownerClassName", null);
                // An unknown mode name throws IllegalArgumentException and a missing key throws
                // JSONException; both end in FAILED.
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // A missing expandedAt also fails the load, since getLong throws.
                playlist.expandedAt = timestamp = json.getLong("expandedAt");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    playlist.items.add(new AudioItem(item.optString("url", null), item.optString("title", null),
                            item.optString("description", null), AudioItem.Type.valueOf(item.getString("type"))));
                }
                // The saved file holds no current track or shuffle order, so a loaded playlist
                // always starts at its first track in sequence.
                playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
                state = FileState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
            }
        }

        /** The playlist read by load(). */
        public Playlist toPlaylist(Context context) {
            // Null until a load succeeds, unless the playlist was passed to the constructor; a
            // failed load that created a Playlist still returns that partial one.
            return playlist;
        }

        /**
         * Needs a playlist from the constructor or an earlier load; the file is overwritten each
         * time.
         */
        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("assetFolder", playlist.assetFolder).put("ownerClassName", playlist.ownerClassName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("expandedAt", playlist.expandedAt).put("items", items);
                // Written as UTF-8, which load() decodes with the same charset.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON errors are wrapped so callers deal only with IOException.
                throw new IOException(e);
            }
            // Reached only when writing and closing the file succeeded.
            state = FileState.DONE;
        }
    }
}
