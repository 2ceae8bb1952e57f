/*
 * An abstract JUnit base for the audio screen tests. A subclass passes its activity class, its
 * playlist manager's IntentService class, functions that read the manager's status and get or set
 * the process-wide playlist, and four rows. setUpHost fixes every track at 3 s, routes AsyncTasks
 * to a paused executor, and binds one real AudioService that the screen and the tests share.
 * pump() repeatedly runs queued tasks, idles the main looper and handles the next started service:
 * AudioService intents go to the service controller, and manager intents run synchronously and are
 * logged in actions. manage() feeds intents straight to a fresh manager, while broadcasts()
 * collects and clears the manager's broadcasts. start() must come before the screen helpers, and
 * serve() needs a started screen.
 */
package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host of the audio screen tests and the jobs every audio screen does. It opens the screen from
 * the home screen and runs what the screen starts: its playlist manager's intents, the real
 * AudioService bound and started, the track-info tasks (when pump() or the test lets them). Its live
 * stream's status page (7.html) is served on 127.0.0.1 at the port of the playlist's stream. A
 * screen's test class names the screen, its manager and its four rows; its own tests add what only
 * that screen does.
 */
public abstract class AudioScreenHost<A extends Activity>
{
	/**
	 * The body the status page serves. LIVE_INFO is the shownInfo text the live row's dialog is
	 * expected to show with it, together with the row's own title and description.
	 */
	static final String LIVE_PAGE = "<html><body>3,1,10,100,2,128,Live song</body></html>";
	static final String LIVE_INFO = "Live radio\n\nLive song|status: Stream is online\nListeners: 3 (2 unique)\n"
			+ "Peak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps|description: A live stream";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * AsyncTasks queue here and run only on runAll, so a test can look at the screen while a
	 * track-info task is still pending.
	 */
	final PausedExecutorService background = new PausedExecutorService();
	/** The manager's actions run so far: "LOAD", "EXPAND", … */
	final List<String> actions = new ArrayList<String>();
	/** The manager's broadcasts read since the last manage() began. */
	List<Intent> sent = new ArrayList<Intent>();
	/**
	 * Built in setUpHost and bound for the screen, so the screen's service and service() are the
	 * same object.
	 */
	ServiceController<AudioService> audio;
	ActivityController<A> controller;
	A screen;
	HttpServer server;
	/** The status page served. */
	volatile String page = LIVE_PAGE;

	private final Class<A> type;
	private final Class<? extends IntentService> manager;
	/**
	 * Reads the status the manager keeps, given the application context; manage() compares it with
	 * the last status broadcast.
	 */
	private final Function<ContextWrapper, PlaylistStatus> status;
	private final Supplier<Playlist> playlist;
	private final Consumer<Playlist> setPlaylist;
	/** The list's rows, "title|description|uri". */
	private final String[] rows;
	/** The file's tags as its track info shows them: none where the screen hands the info to a TrackInfoListener. */
	String fileTags = "";

	/**
	 * The row order matters: row 2 is a file (its tags are checked), row 3 is the live stream
	 * whose URI port serve() binds, and rows[i] must equal what shown() returns.
	 */
	AudioScreenHost(Class<A> type, Class<? extends IntentService> manager, Function<ContextWrapper, PlaylistStatus> status,
			Supplier<Playlist> playlist, Consumer<Playlist> setPlaylist, String... rows)
	{
		this.type = type;
		this.manager = manager;
		this.status = status;
		this.playlist = playlist;
		this.setPlaylist = setPlaylist;
		this.rows = rows;
	}

	@Before
	public void setUpHost()
	{
		// Every track lasts 3 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		// AsyncTasks run only when background.runAll is called, in pump() or by a test.
		ShadowPausedAsyncTask.overrideExecutor(background);
		Intent bind = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
		audio = Robolectric.buildService(AudioService.class, bind).create();
		// Any bindService to AudioService gets this controller's binder, so the screen talks to
		// the service built here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(bind));
		// The manager's playlist is shared by the whole process; each test starts without one.
		setPlaylist.accept(null);
	}

	@After
	public void tearDownHost()
	{
		// server is set only by serve(), so tests that never serve have nothing to stop.
		if (server != null)
			server.stop(0);
	}

