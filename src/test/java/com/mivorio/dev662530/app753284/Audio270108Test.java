/*
 * Runs only AudioScreenHost's shared checks on Audio270108, with no tests of its own and the
 * host's default fileTags.
 */
package com.mivorio.dev662530.app753284;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio270108 as the app runs it (the jobs every audio screen does are AudioScreenHost's tests). */
@RunWith(RobolectricTestRunner.class)
public class Audio270108Test extends AudioScreenHost<Audio270108>
{
	public Audio270108Test()
	{
		// Rows are title|description|uri; unlike the other screens, this one names its web file
		// chime.wav with no screen prefix.
		super(Audio270108.class, Audio270108_PlaylistManager.class, Audio270108_PlaylistManager::readStatus,
				Audio270108_PlaylistManager::getCurrentPlaylist, Audio270108_PlaylistManager::setCurrentPlaylist,
				"Chime|A short chime from the app's assets|audio270108_chime.wav",
				"Spoken track|From the module's playlist file|audio270108_voice.wav",
				"Chime from the web|A chime from a web server|http://127.0.0.1:27108/chime.wav",
				"Live radio|A live stream|http://127.0.0.1:27108/live");
	}
}
