package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio270107 as the app runs it: opened from the home screen, with its playlist manager and the
 * playback service running what the screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio270107Test extends Audio270107Host
{

	@Test
	public void theListShowsItsTracks()
	{
		start();
		RecyclerView list = list();
		assertEquals(4, list.getAdapter().getItemCount());
		assertEquals("Bell", text(list.getChildAt(0), R.id.row_title));
		// The playlist file's entry, expanded by the manager.
		assertEquals("Voice", text(list.getChildAt(1), R.id.row_title));
		assertEquals("A live stream", text(list.getChildAt(3), R.id.row_description));
	}

	@Test
	public void tappingATrackPlaysItAndMarksIt()
	{
		start();
		tap(0);
		assertEquals(AudioService.PlaybackState.Playing, service().getState());
		assertEquals("Bell", text(R.id.track_title));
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
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotSame(before, time.getVisibility());

		click(R.id.play);
		assertTrue(service().isPlaying());
		assertEquals(View.VISIBLE, time.getVisibility());
		click(R.id.next);
		assertEquals("Voice", text(R.id.track_title));
		assertTrue(list().getChildAt(1).isActivated());
		click(R.id.prev);
		assertEquals("Bell", text(R.id.track_title));

		shadowOf(screen).clickMenuItem(R.id.stop);
		pump();
		assertTrue(service().isStopped());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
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

		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		shadowOf(Looper.getMainLooper()).idle();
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

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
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
		assertEquals(PlaylistStatus.SAVED, Audio270107_PlaylistManager.readStatus(app));
		tap(2);
		controller.pause().stop().destroy();
		pump();
		assertEquals(PlaylistStatus.SAVED, Audio270107_PlaylistManager.readStatus(app));

		actions.clear();
		start();
		// The loaded playlist is saved again at once (the screen's PLAYLIST_LOADED handler).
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
		assertEquals("Voice", ((AudioItem) after).title);
		assertFalse(MenuItemCompat.isActionViewExpanded(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh)));
	}

	@Test
	public void recreationKeepsTheListAndTheState()
	{
		start();
		tap(1);
		controller.recreate();
		screen = controller.get();
		pump();
		assertEquals(4, list().getAdapter().getItemCount());
		assertTrue(list().getChildAt(1).isActivated());
		assertEquals("Voice", text(R.id.track_title));
		assertTrue(service().isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}
}
