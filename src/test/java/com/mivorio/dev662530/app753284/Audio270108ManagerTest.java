package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

/**
 * Audio270108_PlaylistManager: LOAD, EXPAND and SAVE as the screen drives them, with their
 * broadcasts, and the manager's error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio270108ManagerTest extends Audio270108Host
{

	static final String PREFIX = "com.mivorio.dev662530.app753284.Audio270108.PlaylistManager.";
	static final String EXTRA = "com.mivorio.dev662530.app753284.PlaylistManager.extra.";

	/** The manager's broadcasts heard: "PLAYLIST_LOADED", "ERROR ERROR_SAVING", … */
	final List<String> heard = new ArrayList<String>();

	@Before
	public void listen()
	{
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
			filter.addAction(PREFIX + "broadcast." + name);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String status = intent.getStringExtra(EXTRA + "STATUS");
				heard.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
		// The manager's playlist is shared by the whole process; each test starts without one.
		Audio270108_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void theScreenSavesThePlaylistAndLoadsItOnTheNextStart()
	{
		start();
		assertEquals("[LOAD, EXPAND]", actions.toString());
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", heard.toString());
		tap(2);
		controller.pause().stop().destroy();
		pump();
		assertEquals(PlaylistStatus.SAVED, Audio270108_PlaylistManager.readStatus(app));

		actions.clear();
		heard.clear();
		start();
		// The loaded playlist is saved again at once (the screen's PLAYLIST_LOADED handler).
		assertEquals("[LOAD, SAVE]", actions.toString());
		assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", heard.toString());
		assertEquals(4, list().getAdapter().getItemCount());
		assertTrue(list().getChildAt(2).isActivated());
	}

	@Test
	public void anUnreadablePlaylistFileIsExpandedAgain() throws IOException
	{
		try (FileOutputStream out = app.openFileOutput("Audio270108_playlist.json", Context.MODE_PRIVATE))
		{
			out.write("not a playlist".getBytes());
		}
		start();
		assertEquals("[LOAD, EXPAND]", actions.toString());
		assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", heard.get(0));
		assertEquals(4, list().getAdapter().getItemCount());
	}

	/** Runs one intent on a new manager, after the given CANCEL if any. */
	void run(String action, String filename, Intent cancel)
	{
		Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio270108_PlaylistManager.class);
		if (filename != null)
			intent.putExtra(EXTRA + "FILENAME", filename);
		IntentServiceController<Audio270108_PlaylistManager> manager = Robolectric.buildIntentService(Audio270108_PlaylistManager.class, intent).create();
		if (cancel != null)
			manager.get().onStartCommand(cancel, 0, 1);
		manager.handleIntent();
	}

	@Test
	public void theManagersErrorPaths()
	{
		// Nothing to expand or save, no file name to load from, and a load that was cancelled.
		run("EXPAND", "Audio270108_playlist.json", null);
		run("SAVE", "Audio270108_playlist.json", null);
		run("LOAD", "", null);
		run("LOAD", "Audio270108_playlist.json", new Intent(PREFIX + "action.CANCEL"));
		assertEquals("[ERROR ERROR_EXPANDING, ERROR ERROR_SAVING, ERROR ERROR_LOADING, ERROR CANCELLED_LOADING]", heard.toString());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio270108_PlaylistManager.readStatus(app));
	}
}
