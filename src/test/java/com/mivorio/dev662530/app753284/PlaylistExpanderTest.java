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
		return new Playlist.PlaylistExpander("core_sample/playlist", "Core")
				.expand(new String[] { file, "x.wav" }, new String[] { "List", "X" }, new String[] { "d", "dx" },
						new String[] { "playlist", "asset" })
				.build();
	}

	@Test
	public void assetPlaylistFileExpandsIntoItsTracks()
	{
		// The screens make a Context expander before the manager expands; it lends the assets.
		new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		Playlist playlist = expand("core_sample.m3u");
		assertEquals(4, playlist.size());
		AudioItem tone = playlist.getItem(0);
		assertEquals("core_sample_tone.wav", tone.uri);
		assertTrue(tone.isAsset());
		assertEquals("Core sample tone", tone.title);
		assertEquals("d", tone.description);
		assertTrue(playlist.getItem(1).type.isLive());
		assertEquals("http://127.0.0.1:8000/core_sample", playlist.getUri(1));
		assertEquals(AudioItem.Type.FILE, playlist.getItem(2).type);
		assertEquals("core_sample.wav", playlist.getItem(2).title);
		assertEquals("X", playlist.getItem(3).title);
		assertEquals("core_sample", playlist.folder);

		assertNull(expand("core_missing.m3u"));
		Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("core_sample/playlist", "Core");
		cancelled.cancel();
		assertNull(cancelled.expand(new String[0], new String[0], new String[0], new String[0]).build());
	}

	@Test
	public void playlistFileAtUrlResolvesRelativeEntriesAgainstIt() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/lists/a.m3u", exchange -> {
			byte[] body = "#EXTINF:5,Song\nsong.mp3\n#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live\n".getBytes("UTF-8");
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
			assertEquals(base + "song.mp3", playlist.getUri(0));
			assertTrue(playlist.getItem(0).isDownloadable());
			assertEquals(AudioItem.Type.STREAM, playlist.getItem(1).type);
		}
		finally
		{
			server.stop(0);
		}
	}

}