	/** Runs what the screen started (the manager's intents, the service's actions, the tasks) until nothing is left. */
	void pump()
	{
		// Each round takes a new id, so every start of AudioService has a distinct start id.
		for (int id = 1; ; id++)
		{
			// Tasks run first because their results can post to the main looper or start services
			// that the same round then handles.
			background.runAll();
			idle();
			Intent intent = shadowOf(app).getNextStartedService();
			// Ends only when, after tasks and idling, no started service is left.
			if (intent == null)
				return;
			String action = intent.getAction();
			// Intents for any other component are dropped.
			if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
				audio.withIntent(intent).startCommand(0, id);
			else if (intent.getComponent().getClassName().equals(manager.getName()))
			{
				// Logs the action's last segment, e.g. "…PlaylistManager.action.LOAD" becomes
				// "LOAD".
				actions.add(action.substring(action.lastIndexOf('.') + 1));
				// Each manager intent gets a new manager, whose handleIntent runs the job on the
				// test thread.
				Robolectric.buildIntentService(manager, intent).create().handleIntent();
			}
		}
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the screen from the home screen. */
	A start()
	{
		// The home screen's label is "Audio " plus the simple class name after its first five
		// characters, e.g. a class "AudioFoo" would be "Audio Foo".
		Intent intent = HomeTest.click(Robolectric.setupActivity(Activity000.class), "Audio " + type.getSimpleName().substring(5));
		assertEquals(type.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(type, intent).setup();
		screen = controller.get();
		// Runs the LOAD and EXPAND the screen starts, so the list is filled before a test reads
		// it.
		pump();
		return screen;
	}

	/** Serves the live stream's status page where the playlist's stream is, waiting (bounded) while another test run holds the port. */
	void serve() throws Exception
	{
		// The server must listen where row 3's URI points, so the port comes from that row.
		int port = URI.create(item(3).uri).getPort();
		// While the port is taken, retries every 100 ms; after 100 failures, about 10 s, the
		// BindException is rethrown.
		for (int tries = 0; server == null; tries++)
		{
			try
			{
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			}
			catch (BindException e)
			{
				if (tries == 100)
					throw e;
				Thread.sleep(100);
			}
		}
		server.createContext("/7.html", exchange -> {
			// page is read on each request, so a test may set it before serve() and each fetch
			// gets the current value.
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
	}

	RecyclerView list()
	{
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// Without a measure and layout at 480x800 the RecyclerView has no child views, and
		// getChildAt returns null.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	AudioItem item(int position)
	{
		return (AudioItem) ((TrackAdapter) list().getAdapter()).getItem(position);
	}

	/** The rows shown, "title|description|uri". */
	List<String> shown()
	{
		RecyclerView list = list();
		List<String> shown = new ArrayList<String>();
		// Child i is taken to be adapter position i; this holds only while the list is unscrolled.
		for (int i = 0; i < list.getChildCount(); i++)
			shown.add(text(list.getChildAt(i), R.id.row_title) + "|" + text(list.getChildAt(i), R.id.row_description) + "|" + item(i).uri);
		// Fails when a row did not fit in 800 px and so has no child view.
		assertEquals(list.getAdapter().getItemCount(), shown.size());
		return shown;
	}

	String title(int row)
	{
		// split takes a regex, so the pipe is escaped; a row splits into title, description and
		// URI.
		return rows[row].split("\\|")[0];
	}

	String description(int row)
	{
		return rows[row].split("\\|")[1];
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

	boolean refreshing()
	{
		// The refresh item's action view stays expanded while a refresh is in progress.
		return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded();
	}

	String pref(String key)
	{
		// Every screen's modes are read from this one preferences file.
		return app.getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	AudioService service()
	{
		return audio.get();
	}

	/** The screen's field of that name, or else its one field of that type. */
	Object field(String name, Class<?> fieldType) throws Exception
	{
		// The first declared field matching the name or the type wins; with a null name it matches
		// by type alone.
		for (Field field : type.getDeclaredFields())
		{
			if (field.getName().equals(name) || field.getType() == fieldType)
			{
				field.setAccessible(true);
				return field.get(screen);
			}
		}
		throw new NoSuchFieldException(name);
	}

	boolean showingTrackInfo() throws Exception
	{
		// With a null type only the name can match, since no field's type is null.
		return (Boolean) field("showingTrackInfo", null);
	}

	/** Long-presses the row and picks "Track info" from its menu; returns the dialog then shown. */
	Dialog askTrackInfo(int position)
	{
		// Robolectric prepares a managed dialog only when it creates it (Android does at every showDialog).
		screen.removeDialog(2);
		list().getChildAt(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// The long-press menu's first item must be "Track info"; clickOnItem(0) picks it.
		assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		idle();
		// The latest dialog is then the progress dialog 3 that trackInfo checks.
		return ShadowDialog.getLatestDialog();
	}

	/** Asks for the row's track info: dialog 3 shows while the task fetches it; returns dialog 2, shown once it is done. */
	Dialog trackInfo(int position, Class<? extends TrackInfoTask> task) throws Exception
	{
		Dialog progress = askTrackInfo(position);
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// The screen's task field tells which kind of task the row chose, e.g. MetadataFetchTask
		// for the live stream.
		assertTrue(task.isInstance(field(null, TrackInfoTask.class)));
		// Runs the task's background work, then idles so its result is delivered; dialog 3 must be
		// gone afterwards.
		background.runAll();
		idle();
		assertNull(shadowOf(screen).getDialogById(3));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		return info;
	}

	/** Dialog 2's shown fields, "title|artist: …|…"; a field not shown is gone with its heading. */
	static String shownInfo(Dialog info)
	{
		String shown = text(info.getWindow().getDecorView(), R.id.title_text);
		String[] names = { "artist", "album", "year", "status", "description" };
		int[] texts = { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text };
		// The names, texts and headings arrays are parallel: index i of each belongs to the same
		// field.
		int[] headings = { R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading, R.id.description_heading };
		for (int i = 0; i < names.length; i++)
		{
			TextView text = (TextView) info.findViewById(texts[i]);
			// A heading is shown exactly when its text is shown.
			assertEquals(names[i], text.getVisibility(), info.findViewById(headings[i]).getVisibility());
			// A shown field adds "|name: text"; a hidden one must be GONE, not just INVISIBLE.
			if (text.getVisibility() == View.VISIBLE)
				shown += "|" + names[i] + ": " + text.getText();
			else
				assertEquals(names[i], View.GONE, text.getVisibility());
		}
		return shown;
	}

	/** The manager's broadcasts since the last call, "ACTION STATUS". */
	List<String> broadcasts()
	{
		// Actions carry the screen's simple name, while the status extra's name is the same for
		// every screen.
		String prefix = "com.mivorio.dev662530.app753284." + type.getSimpleName() + ".PlaylistManager.broadcast.";
		List<String> said = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if (intent.getAction().startsWith(prefix))
			{
				String status = intent.getStringExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.STATUS");
				// sent gathers the intents themselves for manage() callers; manage() clears it
				// first.
				sent.add(intent);
				said.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
			}
		}
		// Cleared so the next call sees only newer broadcasts.
		shadowOf(app).clearBroadcastIntents();
		return said;
	}

	/** An intent to the manager: its action, file name and maximum age (0: none). */
	Intent action(String action, String filename, long maxAge)
	{
		// A maxAge of 0 asks for no age limit.
		return new Intent("com.mivorio.dev662530.app753284." + type.getSimpleName() + ".PlaylistManager.action." + action, null, app, manager)
				.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME", filename)
				.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
	}

	/**
	 * Hands the intents to one new manager (a CANCEL as the system starts it, the others as its worker
	 * runs them); returns its broadcasts, checking after each job that the status it keeps is the last one told.
	 */
	String manage(Intent... intents)
	{
		// One manager, built from the first intent and only created, takes all the intents in
		// turn.
		IntentService service = Robolectric.buildIntentService(manager, intents[0]).create().get();
		List<String> said = new ArrayList<String>();
		// Cleared so sent.get(0) is this call's first broadcast.
		sent.clear();
		for (Intent intent : intents)
		{
			if (intent.getAction().endsWith(".CANCEL"))
			{
				// A CANCEL goes through onStartCommand, as the system delivers a start, rather
				// than being run as a job here.
				service.onStartCommand(intent, 0, 1);
				continue;
			}
			// onHandleIntent is protected, so it is called by reflection; it runs on the test
			// thread and is finished on return.
			ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
			idle();
			said.addAll(broadcasts());
			// Every job must broadcast at least once; with nothing said, get(-1) throws.
			String last = said.get(said.size() - 1);
			if (last.contains(" "))
				assertEquals(said.toString(), last.substring(last.indexOf(' ') + 1), status.apply(app).name());
		}
		return said.toString();
	}

	@Test
	public void theListShowsItsTracks()
	{
		start();
		assertEquals("Audio " + type.getSimpleName().substring(5), screen.getTitle().toString());
		// The second row is the playlist file's entry, expanded by the manager.
		assertEquals(Arrays.asList(rows), shown());
	}

	@Test
	public void tappingATrackPlaysItAndMarksIt()
	{
		start();
		tap(0);
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		assertEquals(rows[0].split("\\|")[2], service().getCurrentItem().uri);
		assertEquals(title(0), text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(list().getChildAt(0).isActivated());
		assertFalse(list().getChildAt(1).isActivated());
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
		// After 500 ms paused, the blink must have changed the current time's visibility.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(before, time.getVisibility());

		click(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.next);
		assertEquals(title(1), service().getCurrentItem().title);
		assertEquals(title(1), text(R.id.track_title));
		assertTrue(list().getChildAt(1).isActivated());
		click(R.id.prev);
		assertEquals(title(0), text(R.id.track_title));

		assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
		pump();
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
		tap(1);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(3000, seekBar.getMax());
		assertEquals("0:03", text(R.id.time_total));

		// fromUser true, as a drag by the user would report.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		idle();
		// The shadow player's clock runs on a few ms between the calls.
		assertTrue(service().getPosition() >= 1500);
		assertEquals(1500, service().getPosition(), 50);
		assertEquals("0:01", text(R.id.time_current));
		// After 1 s of playing from 1500 ms the bar reads about 2500, within 50 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2500, seekBar.getProgress(), 50);
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept()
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
		// Each click moves repeat from OFF through ONE_TRACK and ALL_TRACKS back to OFF.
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
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
		// The button goes on from the mode the menu chose.
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

		// The next start shows the kept modes, and the button goes on from there.
		start();
		Menu menu = shadowOf(screen).getOptionsMenu();
		// Called by hand so the menu's checks reflect the modes the new start read back.
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		// The last button click before the restart had turned repeat off.
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
	}

	@Test
	public void theManagerSavesThePlaylistAndLoadsItOnTheNextStart()
	{
		start();
		assertEquals("[LOAD, EXPAND]", actions.toString());
		// No saved file yet gives NOT_FOUND; the expand then saves on its own, with no SAVE action
		// of its own.
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
		assertEquals(PlaylistStatus.SAVED, status.apply(app));
		assertTrue(app.getFileStreamPath(type.getSimpleName() + "_playlist.json").exists());
		// Row 2 is chosen so the next start can be checked to mark it again.
		tap(2);
		// Tearing the screen down starts a SAVE, which pump() runs.
		controller.pause().stop().destroy();
		pump();
		assertEquals("[LOAD, EXPAND, SAVE]", actions.toString());
		assertEquals("[PLAYLIST_SAVED]", broadcasts().toString());
		assertEquals(PlaylistStatus.SAVED, status.apply(app));

		actions.clear();
		// Clearing the process-wide playlist makes the next start load from the saved file.
		setPlaylist.accept(null);
		start();
		// The loaded playlist is saved again at once (the screen's PLAYLIST_LOADED handler).
		assertEquals("[LOAD, SAVE]", actions.toString());
		assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", broadcasts().toString());
		assertEquals(Arrays.asList(rows), shown());
		assertTrue(list().getChildAt(2).isActivated());
	}

	@Test
	public void refreshReExpandsThePlaylistAndAFailedExpandEndsItToo()
	{
		start();
		Playlist before = playlist.get();
		Object row = item(1);
		actions.clear();
		broadcasts();
		// Refresh shows progress on its menu item until the manager has expanded the list, or failed to.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refreshing());
		pump();
		assertFalse(refreshing());
		assertEquals("[EXPAND]", actions.toString());
		assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", broadcasts().toString());
		assertEquals(PlaylistStatus.SAVED, status.apply(app));
		// Refresh replaces the playlist and its row objects with new ones.
		assertNotSame(before, playlist.get());
		assertNotSame(row, item(1));
		assertEquals(Arrays.asList(rows), shown());

		shadowOf(screen).clickMenuItem(R.id.refresh);
		assertTrue(refreshing());
		// Taken without pump() and with the playlist cleared, so the expand fails and the refresh
		// indicator must still end.
		Intent expand = shadowOf(app).getNextStartedService();
		setPlaylist.accept(null);
		assertEquals("[ERROR ERROR_EXPANDING]", manage(expand));
		assertFalse(refreshing());
	}

	@Test
	public void recreationKeepsTheListTheStateAndTheOpenTrackInfo() throws Exception
	{
		start();
		tap(1);
		Dialog before = trackInfo(0, AssetTrackInfoTask.class);
		controller.recreate();
		// recreate makes a new activity instance, so the screen reference must be updated.
		screen = controller.get();
		pump();
		assertEquals(Arrays.asList(rows), shown());
		assertTrue(list().getChildAt(1).isActivated());
		assertEquals(title(1), text(R.id.track_title));
		assertTrue(service().isPlaying());
		assertTrue(service().getPlaylist().isSameAs(playlist.get()));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// Robolectric keeps managed dialogs out of the saved state; Android shows dialog 2 again as here.
		assertTrue(showingTrackInfo());
		screen.showDialog(2);
		Dialog info = ShadowDialog.getLatestDialog();
		assertNotSame(before, info);
		assertEquals(title(0) + "|description: " + description(0), shownInfo(info));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsServersStatus() throws Exception
	{
		start();
		// serve() comes after start(), since the port is read from the list's row 3.
		serve();
		assertEquals(LIVE_INFO, shownInfo(trackInfo(3, MetadataFetchTask.class)));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsDescriptionUntilClosed() throws Exception
	{
		start();
		Dialog info = trackInfo(0, AssetTrackInfoTask.class);
		assertEquals(title(0) + "|description: " + description(0), shownInfo(info));
		assertTrue(showingTrackInfo());
		info.findViewById(android.R.id.button1).performClick();
		idle();
		assertFalse(info.isShowing());
		assertFalse(showingTrackInfo());
	}

	@Test
	public void trackInfoOfAFileShowsItsTags() throws Exception
	{
		start();
		// Tags are keyed by the row's URI; fileTags is what the subclass expects the dialog to add
		// from them.
		ShadowMediaMetadataRetriever.addMetadata(item(2).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(item(2).uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		assertEquals(title(2) + fileTags + "|description: " + description(2), shownInfo(trackInfo(2, FileInfoTask.class)));
	}

	@Test
	public void trackInfoOfAStatusPageThatDoesNotParse() throws Exception
	{
		// Only what the list knows is shown.
		start();
		// A page that does not parse leaves only the row's own title and description.
		page = "<html><body>Not a status page</body></html>";
		serve();
		assertEquals("Live radio|description: A live stream", shownInfo(trackInfo(3, MetadataFetchTask.class)));
	}

	@Test
	public void cancellingDialog3CancelsTheTask() throws Exception
	{
		start();
		serve();
		Dialog progress = askTrackInfo(3);
		TrackInfoTask task = (TrackInfoTask) field(null, TrackInfoTask.class);
		// Cancelling dialog 3 must cancel the task; running its background work afterwards must
		// not show dialog 2.
		progress.cancel();
		idle();
		assertTrue(task.isCancelled());
		background.runAll();
		idle();
		assertNull(shadowOf(screen).getDialogById(2));
	}

	@Test
	public void theManagersErrorPaths() throws Exception
	{
		// No file name, no file, a file that is no playlist.
		assertEquals("[ERROR ERROR_LOADING]", manage(action("LOAD", null, 0)));
		assertEquals("[ERROR ERROR_LOADING]", manage(action("LOAD", "", 0)));
		// A missing file is NOT_FOUND rather than an error.
		assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", manage(action("LOAD", "list.json", 0)));
		try (OutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE))
		{
			out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", manage(action("LOAD", "bad.json", 0)));
		// Nothing to expand or save, or no name to save it under.
		assertEquals("[ERROR ERROR_EXPANDING]", manage(action("EXPAND", "list.json", 0)));
		assertEquals("[ERROR ERROR_SAVING]", manage(action("SAVE", "list.json", 0)));
		Playlist list = PlaylistTest.playlist(1);
		setPlaylist.accept(list);
		assertEquals("[ERROR ERROR_SAVING]", manage(action("SAVE", null, 0)));

		// A saved list older than the age asked for is stale and not used; with no limit it loads.
		assertEquals("[PLAYLIST_SAVED]", manage(action("SAVE", "list.json", 0)));
		setPlaylist.accept(null);
		// Lets the saved file grow older than the 1 ms limit asked for next.
		Thread.sleep(5);
		assertEquals("[PLAYLIST_NOT_LOADED STALE]", manage(action("LOAD", "list.json", 1)));
		assertNull(playlist.get());
		assertEquals("[PLAYLIST_LOADED]", manage(action("LOAD", "list.json", 0)));
		assertEquals(PlaylistStatus.FRESH, status.apply(app));
		Playlist loaded = playlist.get();
		assertEquals(list.id, loaded.id);

		// After a CANCEL the manager's work is cancelled (the cancel told first) and its playlist kept.
		Intent cancel = action("CANCEL", null, 0);
		// The CANCEL delivered first makes both queued jobs report cancelled statuses.
		assertEquals("[ERROR CANCELLED_EXPANDING, ERROR CANCELLED_LOADING]",
				manage(cancel, action("EXPAND", "list.json", 0), action("LOAD", "list.json", 0)));
		// The first broadcast carries the ID of the playlist the manager kept.
		assertEquals(list.id, sent.get(0).getStringExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.PLAYLIST_ID"));
		assertSame(loaded, playlist.get());
	}
}
