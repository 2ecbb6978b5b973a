/*
 * An immutable set of status-page figures, plus one shared EMPTY instance whose numbers are 0 and
 * whose title is empty.
 */
package com.velvinix.mp3bad.newmusic;

/**
 * The figures of a stream server's status page (7.html): current listeners, status, peak,
 * max, unique listeners, bitrate and song title.
 */
public class TrackResult {

    /**
     * Built once; a page whose figures are all zero still yields a different object, so a
     * reference check tells it apart from EMPTY.
     */
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /**
     * The arguments follow the page's comma order: "12,1,40,99,9,128," means 12 listeners, status
     * 1, peak 40, max 99, 9 unique and bitrate 128.
     */
    TrackResult(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared result that stands for no figures; the screens compare it by reference. */
    public static TrackResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
