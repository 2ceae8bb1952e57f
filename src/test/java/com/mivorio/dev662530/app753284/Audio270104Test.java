package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mivorio.dev662530.app753284.AudioService.PlaybackState;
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
}
