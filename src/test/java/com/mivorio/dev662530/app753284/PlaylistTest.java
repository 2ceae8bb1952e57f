/*
 * Checks how Playlist moves its current index: advance and previous under each repeat mode, and
 * through a shuffled order. playlist(n) builds n asset tracks, t0.wav to t(n-1).wav, in folder
 * Audio1 with title List; PlaylistFileTest reuses it. A new playlist starts with no current track.
 */
package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mivorio.dev662530.app753284.Playlist.AdvanceReason;
import com.mivorio.dev662530.app753284.Playlist.RepeatMode;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{

	static Playlist playlist(int count)
	{
		String[] files = new String[count], types = new String[count];
		for (int i = 0; i < count; i++)
		{
			files[i] = "t" + i + ".wav";
			types[i] = "asset";
		}
		// File names double as titles and descriptions.
		return new Playlist.PlaylistExpander("Audio1/list", "List").expand(files, files, files, types).build();
	}

	@Test
	public void repeatModesDecideWhereAdvanceAndPreviousGo()
	{
		Playlist playlist = playlist(3);
		// -1 means no current track; indexes out of range give null items.
		assertEquals(-1, playlist.getCurrentIndex());
		assertNull(playlist.getItem(-1));
		assertNull(playlist.getItem(3));
		assertNull(playlist.getCurrentItem());
		// Index 3 is past the end of three tracks, so the index stays -1.
		playlist.setCurrentIndex(3);
		assertEquals(-1, playlist.getCurrentIndex());
		// From no track, a manual advance goes to the first.
		assertTrue(playlist.advance(AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());

		playlist.setCurrentIndex(2);
		// With repeat OFF, an automatic advance at the last track fails and keeps the index.
		assertFalse(playlist.advance(AdvanceReason.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats on an automatic advance, but a manual advance still moves on: 1 goes
		// to 2.
		assertTrue(playlist.advance(AdvanceReason.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(1);
		assertTrue(playlist.advance(AdvanceReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps 2 forward to 0, and previous wraps 0 back to 2.
		assertTrue(playlist.advance(AdvanceReason.AUTOMATIC));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = RepeatMode.OFF;
		playlist.setCurrentIndex(0);
		// With OFF, previous at the first track fails and keeps it.
		assertFalse(playlist.previous());
		assertEquals("t0.wav", playlist.getCurrentItem().uri);
	}

	@Test
	public void shufflePlaysEveryTrackOnceFromTheCurrentOneAndKeepsTheRows()
	{
		Playlist playlist = playlist(5);
		// Track 2 is current when shuffle() runs, so the shuffled order starts there.
		playlist.setCurrentIndex(2);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		Set<Integer> played = new HashSet<Integer>();
		played.add(2);
		int steps = 0;
		// Four automatic advances reach the other four tracks; the fifth fails with repeat OFF.
		while (playlist.advance(AdvanceReason.AUTOMATIC))
		{
			played.add(playlist.getCurrentIndex());
			steps++;
		}
		assertEquals(4, steps);
		assertEquals(5, played.size());
		// Previous walks the shuffled order back to track 2 and stops there.
		for (int i = 0; i < 4; i++)
			assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());
		assertFalse(playlist.previous());
		// Shuffling leaves each row's URI at its own index.
		assertEquals("t3.wav", playlist.getUri(3));
	}

}
