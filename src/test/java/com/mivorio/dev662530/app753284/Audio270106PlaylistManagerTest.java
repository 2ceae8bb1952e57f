package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Audio270106's playlist manager when a job can't be done: what it broadcasts and the status it keeps. */
@RunWith(RobolectricTestRunner.class)
public class Audio270106PlaylistManagerTest
{
	static final String FILE = "Audio270106_playlist.json";

	final Application app = RuntimeEnvironment.getApplication();
	String last;

	@Before
	public void listen()
	{
		IntentFilter filter = new IntentFilter(Audio270106_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio270106_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audio270106_PlaylistManager.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				last = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + " "
						+ intent.getStringExtra(Audio270106_PlaylistManager.EXTRA_STATUS);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/** Runs one job; returns its last broadcast ("ACTION STATUS") and checks the kept status says the same. */
	String run(ServiceController<Audio270106_PlaylistManager> manager, String action, String filename, long maxAge)
	{
		Intent intent = new Intent(action, null, app, Audio270106_PlaylistManager.class);
		intent.putExtra(Audio270106_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio270106_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
		manager.withIntent(intent).get().onHandleIntent(intent);
		shadowOf(Looper.getMainLooper()).idle();
		if (!last.startsWith("PLAYLIST_LOADED"))
			assertEquals(last, last.substring(last.indexOf(' ') + 1), Audio270106_PlaylistManager.readStatus(app).name());
		return last;
	}

	String run(String action, String filename, long maxAge)
	{
		return run(Robolectric.buildService(Audio270106_PlaylistManager.class).create(), action, filename, maxAge);
	}

	void write(String text) throws IOException
	{
		try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE))
		{
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	@Test
	public void loadReportsWhyNothingWasLoaded() throws Exception
	{
		String load = Audio270106_PlaylistManager.ACTION_LOAD;
		assertEquals("ERROR ERROR_LOADING", run(load, "", 0));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(load, FILE, 0));
		write("not a playlist");
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(load, FILE, 0));

		// A playlist saved two days ago is stale for a one-day limit; with no limit it loads.
		new Playlist.PlaylistFile(new Playlist.PlaylistExpander("Audio270106/old", "old").build()).save(app, FILE);
		JSONObject json = new JSONObject(new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
		write(json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L).toString());
		assertEquals("PLAYLIST_NOT_LOADED STALE", run(load, FILE, 86400000L));
		assertEquals("PLAYLIST_LOADED null", run(load, FILE, 0));
		assertEquals("Audio270106/old", Audio270106_PlaylistManager.getPlaylist().id);
		assertEquals(PlaylistStatus.FRESH, Audio270106_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandAndSaveWithoutAPlaylistFailAndACancelStopsLaterJobs()
	{
		Audio270106_PlaylistManager.setPlaylist(null);
		assertEquals("ERROR ERROR_EXPANDING", run(Audio270106_PlaylistManager.ACTION_EXPAND, FILE, 0));
		assertEquals("ERROR ERROR_SAVING", run(Audio270106_PlaylistManager.ACTION_SAVE, FILE, 0));

		ServiceController<Audio270106_PlaylistManager> manager = Robolectric.buildService(Audio270106_PlaylistManager.class).create();
		manager.withIntent(new Intent(Audio270106_PlaylistManager.ACTION_CANCEL)).startCommand(0, 1);
		assertEquals("ERROR CANCELLED_LOADING", run(manager, Audio270106_PlaylistManager.ACTION_LOAD, FILE, 0));
	}
}
