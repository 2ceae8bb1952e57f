/*
 * Checks that Playlist.PlaylistExpander turns a playlist-file entry into its tracks: an m3u from
 * the assets, and one served over local HTTP whose relative entries resolve against its own URL.
 * expand() always passes the playlist file first and an asset track second, as parallel arrays of
 * file, title, description and type. A missing file and a cancelled expander both build null.
 */
package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistExpanderTest
{

	private static Playlist expand(String file)
	{
		// The expected folder Audio274339 is the part of this path before the slash.
		return new Playlist.PlaylistExpander("Audio274339/playlist", "Core")
				.expand(new String[] { file, "x.wav" }, new String[] { "List", "X" }, new String[] { "d", "dx" },
						new String[] { "playlist", "asset" })
				.build();
	}

	@Test
	public void assetPlaylistFileExpandsIntoItsTracks()
	{
		// The screens make a Context expander before the manager expands; it lends the assets.
		new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		Playlist playlist = expand("more.m3u");
		// more.m3u yields one track, and x.wav adds a second.
		assertEquals(2, playlist.size());
		AudioItem track = playlist.getItem(0);
		assertEquals("track_two.wav", track.uri);
		assertTrue(track.isAsset());
		// The title comes from the m3u, while the description is the one given for the entry that
		// named the file.
		assertEquals("Track two", track.title);
		assertEquals("d", track.description);
		assertEquals("X", playlist.getItem(1).title);
		assertEquals("Audio274339", playlist.folder);

		// A playlist asset that cannot be read makes the whole build null, not a shorter list.
		assertNull(expand("missing.m3u"));
		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("Audio274339/playlist", "Core");
		cancelled.cancel();
		// After cancel(), build() returns null even for empty input.
		assertNull(cancelled.expand(new String[0], new String[0], new String[0], new String[0]).build());
	}

	@Test
	public void playlistFileAtUrlResolvesRelativeEntriesAgainstIt() throws Exception
	{
		// Port 0 lets the system pick a free port, which is read back from getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/lists/a.m3u", exchange -> {
			// Three entries: a relative song with a positive length, a URL with length -1, and an
			// absolute file path.
			byte[] body = "#EXTINF:5,Song\nsong.mp3\n#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live\n/sdcard/file.wav\n".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
			Playlist playlist = expand(base + "a.m3u");
			// song.mp3 resolves against the directory of the list's URL.
			assertEquals(base + "song.mp3", playlist.getUri(0));
			assertTrue(playlist.getItem(0).isDownloadable());
			assertEquals(AudioItem.Type.STREAM, playlist.getItem(1).type);
			// The entry with length -1 is expected as a live STREAM, and the absolute path as a
			// FILE titled by its file name.
			assertTrue(playlist.getItem(1).type.isLive());
			assertEquals(AudioItem.Type.FILE, playlist.getItem(2).type);
			assertEquals("file.wav", playlist.getItem(2).title);
		}
		finally
		{
			// Stops at once, even when an assertion failed.
			server.stop(0);
		}
	}

}
