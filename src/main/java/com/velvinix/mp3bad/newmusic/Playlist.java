package com.velvinix.mp3bad.newmusic;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of AudioItems with the current track, the shuffle and repeat modes and the
 * playback state last seen for it. Two playlists are the same playlist when their ids match.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** Why the playlist moves on: the user asked for the next track, or the current one ended. */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    public String id;
    public String title;
    /** The assets folder bundled tracks are read from. */
    public String assetFolder;
    /** The screen that shows this playlist: the notification reopens it. */
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final ArrayList<AudioItem> items = new ArrayList<>();
    /** The play order in shuffle mode: track indexes, each once. */
    private final ArrayList<Integer> order = new ArrayList<>();
    private int currentIndex = -1;

    Playlist() {
    }

    /** Whether the track arrays hold an entry that expands into several tracks (a podcast feed). */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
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
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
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
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, possibly loaded or expanded again: the ids match. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** This very object. */
    public boolean matches(Object other) {
        return this == other;
    }

    public boolean hasSameShuffle(Playlist other) {
        return other != null && order.equals(other.order);
    }

    /** Makes a new shuffle order that starts at the current track, so every track plays once from it. */
    public void shuffle() {
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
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
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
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
            position = (repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0);
        }
        currentIndex = indexAt(position);
    }

    private boolean shuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && order.size() == items.size();
    }

    private int positionOf(int index) {
        return shuffled() ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return shuffled() ? order.get(position) : position;
    }

    /** Builds a playlist from the four track arrays (files, titles, descriptions, types), one track an entry. */
    public static class PlaylistExpander {
        public String path;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;

        private final String id;
        private final String title;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        /** A screen's playlist: its id is its path. */
        public PlaylistExpander(Context context) {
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
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = (id != null ? id : path);
            playlist.title = title;
            playlist.assetFolder = path;
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A podcast entry is kept as one track here; the playlist managers expand it.
            playlist.items.addAll(items);
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
