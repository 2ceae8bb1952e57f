/*
 * Runs AudioScreenHost's shared checks on Audio270107 but overrides the unparsable-status-page
 * test, since this screen fails with a toast. It also adds a test that expanding the playlist
 * keeps its title and description.
 */
package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Audio270107 as the app runs it (the jobs every audio screen does are AudioScreenHost's tests). */
@RunWith(RobolectricTestRunner.class)
public class Audio270107Test extends AudioScreenHost<Audio270107>
{
	public Audio270107Test()
	{
		super(Audio270107.class, Audio270107_PlaylistManager.class, Audio270107_PlaylistManager::readStatus,
				Audio270107_PlaylistManager::getCurrentPlaylist, Audio270107_PlaylistManager::setCurrentPlaylist,
				"Bell|A short bell from the app's assets|audio270107_bell.wav",
				"Voice|From the module's playlist file|audio270107_voice.wav",
				"Downloaded bell|The same bell, from a web server|http://127.0.0.1:27107/audio270107_bell.wav",
				"Live radio|A live stream|http://127.0.0.1:27107/live");
		fileTags = "|artist: Band|year: 1999";
	}

	/** Here a status page that does not parse ends in the failure toast. */
	@Override
	@Test
	public void trackInfoOfAStatusPageThatDoesNotParse() throws Exception
	{
		start();
		// Serves a page with no stream status to the live row's request.
		page = "<html><body>Not a status page</body></html>";
		serve();
		askTrackInfo(3);
		background.runAll();
		idle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		// Neither dialog 3 nor dialog 2 is left open after the failure.
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
	}

	@Test
	public void expandingKeepsThePlaylistsTitleAndDescription()
	{
		start();
		broadcasts();
		// The refresh item starts the expand service; its intent is taken from the app's started
		// services instead of being run.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		Intent expand = shadowOf(app).getNextStartedService();
		Playlist list = Audio270107_PlaylistManager.getCurrentPlaylist();
		// Title and description are set on the current playlist after the intent is sent but
		// before it is handled.
		list.title = "Bells";
		list.description = "Short sounds";
		// Handling the intent must yield the expanded broadcast, then the saved one, in that
		// order.
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", manage(expand));
		Playlist expanded = Audio270107_PlaylistManager.getCurrentPlaylist();
		assertEquals("Bells", expanded.title);
		assertEquals("Short sounds", expanded.description);
	}
}
