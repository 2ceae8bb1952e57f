package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio270106 as the app runs it: opened from the home screen, with its playlist manager and the
 * playback service running what the screen starts, and its live stream's server on 127.0.0.1:27106.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio270106Test
{
	static final String URL_TRACK = "http://127.0.0.1:27106/audio270106_tone.wav";

	final Application app = RuntimeEnvironment.getApplication();
	final List<String> actions = new ArrayList<String>();
	final PausedExecutorService background = new PausedExecutorService();
	ServiceController<AudioService> audio;
	ActivityController<Audio270106> controller;
	Audio270106 screen;
	HttpServer server;
	volatile String statusPage = "<html><body>7,1,20,50,5,128,Band - Song</body></html>";

	@Before
	public void setUp()
	{
		// Every track lasts 3 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowPausedAsyncTask.overrideExecutor(background);
		Intent bind = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
		audio = Robolectric.buildService(AudioService.class, bind).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(bind));
	}

	/** Serves the live stream's status page on 127.0.0.1:27106, waiting (bounded) while another test run holds the port. */
	void serve() throws Exception
	{
		for (int tries = 0; server == null; tries++)
		{
			try
			{
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 27106), 0);
			}
			catch (BindException e)
			{
				if (tries == 100)
					throw e;
				Thread.sleep(100);
			}
		}
		server.createContext("/7.html", exchange -> {
			byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop(0);
	}

	/** Runs what the screen started (the manager's intents, the service's actions, the info tasks) until nothing is left. */
	void pump()
	{
		for (int id = 1; ; id++)
		{
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null)
				return;
			if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
				audio.withIntent(intent).startCommand(0, id);
			else if (intent.getComponent().getClassName().equals(Audio270106_PlaylistManager.class.getName()))
			{
				actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
				Robolectric.buildIntentService(Audio270106_PlaylistManager.class, intent).create().handleIntent();
			}
		}
	}

	Audio270106 start()
	{
		Intent intent = HomeTest.click(Robolectric.setupActivity(Activity000.class), "Audio 270106");
		controller = Robolectric.buildActivity(Audio270106.class, intent).setup();
		screen = controller.get();
		pump();
		return screen;
	}

	RecyclerView list()
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	String text(int id)
	{
		return text(screen.getWindow().getDecorView(), id);
	}

	void click(int id)
	{
		screen.findViewById(id).performClick();
		pump();
	}

	void tap(int position)
	{
		list().getChildAt(position).performClick();
		pump();
	}

	void menu(int id)
	{
		shadowOf(screen).clickMenuItem(id);
		pump();
	}

	/** Long-presses the row and picks "Track info"; returns the dialog then shown. */
	Dialog trackInfo(int position)
	{
		// Robolectric prepares a managed dialog only when it creates it (Android does at every showDialog).
		screen.removeDialog(2);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		list().getChildAt(position).createContextMenu(menu);
		assertEquals("Track info", menu.getItem(0).getTitle().toString());
		screen.onContextItemSelected(menu.getItem(0));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		pump();
		return ShadowDialog.getLatestDialog();
	}

	String pref(String key)
	{
		return app.getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	AudioService service()
	{
		return audio.get();
	}

	@Test
	public void theListShowsItsTracks()
	{
		start();
		RecyclerView list = list();
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Track one", text(list.getChildAt(0), R.id.row_title));
		// The playlist file's entry, expanded by the manager.
		assertEquals("Track two", text(list.getChildAt(1), R.id.row_title));
		assertEquals("A live stream", text(list.getChildAt(3), R.id.row_description));
	}

	@Test
	public void tappingATrackPlaysIt()
	{
		start();
		tap(0);
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		assertEquals("Track one", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(list().getChildAt(0).isActivated());
	}

	@Test
	public void pausePlayNextPreviousAndStop()
	{
		start();
		tap(0);
		click(R.id.pause);
		assertTrue(service().isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// The current time blinks while paused.
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotSame(before, time.getVisibility());

		click(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.next);
		assertEquals("Track two", text(R.id.track_title));
		assertTrue(list().getChildAt(1).isActivated());
		click(R.id.prev);
		assertEquals("Track one", text(R.id.track_title));

		menu(R.id.stop);
		assertTrue(service().isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void nextAndPreviousMoveTheListWhileThisPlaylistIsNotPlaying()
	{
		start();
		service().setPlaylist(null);
		click(R.id.next);
		assertTrue(list().getChildAt(0).isActivated());
		click(R.id.next);
		assertTrue(list().getChildAt(1).isActivated());
		click(R.id.prev);
		assertTrue(list().getChildAt(0).isActivated());
		assertTrue(service().isStopped());
	}

	@Test
	public void theSeekBarFollowsAndSeeks()
	{
		start();
		tap(0);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(3000, seekBar.getMax());
		assertEquals("0:03", text(R.id.time_total));

		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		shadowOf(Looper.getMainLooper()).idle();
		// The shadow player's clock runs on a few ms between the calls.
		assertEquals(1500, service().getPosition(), 50);
		assertEquals("0:01", text(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2500, seekBar.getProgress(), 50);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenu()
	{
		start();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));

		String[] toasts = { "Repeating the current song", "Repeating all songs", "Repeat is off" };
		String[] modes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
		for (int i = 0; i < 3; i++)
		{
			click(R.id.indicator_repeat);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], pref("REPEAT_MODE"));
		}

		menu(R.id.shuffle_mode_on);
		menu(R.id.repeat_mode_all);
		assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
		assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
		Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void theManagerSavesThePlaylistAndLoadsItOnTheNextStart()
	{
		start();
		assertEquals("[LOAD, EXPAND]", actions.toString());
		assertEquals(PlaylistStatus.SAVED, Audio270106_PlaylistManager.readStatus(app));
		tap(2);
		controller.pause().stop().destroy();
		pump();
		assertEquals("[LOAD, EXPAND, SAVE]", actions.toString());

		actions.clear();
		start();
		assertEquals("[LOAD, SAVE]", actions.toString());
		assertEquals(4, list().getAdapter().getItemCount());
		assertTrue(list().getChildAt(2).isActivated());
	}

	@Test
	public void refreshReExpandsThePlaylist()
	{
		start();
		Object before = ((TrackAdapter) list().getAdapter()).getItem(1);
		actions.clear();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(MenuItemCompat.isActionViewExpanded(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
		pump();
		assertEquals("[EXPAND]", actions.toString());
		Object after = ((TrackAdapter) list().getAdapter()).getItem(1);
		assertNotSame(before, after);
		assertEquals("Track two", ((AudioItem) after).title);
		assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServersStatus() throws Exception
	{
		serve();
		start();
		Dialog dialog = trackInfo(3);
		assertTrue(dialog.isShowing());
		assertEquals("Live radio\n\nBand - Song", text(dialog.getWindow().getDecorView(), R.id.title_text));
		String status = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
		assertTrue(status, status.startsWith("Stream is online\nListeners: 7 (5 unique)\nPeak listeners: 20"));
		assertTrue(status, status.endsWith("Bitrate: 128 kbps"));
		assertEquals("A live stream", text(dialog.getWindow().getDecorView(), R.id.description_text));
	}

	@Test
	public void trackInfoOfAnAssetAndOfAFile()
	{
		start();
		Dialog dialog = trackInfo(0);
		assertEquals("Track one", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("A short spoken track from the app's assets", text(dialog.getWindow().getDecorView(), R.id.description_text));
		dialog.dismiss();

		dialog = trackInfo(2);
		assertTrue(dialog.isShowing());
		assertEquals("Tone from the web", text(dialog.getWindow().getDecorView(), R.id.title_text));
	}

	@Test
	public void trackInfoThatFailsShowsOnlyTheTitleAndTheStreamIsNotAskedAgain() throws Exception
	{
		serve();
		statusPage = "<html><body>not a status page</body></html>";
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(URL_TRACK), new IllegalArgumentException("no server"));
		start();
		Dialog dialog = trackInfo(2);
		assertEquals("Tone from the web", text(dialog.getWindow().getDecorView(), R.id.title_text));
		dialog.dismiss();

		dialog = trackInfo(3);
		assertEquals("Live radio", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		dialog.dismiss();
		// The failing stream is remembered: the next info comes without a fetch.
		statusPage = "<html><body>7,1,20,50,5,128,Band - Song</body></html>";
		dialog = trackInfo(3);
		assertEquals("Live radio", text(dialog.getWindow().getDecorView(), R.id.title_text));
	}

	@Test
	public void recreationKeepsTheListTheStateAndTheOpenTrackInfo() throws Exception
	{
		serve();
		start();
		tap(1);
		Dialog before = trackInfo(3);
		controller.recreate();
		screen = controller.get();
		pump();
		assertEquals(4, list().getAdapter().getItemCount());
		assertTrue(list().getChildAt(1).isActivated());
		assertEquals("Track two", text(R.id.track_title));
		assertTrue(service().isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// Robolectric keeps managed dialogs out of the saved state; Android shows dialog 2 again as here.
		assertTrue(screen.showingTrackInfo);
		screen.showDialog(2);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotSame(before, dialog);
		assertEquals("Live radio\n\nBand - Song", text(dialog.getWindow().getDecorView(), R.id.title_text));
	}
}
