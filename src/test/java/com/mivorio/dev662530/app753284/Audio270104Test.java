package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mivorio.dev662530.app753284.AudioService.PlaybackState;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The Audio270104 screen as the home screen opens it, with its playlist manager and the player. */
@RunWith(RobolectricTestRunner.class)
public class Audio270104Test
{
	static final String MANAGER = "com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.";

	private final PausedExecutorService background = new PausedExecutorService();
	private Application app;
	private ServiceController<AudioService> player;

	@Before
	public void setUp()
	{
		ShadowPausedAsyncTask.overrideExecutor(background);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		app = RuntimeEnvironment.getApplication();
		player = Robolectric.buildService(AudioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.get().onBind(null));
	}

	/** Runs what the screen started, as Android would: the manager's intents, then the player's actions. */
	void run()
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if (intent.getComponent().getClassName().equals(Audio270104_PlaylistManager.class.getName()))
				Robolectric.buildService(Audio270104_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			else if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
				player.withIntent(intent).startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	ActivityController<Audio270104> open()
	{
		Intent intent = HomeTest.click(Robolectric.setupActivity(Activity000.class), "Audio 270104");
		ActivityController<Audio270104> controller = Robolectric.buildActivity(Audio270104.class, intent).setup();
		run();
		return controller;
	}

	static RecyclerView list(Audio270104 screen)
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	static List<String> titles(Audio270104 screen)
	{
		TrackAdapter adapter = (TrackAdapter) list(screen).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getItemCount(); i++)
			titles.add(((AudioItem) adapter.getItem(i)).title);
		return titles;
	}

