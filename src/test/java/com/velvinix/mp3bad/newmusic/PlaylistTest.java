/*
 * Checks Playlist's playback order on a list of three tracks. It covers what advancing past the
 * last track does under each repeat mode, and that shuffle visits every track exactly once before
 * advance reports the end. It also covers when previous() wraps around from the first track.
 */
package com.velvinix.mp3bad.newmusic;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds three remote tracks, indexes 0 to 2 in array order, with both modes set on the
     * expander before build().
     */
    static Playlist threeTracks(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List").addTracks(
                new String[] {"http://127.0.0.1/one.mp3", "http://127.0.0.1/two.mp3", "http://127.0.0.1/three.mp3"},
                new String[] {"One", "Two", "Three"}, new String[] {"", "", ""}, new String[] {"remote", "remote", "remote"});
        expander.shuffleMode = shuffle;
        expander.repeatMode = repeat;
        return expander.build();
    }

    @Test
    public void endOfLastTrackFollowsRepeatMode() {
        Playlist off = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // With repeat OFF, the end of the last track returns false and leaves the index at 2.
        assertFalse(off.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, off.getCurrentIndex());
        // A manual skip still wraps to 0 with repeat OFF.
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.getCurrentIndex());

        Playlist one = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(2);
        // ONE_TRACK replays the same track when it ends, but a manual skip moves on.
        assertTrue(one.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, one.getCurrentIndex());

        Playlist all = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.advance(Playlist.AdvanceReason.END_OF_TRACK));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void shuffleOrderPlaysEveryTrackOnce() {
        Playlist list = threeTracks(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        Set<Integer> played = new HashSet<>();
        played.add(list.getCurrentIndex());
        // With repeat OFF, advance returns false once every track has played; each index must be
        // new, so a repeated track fails at once.
        while (list.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            assertTrue(played.add(list.getCurrentIndex()));
        }
        assertEquals(3, played.size());
    }

    @Test
    public void previousAtFirstTrackWrapsOnlyWhenRepeatingAll() {
        Playlist off = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // At index 0 with repeat OFF, previous stays on 0; with ALL_TRACKS it wraps to the last
        // index, 2.
        off.previous();
        assertEquals(0, off.getCurrentIndex());
        Playlist all = threeTracks(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }
}
