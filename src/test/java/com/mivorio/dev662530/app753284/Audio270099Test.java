package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev662530.app753284.AudioService.PlaybackState;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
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
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio270099 screen as the app runs it: opened from home, its playlist manager and the player
 * service run on the intents the screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio270099Test
{
	private static final String MANAGER = "com.mivorio.dev662530.app753284.Audio270099.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev662530.app753284.PlaylistManager.extra.";

	private final PausedExecutorService background = new PausedExecutorService();
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private ActivityController<Audio270099> controller;
	private Audio270099 screen;
	private HttpServer server;

	@Before
	public void setUp()
	{
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowPausedAsyncTask.overrideExecutor(background);
		Intent bind = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
		service = Robolectric.buildService(AudioService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
	}

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop(0);
	}

	/** Opens the screen from the home screen and runs what it starts. */
	private void open()
	{
		Intent intent = HomeTest.click(Robolectric.setupActivity(Activity000.class), "Audio 270099");
		controller = Robolectric.buildActivity(Audio270099.class, intent).setup();
		screen = controller.get();
		run();
	}

	/** Hands the started intents to the playlist manager and the player, and lets the screen take their answers. */
	private void run()
	{
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
		{
			if (intent.getComponent().getClassName().equals(Audio270099_PlaylistManager.class.getName()))
				Robolectric.buildService(Audio270099_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			else
				service.onStartCommand(intent, 0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	private List<String> rows()
	{
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView)list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		return titles;
	}

	private View row(int position)
	{
		return ((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(position);
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		run();
	}

	private void menu(int id)
	{
		shadowOf(screen).clickMenuItem(id);
		run();
	}

	private String text(View parent, int id)
	{
		TextView view = (TextView)parent.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private String status()
	{
		return Audio270099_PlaylistManager.getStatus(screen).name();
	}

	/** Long-presses a row, picks "Track info" and waits for the fetch; returns the dialog then shown. */
	private Dialog trackInfo(int position)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		MenuItem info = null;
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals("Track info"))
				info = menu.getItem(i);
		screen.onContextItemSelected(info);
		run();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Closes the info dialog with its button; Robolectric's showDialog prepares a managed dialog only when it
	 * makes it, so the next info needs a new one.
	 */
	private void close(Dialog dialog)
	{
		((android.support.v7.app.AlertDialog)dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
		screen.removeDialog(2);
	}

	@Test
	public void homeOpensTheScreenWhoseManagerExpandsAndSavesItsTracks()
	{
		open();

		// No saved list yet: LOAD finds none, EXPAND reads the arrays and the .m3u, then SAVE.
		assertEquals("[Tone, Voice, Downloaded tone, Live radio]", rows().toString());
		assertEquals("SAVED", status());
		assertTrue(screen.getFileStreamPath("Audio270099_playlist.json").exists());
		assertEquals("Audio 270099", screen.getTitle().toString());
	}

	@Test
	public void tapPlaysAndTheControlsDriveThePlayer()
	{
		open();
		row(1).performClick();
		run();
		assertTrue(service.isPlaying());
		assertEquals("audio270099_voice.wav", service.getCurrentItem().uri);
		assertEquals("Voice", text(screen.findViewById(R.id.music_controls), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// The current time blinks while paused.
		View time = screen.findViewById(R.id.time_current);
		int before = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(before, time.getVisibility());

		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.next);
		assertEquals("Downloaded tone", service.getCurrentItem().title);
		click(R.id.prev);
		click(R.id.prev);
		assertEquals("Tone", service.getCurrentItem().title);

		// The seek bar follows the player, and a drag seeks.
		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(2000, seekBar.getMax());
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		run();
		assertTrue(service.getPosition() >= 1500);
		assertEquals("0:01", text(screen.findViewById(R.id.music_controls), R.id.time_current));

		menu(R.id.stop);
		assertTrue(service.isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept()
	{
		open();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());

		menu(R.id.shuffle_mode_off);
		menu(R.id.repeat_mode_single);
		assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	private android.content.SharedPreferences prefs()
	{
		return app.getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE);
	}

	@Test
	public void refreshReExpandsAndTheNextStartLoadsTheSavedList()
	{
		open();
		Playlist before = Audio270099_PlaylistManager.getPlaylist();
		shadowOf(screen).clickMenuItem(R.id.refresh);
		MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		run();
		assertFalse(refresh.isActionViewExpanded());
		assertNotSame(before, Audio270099_PlaylistManager.getPlaylist());
		assertEquals("SAVED", status());
		assertEquals(4, rows().size());

		// The next start finds the saved list fresh: LOAD gives it back.
		controller.pause().stop().destroy();
		open();
		assertEquals("[Tone, Voice, Downloaded tone, Live radio]", rows().toString());
		assertEquals("SAVED", status());
	}

	@Test
	public void trackInfoOfALiveStreamAFileAndAnAsset() throws Exception
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 27099), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = "<html><body>12,1,40,100,9,128,Band - Song</body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		open();

		Dialog dialog = trackInfo(3);
		assertTrue(dialog.isShowing());
		assertTrue(text(dialog.getWindow().getDecorView(), R.id.title_text).endsWith("Band - Song"));
		assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text).startsWith("Stream is online\nListeners: 12 (9 unique)"));
		close(dialog);

		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:27099/audio270099_tone.wav",
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		dialog = trackInfo(2);
		assertEquals("Downloaded tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("The Band", text(dialog.getWindow().getDecorView(), R.id.artist_text));
		assertEquals("", text(dialog.getWindow().getDecorView(), R.id.shoutcast_text));
		close(dialog);

		dialog = trackInfo(0);
		assertEquals("Tone", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("A short tone from the app's assets", text(dialog.getWindow().getDecorView(), R.id.description_text));

		// Recreation keeps the info shown. (Robolectric keeps managed dialogs out of the saved state, so the
		// test shows dialog 2 again as the platform's restore does.)
		controller.recreate();
		screen = controller.get();
		run();
		assertTrue(screen.showingTrackInfo);
		screen.showDialog(2);
		assertEquals("Tone", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
	}

	@Test
	public void noTrackToLookUpShowsTheFailureToast()
	{
		open();
		screen.showDialog(3);
		run();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void recreationKeepsThePlayingTrackAndTheList()
	{
		open();
		row(0).performClick();
		run();
		controller.recreate();
		screen = controller.get();
		run();

		assertEquals(4, rows().size());
		assertEquals("Tone", text(screen.findViewById(R.id.music_controls), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(service.getPlaylist().isSameAs(Audio270099_PlaylistManager.getPlaylist()));
		assertEquals(PlaybackState.Playing, service.getState());
	}

	/** Runs the intents through a new playlist manager; returns the STATUS of each error it broadcasts. */
	private List<String> manage(Intent... intents)
	{
		final List<String> sent = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(MANAGER + "broadcast.ERROR");
		filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				sent.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		};
		app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		Audio270099_PlaylistManager manager = Robolectric.buildService(Audio270099_PlaylistManager.class).create().get();
		for (Intent intent : intents)
		{
			if (intent.getAction().endsWith("CANCEL"))
				manager.onStartCommand(intent, 0, 1);
			else
				manager.onHandleIntent(intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
		app.unregisterReceiver(receiver);
		return sent;
	}

	private Intent action(String action, String fileName)
	{
		return new Intent(MANAGER + "action." + action).putExtra(EXTRA + "FILENAME", fileName);
	}

	@Test
	public void managerReportsWhatItCouldNotDo() throws Exception
	{
		Audio270099_PlaylistManager.setPlaylist(null);
		assertEquals("[ERROR_LOADING]", manage(action("LOAD", null)).toString());
		assertEquals("[ERROR_SAVING]", manage(action("SAVE", "list.json")).toString());
		assertEquals("[ERROR_EXPANDING]", manage(action("EXPAND", "list.json")).toString());
		assertEquals("ERROR_EXPANDING", Audio270099_PlaylistManager.getStatus(app).name());

		try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE))
		{
			out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("[ERROR_LOADING]", manage(action("LOAD", "bad.json")).toString());

		// A saved list older than the age asked for is not used.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.key = "Audio270099/list";
		Audio270099_PlaylistManager.setPlaylist(expander.build());
		assertEquals("[]", manage(action("SAVE", "list.json")).toString());
		Thread.sleep(5);
		assertEquals("[STALE]", manage(action("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)).toString());

		// A cancelled expansion says so.
		assertTrue(manage(action("CANCEL", null), action("EXPAND", "list.json")).contains("CANCELLED_EXPANDING"));
	}
}
