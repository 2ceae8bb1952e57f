/*
 * Runs AudioScreenHost's shared checks on Audio274339. It adds a test that a player which cannot
 * open its source shows an error, and that a tap on a row past the end does nothing.
 */
package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Audio274339 as the app runs it (the jobs every audio screen does are AudioScreenHost's tests). */
@RunWith(RobolectricTestRunner.class)
public class Audio274339Test extends AudioScreenHost<Audio274339>
{
	public Audio274339Test()
	{
		super(Audio274339.class, Audio274339_PlaylistManager.class, Audio274339_PlaylistManager::getSavedStatus,
				Audio274339_PlaylistManager::getCurrentPlaylist, Audio274339_PlaylistManager::setCurrentPlaylist,
				"Track one|A short spoken track from the app's assets|track_one.wav",
				"Track two|From the module's playlist file|track_two.wav",
				"Tone from the web|A tone from a web server|http://127.0.0.1:27433/tone.wav",
				"Live radio|A live stream|http://127.0.0.1:27433/live");
	}

	@Test
	public void aFailedPlayerShowsItsErrorAndAnItemOutOfRangeDoesNothing()
	{
		// Registered before start, so the media player shadow throws IOException as soon as the
		// web row's uri is set.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:27433/tone.wav"), new IOException("no server"));
		start();
		tap(2);
		assertTrue(service().isStopped());
		assertTrue(text(R.id.track_title), text(R.id.track_title).contains("Unable to play"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		// Clears the recorded actions so the next assertion sees only what the out-of-range tap
		// does.
		actions.clear();
		// Index 9 is past the four rows, so no action is recorded and item(9) is null.
		screen.onTrackClick(9);
		pump();
		assertEquals("[]", actions.toString());
		assertNull(item(9));
	}
}
