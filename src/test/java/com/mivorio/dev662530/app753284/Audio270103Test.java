/*
 * Runs AudioScreenHost's shared checks against Audio270103, whose manager is reached through
 * readStatus, getCurrentPlaylist and setCurrentPlaylist. It adds a test of the track-info dialog
 * opened with no track.
 */
package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Audio270103 as the app runs it (the jobs every audio screen does are AudioScreenHost's tests). */
@RunWith(RobolectricTestRunner.class)
public class Audio270103Test extends AudioScreenHost<Audio270103>
{
	public Audio270103Test()
	{
		super(Audio270103.class, Audio270103_PlaylistManager.class, Audio270103_PlaylistManager::readStatus,
				Audio270103_PlaylistManager::getCurrentPlaylist, Audio270103_PlaylistManager::setCurrentPlaylist,
				"Tone|A short tone from the app's assets|audio270103_tone.wav",
				"Voice|From the module's playlist file|audio270103_voice.wav",
				"Downloaded tone|The same tone, from a web server|http://127.0.0.1:27103/audio270103_tone.wav",
				"Live radio|A live stream|http://127.0.0.1:27103/live");
		// Sets the host's fileTags to artist and year entries for this screen.
		fileTags = "|artist: Band|year: 1999";
	}

	@Test
	public void noTrackToLookUpClosesDialog3WithAToast()
	{
		start();
		// Opening dialog 3 without a chosen track must leave no such dialog and show the failure
		// toast once pump has run the pending work.
		screen.showDialog(3);
		pump();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}
}
