/*
 * Runs AudioScreenHost's shared checks against Audio270099 with four tracks. It adds one test of
 * the track-info dialog opened with no track chosen.
 */
package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Audio270099 as the app runs it (the jobs every audio screen does are AudioScreenHost's tests). */
@RunWith(RobolectricTestRunner.class)
public class Audio270099Test extends AudioScreenHost<Audio270099>
{
	public Audio270099Test()
	{
		// Each track row is title|description|uri; the last two rows point at the loopback address
		// on port 27099.
		super(Audio270099.class, Audio270099_PlaylistManager.class, Audio270099_PlaylistManager::getStatus,
				Audio270099_PlaylistManager::getPlaylist, Audio270099_PlaylistManager::setPlaylist,
				"Tone|A short tone from the app's assets|audio270099_tone.wav",
				"Voice|From the module's playlist file|audio270099_voice.wav",
				"Downloaded tone|The same tone, from a web server|http://127.0.0.1:27099/audio270099_tone.wav",
				"Live radio|A live stream|http://127.0.0.1:27099/live");
		// Replaces the host's fileTags with artist and year entries.
		fileTags = "|artist: Band|year: 1999";
	}

	@Test
	public void noTrackToLookUpClosesDialog3WithAToast()
	{
		start();
		// Dialog 3 is shown directly, so there is no chosen track; the screen must close the
		// dialog and show a toast instead.
		screen.showDialog(3);
		pump();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}
}