	static String text(Audio270104 screen, int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	void click(Audio270104 screen, int id)
	{
		screen.findViewById(id).performClick();
		run();
	}

	List<String> broadcasts()
	{
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (intent.getAction().startsWith(MANAGER))
				actions.add(intent.getAction().substring(MANAGER.length() + "broadcast.".length())
						+ (intent.hasExtra(Audio270104_PlaylistManager.EXTRA_STATUS)
								? " " + intent.getStringExtra(Audio270104_PlaylistManager.EXTRA_STATUS) : ""));
		shadowOf(app).clearBroadcastIntents();
		return actions;
	}

	@Test
	public void homeOpensTheListAndTheButtonsDriveThePlayer()
	{
		Audio270104 screen = open().get();
		assertEquals("[Chime, Voice, Downloaded chime, Live radio]", titles(screen).toString());

		list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
		run();
		AudioService service = player.get();
		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals("Voice", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(screen, R.id.pause);
		assertEquals(PlaybackState.Paused, service.getState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// The current time blinks while paused.
		int shown = screen.findViewById(R.id.time_current).getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shown != screen.findViewById(R.id.time_current).getVisibility());

		click(screen, R.id.play);
		assertEquals(PlaybackState.Playing, service.getState());
		click(screen, R.id.next);
		assertEquals("Downloaded chime", service.getCurrentItem().title);
		click(screen, R.id.prev);
		assertEquals("Voice", service.getCurrentItem().title);
		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		run();
		assertEquals(PlaybackState.Stopped, service.getState());
	}

	@Test
	public void seekBarShowsAndMovesThePosition()
	{
		Audio270104 screen = open().get();
		list(screen).findViewHolderForAdapterPosition(0).itemView.performClick();
		run();
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(60000, seekBar.getMax());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals("0:02", text(screen, R.id.time_current));

		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, player.get().getPosition() / 1000);
		assertEquals("0:30", text(screen, R.id.time_current));
		assertEquals("1:00", text(screen, R.id.time_total));
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept()
	{
		Audio270104 screen = open().get();
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
		Audio270104 next = open().get();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
		shadowOf(next).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.get().getShuffleMode());
		shadowOf(next).clickMenuItem(R.id.repeat_mode_off);
		click(next, R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void managerExpandsSavesAndLoadsTheListAndRefreshExpandsItAgain()
	{
		ActivityController<Audio270104> first = open();
		Audio270104 screen = first.get();
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
		assertTrue(app.getFileStreamPath("Audio270104_playlist.json").exists());

		// Refresh shows progress on its menu item until the manager has expanded the list again.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		android.view.MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		run();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
		assertEquals(4, titles(screen).size());
		// An expand that fails ends the progress too.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		shadowOf(app).getNextStartedService();
		Audio270104_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("[ERROR ERROR_EXPANDING]", manage("EXPAND", "Audio270104_playlist.json").toString());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(refresh.isActionViewExpanded());

		// Leaving saves the list; the next start loads it (and writes it back) instead of expanding it.
		first.pause().stop().destroy();
		run();
		assertEquals("[PLAYLIST_SAVED]", broadcasts().toString());
		Audio270104_PlaylistManager.setCurrentPlaylist(null);
		Audio270104 next = open().get();
		assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", broadcasts().toString());
		assertEquals("[Chime, Voice, Downloaded chime, Live radio]", titles(next).toString());
	}

	/** Sends one intent to a new manager and returns its broadcasts. */
	List<String> manage(String action, String filename)
	{
		Intent intent = new Intent(MANAGER + "action." + action, null, app, Audio270104_PlaylistManager.class);
		if (filename != null)
			intent.putExtra(Audio270104_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio270104_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 60000L);
		Robolectric.buildService(Audio270104_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
		return broadcasts();
	}

	@Test
	public void managerReportsWhatItCannotDo() throws Exception
	{
		assertEquals("[ERROR ERROR_LOADING]", manage("LOAD", null).toString());
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", manage("LOAD", "none.json").toString());
		java.io.FileOutputStream out = app.openFileOutput("bad.json", 0);
		out.write("not json".getBytes());
		out.close();
		assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", manage("LOAD", "bad.json").toString());
		Audio270104_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("[ERROR ERROR_EXPANDING]", manage("EXPAND", "x.json").toString());
		assertEquals("[ERROR ERROR_SAVING]", manage("SAVE", "x.json").toString());
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio270104_PlaylistManager.getStatus(app));

		// A saved list older than the limit is stale; a cancelled manager loads nothing.
		Audio270104_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("Audio270104/p", "P").build());
		assertEquals("[PLAYLIST_SAVED]", manage("SAVE", "p.json").toString());
		Thread.sleep(5);
		Intent stale = new Intent(MANAGER + "action.LOAD", null, app, Audio270104_PlaylistManager.class)
				.putExtra(Audio270104_PlaylistManager.EXTRA_FILENAME, "p.json")
				.putExtra(Audio270104_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L);
		Audio270104_PlaylistManager manager = Robolectric.buildService(Audio270104_PlaylistManager.class, stale).create().get();
		manager.onHandleIntent(stale);
		assertEquals("[PLAYLIST_NOT_LOADED STALE]", broadcasts().toString());
		manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 2);
		manager.onHandleIntent(stale);
		assertEquals("[ERROR CANCELLED_LOADING]", broadcasts().toString());
	}

	/** Long-presses a row and picks "Track info"; returns the shown texts of dialog 2 once the fetch is done. */
	String trackInfo(Audio270104 screen, int position)
	{
		// Android prepares a managed dialog at every showDialog; Robolectric's activity only when it creates one.
		screen.removeDialog(2);
		list(screen).findViewHolderForAdapterPosition(position).itemView.performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertTrue(shadowOf(screen).getDialogById(3).isShowing());
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen).getDialogById(3));
		return shownInfo(screen);
	}

	static String shownInfo(Audio270104 screen)
	{
		Dialog info = shadowOf(screen).getDialogById(2);
		assertTrue(info.isShowing());
		String texts = "";
		for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
				R.id.shoutcast_text, R.id.description_text})
		{
			TextView view = (TextView) info.findViewById(id);
			if (view.getVisibility() == View.VISIBLE)
				texts += (texts.isEmpty() ? "" : "|") + view.getText();
		}
		return texts;
	}

	@Test
	public void trackInfoOfALiveStreamAnAssetAndAFile() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 27104), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		Audio270104 screen = open().get();
		try
		{
			assertEquals("Live radio\n\nBand - Song|Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
					+ "Max listeners: 100\nBitrate: 128 kbps|A live stream", trackInfo(screen, 3));
		}
		finally
		{
			server.stop(0);
		}
		((android.support.v7.app.AlertDialog) shadowOf(screen).getDialogById(2)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(screen.showingTrackInfo);
		assertEquals("Chime|A short chime from the app's assets", trackInfo(screen, 0));
		assertEquals("Downloaded chime|The same chime, from a web server", trackInfo(screen, 2));
		// With the stream's server down there is only what the list knows.
		assertEquals("Live radio|A live stream", trackInfo(screen, 3));
		// With no track to look up, dialog 3 closes with a toast.
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recreationKeepsTheTrackTheListAndTheTrackInfo()
	{
		ActivityController<Audio270104> controller = open();
		list(controller.get()).findViewHolderForAdapterPosition(1).itemView.performClick();
		run();
		trackInfo(controller.get(), 0);
		Audio270104 screen = controller.recreate().get();
		run();
		// Android shows the managed dialog again on its own; Robolectric's activity leaves that to the test.
		assertTrue(screen.showingTrackInfo);
		screen.showDialog(2);
		assertEquals("Chime|A short chime from the app's assets", shownInfo(screen));
		assertEquals("Voice", text(screen, R.id.track_title));
		assertEquals(4, titles(screen).size());
		assertTrue(list(screen).findViewHolderForAdapterPosition(1).itemView.isActivated());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}
}
