/*
 * Runs AudioScreenHost's shared checks on Audio270106 and adds one test of failing track info. A
 * web file whose tags cannot be read and a live stream whose status page does not parse both fall
 * back to the title and description from the list.
 */
package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Audio270106 as the app runs it (the jobs every audio screen does are AudioScreenHost's tests). */
@RunWith(RobolectricTestRunner.class)
public class Audio270106Test extends AudioScreenHost<Audio270106>
{
	public Audio270106Test()
	{
		super(Audio270106.class, Audio270106_PlaylistManager.class, Audio270106_PlaylistManager::readStatus,
				Audio270106_PlaylistManager::getPlaylist, Audio270106_PlaylistManager::setPlaylist,
				"Track one|A short spoken track from the app's assets|audio270106_one.wav",
				"Track two|From the module's playlist file|audio270106_two.wav",
				"Tone from the web|A tone from a web server|http://127.0.0.1:27106/audio270106_tone.wav",
				"Live radio|A live stream|http://127.0.0.1:27106/live");
	}

	@Test
	public void trackInfoThatFailsShowsWhatTheListKnowsAndTheStreamIsNotAskedAgain() throws Exception
	{
		start();
		// Makes the retriever shadow throw for item 2's uri, so the tag read fails.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(item(2).uri), new IllegalArgumentException("no server"));
		// A page with no stream status, so the live stream's fetch yields nothing usable.
		page = "<html><body>Not a status page</body></html>";
		serve();
		// Only the description from the list appears, with no tag lines.
		assertEquals("Tone from the web|description: A tone from a web server", shownInfo(trackInfo(2, FileInfoTask.class)));
		assertEquals("Live radio|description: A live stream", shownInfo(trackInfo(3, MetadataFetchTask.class)));
		// The failing stream is remembered: the next info comes without a fetch.
		page = LIVE_PAGE;
		askTrackInfo(3);
		// Right after asking, dialog 3 is not up yet; it appears once the background work and the
		// main looper have run.
		assertNull(shadowOf(screen).getDialogById(3));
		background.runAll();
		idle();
		assertEquals("Live radio|description: A live stream", shownInfo(ShadowDialog.getLatestDialog()));
	}
}
