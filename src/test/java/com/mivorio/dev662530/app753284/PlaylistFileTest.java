/*
 * Checks that Playlist.PlaylistFile writes a playlist to the app's files as JSON and reads it back
 * into a separate Playlist with the same content, and how load reports a missing or unreadable
 * file. load() runs before toPlaylist(), which returns null after a failed load. Each test uses
 * its own file names.
 */
package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest
{

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void savedPlaylistLoadsBackWithItsTracksIndexAndModes() throws IOException
	{
		// Three asset tracks from PlaylistTest's helper, hence folder Audio1 and title List.
		Playlist playlist = PlaylistTest.playlist(3);
		playlist.setCurrentIndex(1);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.author = "Author";
		// Taken before saving, so the stored timestamp must be at or after it.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistFile(playlist).save(context, "core_playlist.json");

		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(context, "core_playlist.json");
		Playlist loaded = file.toPlaylist(context);
		// After a good load, the file is neither running, cancelled nor failed.
		assertFalse(file.hasFailed() || file.isCancelled() || file.isRunning());
		assertTrue(file.timestamp >= before);
		// A new object that matches the original by content.
		assertNotSame(playlist, loaded);
		assertTrue(loaded.matches(playlist));
		assertEquals("Audio1", loaded.folder);
		assertEquals("List", loaded.title);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals("Author", loaded.author);
		assertTrue(loaded.getItem(2).isAsset());
	}

	@Test
	public void missingFileIsNotFoundAndAnyOtherFileIsAnError() throws IOException
	{
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		try
		{
			file.load(context, "core_missing.json");
			fail();
		}
		catch (FileNotFoundException expected)
		{
		}
		assertNull(file.toPlaylist(context));

		OutputStream out = context.openFileOutput("core_bad.json", Context.MODE_PRIVATE);
		// Well-formed JSON holding only an id, so the file exists but does not load as a playlist.
		out.write("{\"id\":\"x\"}".getBytes("UTF-8"));
		out.close();
		file = new Playlist.PlaylistFile();
		try
		{
			file.load(context, "core_bad.json");
			fail();
		}
		catch (FileNotFoundException e)
		{
			fail();
		}
		catch (IOException expected)
		{
		}
		assertTrue(file.hasFailed());
		assertNull(file.toPlaylist(context));
	}

}
