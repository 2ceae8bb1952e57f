/*
 * Drives AudioService under Robolectric the way the screens do. Each test builds a playlist and
 * sends play, pause, next, previous and stop actions through startCommand. It then runs the main
 * looper so the shadow media player's timed events fire, and checks the service state together
 * with the broadcasts it sent. A receiver registered in setup collects every state, position,
 * text, track and error broadcast, in order, into one list, and received() filters that list by
 * action. Setup must run before playlist(), since playlist() hands the new list to the bound
 * service.
 */
package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import com.mivorio.dev662530.app753284.AudioService.PlaybackState;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{

	/**
	 * Prefix for every URL track; the shadow player answers these data sources from its MediaInfo
	 * entries instead of opening them.
	 */
	private static final String URL = "http://127.0.0.1:9/service_";
	/**
	 * Length in milliseconds that every shadow track reports, so playFor(LENGTH) runs a track to
	 * its end.
	 */
	private static final int LENGTH = 1000;

	/**
	 * Every broadcast caught, in the order sent; it is never cleared, so counts taken in a test
	 * add up across all of its steps.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void bind()
	{
		// Every track the player opens lasts a second; the broken one fails half way.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(LENGTH, 0));
		// The broken track gets its own MediaInfo, registered for its exact data source, so it
		// overrides the provider for that one URL only.
		MediaInfo broken = new MediaInfo(LENGTH, 0);
		// MEDIA_ERROR_UNKNOWN fires 500 ms into playback, which playFor(500) reaches.
		broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "broken.mp3"), broken);

		Context context = RuntimeEnvironment.getApplication();
		// The filter takes every action the service broadcasts, so the relative order of state,
		// track and error broadcasts can be checked in one list.
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
		filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
		filter.addAction(AudioService.BROADCAST_ERROR);
		// An intent matches a filter only if the filter has every category the intent carries, so
		// this lets broadcasts that add CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Not exported: only broadcasts sent from inside the app reach the list.
		context.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);

		// As the screens bind it.
		Intent intent = new Intent("com.mivorio.dev662530.app753284.audio.action.START", null, context, AudioService.class);
		intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
		// create() runs onCreate only; commands come later through startCommand in send().
		controller = Robolectric.buildService(AudioService.class, intent).create();
		// The binder holds the service through its reference field, and the test unwraps it to
		// call the service directly.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(intent)).reference.get();
	}

	/**
	 * Builds a playlist from alternating file and type pairs, e.g. (a.mp3, url, b.mp3, url) gives
	 * files [a.mp3, b.mp3] and types [url, url]; integer halving drops an odd trailing argument.
	 * The same array is passed as file, title and description, so each track's now-playing text is
	 * its file name.
	 */
	private Playlist playlist(String... filesAndTypes)
	{
		int n = filesAndTypes.length / 2;
		String[] files = new String[n], types = new String[n];
		for (int i = 0; i < n; i++)
		{
			files[i] = filesAndTypes[2 * i];
			types[i] = filesAndTypes[2 * i + 1];
		}
		Playlist playlist = new Playlist.PlaylistExpander("Audio274339/service_test", "Test").expand(files, files, files, types).build();
		service.setPlaylist(playlist);
		service.startIndex = 0;
		// Autoplay is off, so nothing plays until a test sends an action.
		service.setAutoPlay(false);
		return playlist;
	}

	/** Sends an action as the screens do (play with its track index), and lets the main looper run. */
	private void send(String action, int index)
	{
		// Targets the service class explicitly, as the screens' intents do.
		Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
		// A negative index sends no track extra, as for pause, next, previous and stop.
		if (index >= 0)
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
		controller.withIntent(intent).startCommand(0, 1);
		// Runs the main looper so the player's prepare and the service's broadcasts land before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void playFor(int millis)
	{
		// Advances the shadow clock, firing the player's timed events, such as completion at
		// LENGTH or the error scheduled at 500.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Collects one extra from each broadcast with the given action, as strings in order. With a
	 * null extra, each match adds an empty string so only the count matters; an absent extra shows
	 * as "null".
	 */
	private List<String> received(String action, String extra)
	{
		List<String> values = new ArrayList<String>();
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(action))
				values.add(extra != null ? String.valueOf(intent.getExtras().get(extra)) : "");
		return values;
	}

	@Test
	public void playOnAListWithNoCurrentTrackStartsItsFirst()
	{
		Playlist playlist = playlist(URL + "a.mp3", "url", URL + "b.mp3", "url");
		// No current track and no index extra: play still starts from the first track.
		send(service.getPlayAction(), -1);
		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void playsAnAssetAFileAndAUrlWithItsActions()
	{
		// One track of each type (asset, file and url), so next and previous move across all
		// three.
		Playlist playlist = playlist("track_one.wav", "asset", "/sdcard/service_file.wav", "file", URL + "a.mp3", "url");
		send(service.getPlayAction(), 0);
		assertEquals(PlaybackState.Playing, service.getState());
		assertEquals("the list carries the state the screens save", PlaybackState.Playing, playlist.playerState);
		// Preparing comes before Playing, and no other state is sent.
		assertEquals("[Preparing, Playing]", received(AudioService.BROADCAST_STATE_CHANGED, AudioService.EXTRA_STATE).toString());
		// The last broadcast at this point is the Playing state change, which carries the current
		// item.
		Intent state = broadcasts.get(broadcasts.size() - 1);
		assertEquals("track_one.wav", ((AudioItem) state.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM)).uri);
		assertEquals(1, received(AudioService.BROADCAST_TRACK_CHANGED, null).size());
		assertEquals("[track_one.wav]", received(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.EXTRA_NOW_PLAYING_TEXT).toString());
		assertEquals(LENGTH, service.getDuration());

		// Seeking posts its position broadcast; the idle call runs it before the check.
		service.seekTo(400);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[400]", received(AudioService.BROADCAST_POSITION_CHANGED, AudioService.EXTRA_SEEK_POSITION).toString());

		// Play after pause resumes the same track, so the track-changed count stays at one.
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		send(service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertEquals("resumed, not reopened", 1, received(AudioService.BROADCAST_TRACK_CHANGED, null).size());

		// Next moves from the asset to the file at index 1, then to the URL, which the service
		// reports as streaming.
		send(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		send(service.getNextAction(), -1);
		assertTrue(service.isStreaming());
		send(service.getPreviousAction(), -1);
		assertEquals("/sdcard/service_file.wav", service.getCurrentItem().uri);

		// After stop there is no current track and the position reads -1.
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertFalse(service.hasCurrentTrack());
		assertEquals(-1, service.getPosition());
		assertTrue(received(AudioService.BROADCAST_ERROR, null).isEmpty());
	}

	@Test
	public void followsRepeatAndShuffleWhenATrackEnds()
	{
		Playlist playlist = playlist(URL + "0.mp3", "url", URL + "1.mp3", "url", URL + "2.mp3", "url");
		// With ONE_TRACK, the end of track 1 reopens track 1, giving a second track-changed
		// broadcast.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		playFor(LENGTH);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(2, received(AudioService.BROADCAST_TRACK_CHANGED, null).size());

		// With ALL_TRACKS, the end of the last track wraps to index 0 and playback continues.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		playFor(LENGTH);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// Shuffled, from the middle track: every track plays once, then the service stops.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// The current index is set before shuffle(), so the shuffled order starts at track 1.
		playlist.setCurrentIndex(1);
		playlist.shuffle();
		send(service.getPlayAction(), 1);
		Set<String> played = new HashSet<String>();
		// Each pass plays one track to its end; after the third, repeat OFF leaves nothing to
		// advance to and the service stops.
		for (int i = 0; i < 3; i++)
		{
			played.add(service.getCurrentItem().uri);
			playFor(LENGTH);
		}
		assertEquals(3, played.size());
		assertTrue(service.isStopped());
	}

	@Test
	public void aTrackThatCannotBeOpenedOrFailsStopsWithAnError()
	{
		// The asset does not exist and fails on open; the URL track opens but fails at 500 ms
		// through its MediaInfo.
		playlist("missing.wav", "asset", URL + "broken.mp3", "url");
		send(service.getPlayAction(), 0);
		assertTrue(service.isStopped());
		assertEquals("[Unable to play missing.wav]", received(AudioService.BROADCAST_ERROR, AudioService.EXTRA_ERROR_MESSAGE).toString());

		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		// Half a track in, the scheduled error stops the service and adds a second error
		// broadcast.
		playFor(500);
		assertTrue(service.isStopped());
		assertEquals(2, received(AudioService.BROADCAST_ERROR, null).size());
		// The error comes after the Stopped state, so a screen keeps showing it.
		assertEquals(AudioService.BROADCAST_ERROR, broadcasts.get(broadcasts.size() - 1).getAction());
	}

}
