/*
 * Owns at most one MediaPlayer and a Playlist that decides which track is current; screens call
 * its public methods through the binder and send its actions as start intents. Each track goes
 * through startTrack, which releases the old player, builds a new one and prepares it
 * asynchronously. onPrepared starts it, onCompletion asks the playlist to advance, and onError or
 * an exception ends in fail. Every state change goes through setState, which copies the state into
 * the playlist and broadcasts it with the player type and the current item.
 */
package com.mivorio.dev662530.app753284;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import java.io.IOException;

/**
 * The shared playback service of the audio screens. It plays a {@link Playlist} with MediaPlayer (asset, file,
 * URL and live stream tracks), moves through it as the playlist's repeat and shuffle modes say, and tells the
 * screens what it does by broadcasts. Screens bind to it (a {@link ServiceBinder}) and start it with its actions.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{

	/**
	 * Preparing lasts from startTrack until onPrepared; only Playing and Paused mean the player
	 * can report duration and position.
	 */
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	public static final String ACTION_START = "com.mivorio.dev662530.app753284.audio.action.START";
	public static final String ACTION_PLAY = "com.mivorio.dev662530.app753284.audio.action.PLAY";
	public static final String ACTION_PAUSE = "com.mivorio.dev662530.app753284.audio.action.PAUSE";
	public static final String ACTION_STOP = "com.mivorio.dev662530.app753284.audio.action.STOP";
	public static final String ACTION_PREVIOUS = "com.mivorio.dev662530.app753284.audio.action.PREVIOUS";
	public static final String ACTION_NEXT = "com.mivorio.dev662530.app753284.audio.action.NEXT";

	public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev662530.app753284.broadcast.STATE_CHANGED";
	public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev662530.app753284.broadcast.POSITION_CHANGED";
	public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev662530.app753284.broadcast.NOW_PLAYING_TEXT_CHANGED";
	public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev662530.app753284.broadcast.TRACK_CHANGED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev662530.app753284.broadcast.ERROR";

	public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev662530.app753284.extra.TRACK_INDEX";
	public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev662530.app753284.extra.PLAYER_TYPE";
	public static final String EXTRA_STATE = "com.mivorio.dev662530.app753284.extra.STATE";
	public static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev662530.app753284.extra.CURRENT_ITEM";
	public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev662530.app753284.extra.SEEK_POSITION";
	public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev662530.app753284.extra.NOW_PLAYING_TEXT";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev662530.app753284.extra.ERROR_MESSAGE";

	/**
	 * The track that the next {@link #setPlaylist} starts playing while auto play is on.
	 */
	public int startIndex;

	/**
	 * Handed out by getPlaylist; setPlaylist and setState keep its playerState equal to state.
	 */
	private Playlist playlist;
	private MediaPlayer player;
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean autoPlay;
	/**
	 * Taken from each start intent that has EXTRA_PLAYER_TYPE, otherwise kept; it is only sent
	 * back in state broadcasts.
	 */
	private int playerType;

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// PLAY without a track index uses the list's current index, or -1 when there is no
			// list; play turns -1 into 0 and then does nothing without a list.
			if (ACTION_PLAY.equals(action))
				play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1));
			else if (ACTION_PAUSE.equals(action))
				pause();
			else if (ACTION_STOP.equals(action))
				stop();
			else if (ACTION_PREVIOUS.equals(action))
			{
				// A new track starts only when the playlist reports that it moved; otherwise the
				// playing track is left alone.
				if (playlist != null && playlist.previous())
					startTrack();
			}
			else if (ACTION_NEXT.equals(action))
			{
				if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
					startTrack();
			}
		}
		// START_NOT_STICKY means the system does not restart a killed service with a null intent;
		// the null check above covers one anyway.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// The player's resources are freed before the service is torn down.
		releasePlayer();
		super.onDestroy();
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Hands the service a list, which then carries the player's state; a playing track goes on playing. With auto
	 * play on, the list is played from {@link #startIndex}.
	 */
	public void setPlaylist(Playlist playlist)
	{
		// The list gets the current state at once, so a list set during playback reads Playing
		// before any further change.
		this.playlist = playlist;
		if (playlist != null)
		{
			playlist.playerState = state;
			if (autoPlay)
				play(startIndex);
		}
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState()
	{
		return state;
	}

	/**
	 * The item in the player (null before the first track).
	 */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public boolean hasCurrentTrack()
	{
		return state != PlaybackState.Stopped;
	}

	public String getNowPlayingText()
	{
		// Returns an empty string instead of null, so the text broadcast and the error message
		// always get a string.
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isStreaming()
	{
		return isPlaying() && currentItem.isRemote();
	}

	/**
	 * The length of the track in ms, -1 if unknown (nothing prepared, or a live stream).
	 */
	public int getDuration()
	{
		// Preparing and Stopped both give -1, so a caller must not treat the value as a length
		// before onPrepared.
		return isPrepared() ? player.getDuration() : -1;
	}

	/**
	 * Where the track is in ms, -1 if unknown.
	 */
	public int getPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position)
	{
		// A seek before preparation is dropped; the position broadcast comes later, from
		// onSeekComplete.
		if (isPrepared())
			player.seekTo(position);
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Plays the track at index (-1, a list with no current track, starts at its first); the paused
	 * current track is resumed.
	 */
	private void play(int index)
	{
		if (index == -1)
			index = 0;
		// An index the list rejects does nothing and sends no error broadcast.
		if (playlist == null || !playlist.isValidIndex(index))
			return;
		// Resumes only when paused on the same index and the player still holds that item; if the
		// list or its item changed, the track is reopened from the start.
		if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
			&& AudioItem.areSame(currentItem, playlist.getItem(index)))
		{
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// The index is set first because startTrack reads the track from the list.
		playlist.setCurrentIndex(index);
		startTrack();
	}

	/**
	 * Opens the playlist's current track in a new player and prepares it; it starts when prepared.
	 */
	private void startTrack()
	{
		// Releasing first means two players never exist at once.
		releasePlayer();
		currentItem = playlist.getCurrentItem();
		// The track and text broadcasts go out before the Preparing state, so receivers learn the
		// new item first.
		sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		setState(PlaybackState.Preparing);
		try
		{
			if (currentItem.isAsset())
			{
				// An asset path is relative to the list's folder, e.g. folder "music" and uri
				// "a.mp3" open "music/a.mp3".
				String path = playlist.folder != null ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// The caller owns the descriptor and may close it once setDataSource has returned.
				descriptor.close();
			}
			else
				player.setDataSource(currentItem.uri);
			// prepareAsync returns at once; onPrepared or onError follows later.
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// RuntimeException also catches IllegalStateException and IllegalArgumentException
			// from setDataSource; either way the service stops.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * A track that ends moves the list on as its repeat and shuffle modes say; at its end the service stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// AUTOMATIC lets the playlist apply its repeat and shuffle modes; any false return stops
		// the service and releases the player.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.AUTOMATIC))
			startTrack();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
	}

	private void pause()
	{
		if (state == PlaybackState.Playing)
		{
			// Only a playing track is paused; a pause during Preparing is ignored and onPrepared
			// still starts the track.
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	/**
	 * The player could not open or play the track: the service stops and says so.
	 */
	private void fail()
	{
		// stop runs first, so the error broadcast follows the Stopped broadcast; currentItem is
		// not cleared, so the message still names the track.
		stop();
		String message = getString(R.string.audio_service_unable_to_play, getNowPlayingText());
		sendBroadcast(newBroadcast(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private boolean isPrepared()
	{
		// Preparing is left out, so duration, position and seek never reach a player that is not
		// yet prepared.
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			// Clearing the field makes a second release a no-op, e.g. stop after fail.
			player = null;
		}
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		// currentItem is null before the first track, so receivers can get a null item.
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		sendBroadcast(intent);
	}

	private static Intent newBroadcast(String action)
	{
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

}
