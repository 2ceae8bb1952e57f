/*
 * Runs AudioScreenHost's shared checks on Audio270104 with chime tracks and leaves fileTags at the
 * host's value. It then checks dialog 3 with no track chosen.
 */
package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Audio270104 as the app runs it (the jobs every audio screen does are AudioScreenHost's tests). */
@RunWith(RobolectricTestRunner.class)
public class Audio270104Test extends AudioScreenHost<Audio270104>
{
	public Audio270104Test()
	{
		// Rows are title|description|uri; the two web rows use port 27104 on the loopback address.
		super(Audio270104.class, Audio270104_PlaylistManager.class, Audio270104_PlaylistManager::getStatus,
				Audio270104_PlaylistManager::getCurrentPlaylist, Audio270104_PlaylistManager::setCurrentPlaylist,
				"Chime|A short chime from the app's assets|audio270104_chime.wav",
				"Voice|From the module's playlist file|audio270104_voice.wav",
				"Downloaded chime|The same chime, from a web server|http://127.0.0.1:27104/audio270104_chime.wav",
				"Live radio|A live stream|http://127.0.0.1:27104/live");
	}

	@Test
	public void noTrackToLookUpClosesDialog3WithAToast()
	{
		start();
		screen.showDialog(3);
		// This test settles the screen with idle rather than pump, and this screen's toast text
		// differs from the other screens'.
		idle();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
	}
}
