package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import java.io.OutputStream;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The error paths of Audio270107_PlaylistManager: each failure ends in its status and its broadcast. */
@RunWith(RobolectricTestRunner.class)
public class Audio270107_PlaylistManagerTest
{

	private static final String NAME = "com.mivorio.dev662530.app753284.Audio270107.PlaylistManager";
	private static final String EXTRA = "com.mivorio.dev662530.app753284.PlaylistManager.extra";

	private final Application app = RuntimeEnvironment.getApplication();
	private Audio270107_PlaylistManager manager;

	@Before
	public void start()
	{
		Audio270107_PlaylistManager.setCurrentPlaylist(null);
		manager = Robolectric.setupService(Audio270107_PlaylistManager.class);
	}

	private Intent handle(String action, String fileName, long maxAge)
	{
		Intent intent = new Intent(NAME + ".action." + action).putExtra(EXTRA + ".FILENAME", fileName);
		if (maxAge != 0)
		{
			intent.putExtra(EXTRA + ".MAX_AGE_MILLISECS", maxAge);
		}
		manager.onHandleIntent(intent);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals(Audio270107_PlaylistManager.readStatus(app).name(), last.getStringExtra(EXTRA + ".STATUS"));
		return last;
	}

	@Test
	public void loadThatFindsNoUsablePlaylistSaysWhy() throws Exception
	{
		assertEquals(NAME + ".broadcast.ERROR", handle("LOAD", "", 0).getAction());
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio270107_PlaylistManager.readStatus(app));

		assertEquals(NAME + ".broadcast.PLAYLIST_NOT_LOADED", handle("LOAD", "Audio270107_none.json", 0).getAction());
		assertEquals(PlaylistStatus.NOT_FOUND, Audio270107_PlaylistManager.readStatus(app));

		OutputStream out = app.openFileOutput("Audio270107_bad.json", Context.MODE_PRIVATE);
		out.write("not json".getBytes("UTF-8"));
		out.close();
		handle("LOAD", "Audio270107_bad.json", 0);
		assertEquals(PlaylistStatus.ERROR_LOADING, Audio270107_PlaylistManager.readStatus(app));

		new Playlist.PlaylistFile(PlaylistTest.playlist(1)).save(app, "Audio270107_old.json");
		Thread.sleep(5);
		Intent stale = handle("LOAD", "Audio270107_old.json", 1);
		assertEquals(NAME + ".broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals(PlaylistStatus.STALE, Audio270107_PlaylistManager.readStatus(app));
		assertNull(Audio270107_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void expandAndSaveWithoutAPlaylistOrNameAreErrors()
	{
		assertEquals(NAME + ".broadcast.ERROR", handle("EXPAND", "Audio270107_playlist.json", 0).getAction());
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio270107_PlaylistManager.readStatus(app));

		assertEquals(NAME + ".broadcast.ERROR", handle("SAVE", "Audio270107_playlist.json", 0).getAction());
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio270107_PlaylistManager.readStatus(app));

		Audio270107_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist(1));
		assertEquals(NAME + ".broadcast.ERROR", handle("SAVE", null, 0).getAction());
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio270107_PlaylistManager.readStatus(app));
	}

	@Test
	public void workAfterCancelIsCancelledAndKeepsThePlaylist()
	{
		Playlist playlist = PlaylistTest.playlist(1);
		Audio270107_PlaylistManager.setCurrentPlaylist(playlist);
		manager.onStartCommand(new Intent(NAME + ".action.CANCEL"), 0, 1);
		handle("EXPAND", "Audio270107_playlist.json", 0);
		// The cancel is told first; the expansion's own ERROR_EXPANDING follows.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent cancelled = sent.get(sent.size() - 2);
		assertEquals(NAME + ".broadcast.ERROR", cancelled.getAction());
		assertEquals("CANCELLED_EXPANDING", cancelled.getStringExtra(EXTRA + ".STATUS"));
		assertEquals(playlist.id, cancelled.getStringExtra(EXTRA + ".PLAYLIST_ID"));

		assertEquals(NAME + ".broadcast.ERROR", handle("LOAD", "Audio270107_none.json", 0).getAction());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio270107_PlaylistManager.readStatus(app));
		assertSame(playlist, Audio270107_PlaylistManager.getCurrentPlaylist());
	}
}
