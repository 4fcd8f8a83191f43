/*
 * Checks how Playlist moves its current index on advance and rewind. Each case builds a small
 * all-asset playlist with a chosen repeat and shuffle mode and walks its index, asserting both the
 * boolean result of every move and where the index lands.
 */
package com.evravel.djopusterbaruoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/**
 * Advance and rewind of a playlist under its repeat and shuffle modes.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds count ASSET tracks named t0.wav, t1.wav and so on. The titles are passed again as the
     * descriptions, and the two-argument expander is used, so no Context is needed.
     */
    private static Playlist playlist(int count, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
            types[i] = "ASSET";
        }
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander("Audio612130/p", "P");
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.addTracks(files, titles, titles, types).build();
    }

    @Test
    public void sequentialFollowsRepeatMode() {
        // Under OFF, both ends stop: rewind at 0 returns false, and after reaching index 2 a
        // further advance returns false and leaves the index at 2. Rewind still moves back from
        // there.
        Playlist off = playlist(3, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.rewind());
        assertTrue(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        assertFalse(off.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, off.getCurrentIndex());
        assertTrue(off.rewind());
        assertEquals(1, off.getCurrentIndex());

        // ALL_TRACKS wraps both ways: rewind from 0 goes to 2, and advance from 2 goes back to 0.
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        assertTrue(all.rewind());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());

        // ONE_TRACK plays a finished track again; the user moves on.
        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        // On the last track, a COMPLETED advance returns true but stays at 2, while a MANUAL
        // advance wraps to 0.
        one.setCurrentIndex(2);
        assertTrue(one.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEachTrackOnceARound() {
        Playlist off = playlist(6, Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // The index is set before shuffle, and played[0] is asserted to be 4, so the current track
        // leads the shuffled order.
        off.setCurrentIndex(4);
        off.shuffle();
        int[] played = new int[6];
        played[0] = off.getCurrentIndex();
        Set<Integer> seen = new HashSet<Integer>();
        seen.add(played[0]);
        // Five more completed advances give six indices; six distinct values in seen prove no
        // track repeats within a round.
        for (int i = 1; i < 6; i++) {
            assertTrue(off.advance(Playlist.AdvanceReason.COMPLETED));
            played[i] = off.getCurrentIndex();
            seen.add(played[i]);
        }
        assertEquals(4, played[0]);
        assertEquals(6, seen.size());
        // At the end of the round with OFF, even a manual advance returns false.
        assertFalse(off.advance(Playlist.AdvanceReason.MANUAL));
        // rewind retraces the same order
        for (int i = 4; i >= 0; i--) {
            // Five rewinds land on played[4] down to played[0]; a sixth then returns false.
            assertTrue(off.rewind());
            assertEquals(played[i], off.getCurrentIndex());
        }
        assertFalse(off.rewind());

        // Only the repeat mode changes; the same shuffled order is kept, so rewind from its first
        // track wraps to played[5] and advance wraps back to played[0].
        off.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(off.rewind());
        assertEquals(played[5], off.getCurrentIndex());
        assertTrue(off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(played[0], off.getCurrentIndex());
    }
}
