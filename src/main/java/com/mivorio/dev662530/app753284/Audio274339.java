/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService, while a separate playlist-manager service loads,
 * expands and saves the track list as JSON. onCreate either builds the playlist at once from
 * string-array resources or asks the manager for it; the manager answers with broadcasts, and
 * PlaylistManagerReceiver turns each answer into a new playlist field, a refreshed adapter and a
 * synced service playlist. onStart binds the audio service and registers the three receivers, and
 * onStop undoes both, so most service calls sit behind null checks. Shuffle and repeat modes live
 * in shared preferences and are reread whenever an indicator or menu needs them. Setting a
 * ringtone, notification or alarm sound runs through a write-settings check, then a
 * storage-permission request, then a SetRingtoneService start.
 */
package com.mivorio.dev662530.app753284;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so refreshPlaylistView passes this activity to the TrackAdapter
 * constructor more than once.
 */
public class Audio274339
	extends MivorioActivity
	implements
		View.OnClickListener,
		TrackAdapter.OnTrackClickListener,
		TrackAdapter.OnTrackContextMenuListener
{

	// ---- Inner Classes -----------------------------------------------------------------------------

	// ==========================================================================
	//  SetRingtoneReceiver
	// ==========================================================================

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Registered in onStart for the ringtone-set and error actions of SetRingtoneService
			// and unregistered in onStop; each action is matched here, and neither branch changes
			// any state.
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app753284.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev662530.app753284.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	};

	// ==========================================================================
	//  PlaylistManagerReceiver
	// ==========================================================================

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Turns the manager's load, expand and error broadcasts into activity state. A loaded or
		 * expanded playlist replaces the field only when getCurrentPlaylist returns non-null, and
		 * the modes read from preferences are copied onto it so the new object agrees with the
		 * indicators.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app753284.Audio274339.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the field is replaced, so it compares the service's playlist
				// with the old one. A service with no playlist counts as a match. A null service
				// gives false, which also keeps the service.setPlaylist call below from dereferencing it.
				boolean sameAsService = service != null ? service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist) : false;
				// The modes are read before the field changes; loadShuffleMode and loadRepeatMode
				// fall back to the old playlist's modes only when the preferences object is null.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist playlist = Audio274339_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio274339.this.playlist = playlist;
					Audio274339.this.playlist.repeatMode = repeatMode;
					Audio274339.this.playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before the adapter refresh, so the new playlist
					// already holds the service's current index and player state when the rows are
					// redrawn.
					syncServicePlaylist(Audio274339.this.playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Only the load path saves here; the expand path relies on the
					// SAVE_AFTER_EXPANDING extra that expandPlaylist puts on its intent.
					// savePlaylist also places this playlist in the manager's static slot before
					// sending SAVE.
					savePlaylist();
					if (sameAsService)
					{
						// Service was pointing to the old version of this playlist, so update it to point to the new one.
						service.setPlaylist(Audio274339.this.playlist);
						service.startIndex = 0;
					}

					// updateSeekBar re-finds the seek bar, reads max and position from the service
					// and starts the one-second progress loop when the service is playing this
					// playlist.
					updateSeekBar();
					// Resume blinking the time while paused.
					if (service != null && isServicePlayingPlaylist())
						if (service.getState() == AudioService.PlaybackState.Paused)
							if (blinkTimer != null)
								blinkTimer.start();
				}
			}
			else if ("com.mivorio.dev662530.app753284.Audio274339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to rebuilding the list from resources through the
				// manager's EXPAND action, which also shows the refresh progress.
				expandPlaylist();
			}
			else if ("com.mivorio.dev662530.app753284.Audio274339.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean sameAsService = service != null ? service.getPlaylist() == null || service.getPlaylist().isSameAs(playlist) : false;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist playlist = Audio274339_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio274339.this.playlist = playlist;
					Audio274339.this.playlist.repeatMode = repeatMode;
					Audio274339.this.playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(Audio274339.this.playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (sameAsService)
					{
						// Service was pointing to the old version of this playlist, so update it to point to the new one.
						service.setPlaylist(Audio274339.this.playlist);
						service.startIndex = 0;
					}
				}
				// Collapses the refresh action view that expandPlaylist expanded, whether or not a
				// playlist came back, so the spinner never stays after an expand finishes.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev662530.app753284.Audio274339.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev662530.app753284.Audio274339.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra is a PlaylistStatus constant name, and valueOf throws for any
				// other string. Only ERROR_EXPANDING collapses the refresh action; every other
				// error status leaves the screen as it is.
				String status = intent.getStringExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	};

	// ==========================================================================
	//  CacheStateTask
	// ==========================================================================

	final class CacheStateTask
		extends
			AsyncTask<Void, Void, Boolean>
	{
		/**
		 * The activity whose playlist, cacheService and service the task reads from the background
		 * thread; it is dereferenced without a null check, so it has to be set before execute.
		 */
		Audio274339 activity;

		/**
		 * Walks every playlist item and reconciles its cache entry: a downloaded flag is cleared
		 * when caching is off or the cached file is gone, queued items are started when
		 * auto-download is on, and PLAYING or STREAMING is kept only on the service's current
		 * item. Returns true when any entry changed so onPostExecute redraws the list. Each pass
		 * of both loops checks isCancelled, so onStop's cancel(true) ends the walk early.
		 */
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean listChanged = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Both cache preferences are read once per run, so a change made while the task is
				// walking the list takes effect only on the next run.
				boolean keepCached = CachePreferences.isCacheEnabled();
				boolean downloadAutomatically = CachePreferences.isAutoDownload();
				if (activity.service != null)
				{
					// When the service holds a different playlist, serviceItem is
					// AudioItem.empty(); the sameAsService tests below then keep the current-item
					// branches from running and make any PLAYING or STREAMING entry become
					// STOPPED.
					boolean sameAsService = activity.playlist.isSameAs(activity.service.getPlaylist());
					AudioItem serviceItem = sameAsService ? activity.service.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++ i)
					{
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String key = item.uri;
							boolean isServiceItem = item.isSameAs(serviceItem);
							if (activity.cacheService.contains(key))
							{
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.downloaded)
								{
									// A downloaded entry counts as present only with caching
									// enabled, a non-empty key and an existing file at the cache
									// path. Example: with keepCached false, fileExists is false
									// for every item, so each downloaded entry is marked not
									// downloaded and listChanged becomes true.
									boolean fileExists = keepCached && activity.cacheService != null && key != null && key.length() > 0 && (new File(activity.cacheService.getPath(key)).exists()); 
									if (!fileExists)
									{
										activity.cacheService.setDownloaded(key, false);
										listChanged = true;
									}
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// Auto-download starts only QUEUED items that are downloadable and
								// not live; download is called with autoplay false, the same as
								// the DOWNLOAD_CHECKBOX menu path.
								if (downloadAutomatically && status == CacheItem.CacheStatus.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLive())
										activity.cacheService.download(item.uri, false, false);
								}
								else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
								{
									// Only the current item should be playing.
									if (!sameAsService || !isServiceItem)
									{
										activity.cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
										listChanged = true;
									}
								}
							}
							// Runs for the service's current item even when the cache had no entry
							// for it. Playing maps to STREAMING or PLAYING depending on
							// isStreaming, paused maps to PAUSED, and any other service state
							// leaves the status as it was.
							if (sameAsService && isServiceItem)
							{
								 // This track is the currently playing track, so update its status.
								if (activity.service.isPlaying())
								{
									if (activity.service.isStreaming())
									{
										activity.cacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
										listChanged = true;
									}
									else
									{
										activity.cacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
										listChanged = true;
									}
								}
								else if (activity.service.isPaused())
								{
									activity.cacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
									listChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// If we don't have a service, we don't need to worry about which track is playing.
					int count = activity.playlist.size();
					// Without a service only the downloaded flags are checked; statuses and queued
					// downloads wait for a run that has a service.
					for (int i = 0; i < count; ++ i)
					{
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if (item!= null)
						{
							String key = item.uri;
							if (activity.cacheService.contains(key))
							{
								CacheItem cacheItem = activity.cacheService.getItem(key);
								if (cacheItem.downloaded)
								{
									boolean fileExists = keepCached && activity.cacheService != null && key != null && key.length() > 0 && (new File(activity.cacheService.getPath(key)).exists()); 
									if (!fileExists)
									{
										activity.cacheService.setDownloaded(key, false);
										listChanged = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(listChanged);
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Runs on the UI thread after the background pass; a full notifyDataSetChanged happens
		 * only when the pass reported a change, the task was not cancelled and the list view
		 * exists.
		 */
		@Override
		protected void onPostExecute(Boolean listChanged)
		{
			if (!isCancelled() && listChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	};

	// ==========================================================================
	//  AudioServiceReceiver
	// ==========================================================================

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every broadcast is ignored unless the bound service holds this activity's playlist, so
		 * playback of another playlist never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isServicePlayingPlaylist())
			{
				if ("com.mivorio.dev662530.app753284.broadcast.STATE_CHANGED".equals(action))
				{
					// The STATE extra is a PlaybackState constant name; valueOf throws on a null
					// or unknown name, so the service has to send a valid state with every
					// STATE_CHANGED broadcast.
					String state = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.STATE");
					intent.getIntExtra("com.mivorio.dev662530.app753284.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
					switch (playerState)
					{
						// Preparing shows the pause button as if playing, shows the now-playing
						// text and resets the seek bar and time to zero. The blink timer is
						// stopped and the time view forced visible because the last blink tick may
						// have hidden it.
						case Preparing:
							// Get the current track's info.
							if (service != null)
								setTrackTitle(service.getNowPlayingText());
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused starts the blink timer, whose runnable alternates the
						// current-time view between visible and invisible until a later state
						// stops it.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTimer != null)
								blinkTimer.start();
							break;
						// onStop clears the seekBar field, so it is looked up again here. The
						// title is cleared unless it is null or already shows the no-track string.
						case Stopped:
							if (seekBar == null)
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkTimer != null && currentTimeView != null)
							{
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
								setTrackTitle("");
							break;
						default:
							break;
					}
					// Update the list's status display.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.mivorio.dev662530.app753284.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position is in the same units as the seek bar's max, which
						// updateSeekBar takes from getDuration; TimeFormatter turns the same
						// number into the time label.
						int position = intent.getIntExtra("com.mivorio.dev662530.app753284.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
		        else if ("com.mivorio.dev662530.app753284.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
		        {
		        	// Empty or missing text becomes the no-track string. Non-empty text is
		        	// replaced by an empty title while the service is stopped and the current
		        	// title is something other than null or no-track, matching the Stopped branch
		        	// above.
		        	String text = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.NOW_PLAYING_TEXT");
		        	if (text == null || text.length() == 0)
		        		text = getString(R.string.no_track);
		        	else
		        	{
			        	if (service != null && service.getState() == AudioService.PlaybackState.Stopped)
		        			if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
		        				text = "";
		        	}
		        	setTrackTitle(text);
		        }
		        else if ("com.mivorio.dev662530.app753284.broadcast.TRACK_CHANGED".equals(action))
		        {
		        }
		        else if ("com.mivorio.dev662530.app753284.broadcast.ERROR".equals(action))
		        {
		        	// An error message replaces the title only when the broadcast carries one; a
		        	// missing extra leaves the title alone.
		        	String message = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.ERROR_MESSAGE");
		        	if (message != null)
		        		setTrackTitle(message);
		        }
			}
		}
	};

	// ==========================================================================
	//  AudioCacheServiceReceiver
	// ==========================================================================

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	};

	// ---- Static Members ----------------------------------------------------------------------------

	private static boolean firstRun = true;

	/**
	 * One checker shared by every instance of the activity, used by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	// ---- Private Members ---------------------------------------------------------------------------

	private boolean serviceBound = false;
	/**
	 * Set when bindService is called and cleared only in onStop; with serviceBound it keeps
	 * onStart from binding twice and tells onStop whether to unbind.
	 */
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private AudioServiceReceiver serviceReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheStateTask cacheTask;

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * The uri that hasNewHtml compares against: a live item with this uri skips the metadata
	 * fetch. It is saved and restored through the instance state, and volatile makes a write from
	 * any thread visible to the UI thread.
	 */
	volatile String lastBadHtml;
	// If true, we may need to update the playlist.
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or adapter refresh plays track 0 and clears the flag;
	 * onCreate sets it false.
	 */
	private boolean startPlaybackOnReady;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * -1 means not yet resolved; onCreate fills it from ColorResolver, and the share paths pass it
	 * to ColorResolver.resolve.
	 */
	int defaultColor = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh request made while refreshMenuItem is null; onCreateOptionsMenu replays it
	 * once the menu item exists, and the flag is saved across recreation.
	 */
	private boolean showProgressOnRefresh;
	/**
	 * Decides whether the refresh item stays in the options menu; set in onCreate when the
	 * playlist is expandable and saved across recreation.
	 */
	private boolean refreshNeeded;

	boolean showingTrackInfo;

	private int toolbarColor;

	/**
	 * Sound type 1, 2 or 3 waiting for a permission, with -1 for none. The same number is passed
	 * as the permission request code, so onRequestPermissionsResult can map the answer back to a
	 * sound type.
	 */
	private int pendingRequestType = -1;
	/**
	 * Playlist index of the track waiting for that permission, -1 when none; it is cleared
	 * together with pendingRequestType on every decline, cancel and result.
	 */
	private int pendingRequestIndex = -1;

	private Playlist playlist;
	private AudioService service;
	private CacheBinding cacheSession;
	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Last text given to setTrackTitle, kept even when no title view exists; onSaveInstanceState
	 * stores it and onCreate puts it back on the title.
	 */
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/** Color that stands out from the toolbar. */
	private int accentColor = -536870913;

	/** Color that dims from the accent color. */
	private int dimColor = -536870913;

	private boolean ringtoneAllowed = false;

	private boolean notificationAllowed = false;

	private boolean alarmAllowed = false;

	private boolean shareAllowed = false;

	private boolean shareMenuVisible = false;

	/**
	 * Blink phase: the runnable shows the time view when true and hides it when false, then flips
	 * the flag.
	 */
	private boolean blinkOn = false;

	/**
	 * Created on the thread that constructs the activity, so runnables posted to it run on that
	 * thread's looper, the UI thread for an activity.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each tick alternates the current-time view between visible and invisible; every caller that
	 * stops the timer sets the view visible itself, because the last tick may have left it hidden.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null)
			{
				if (blinkOn)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int lastRotation = -1;

	// ---- Private Helpers ---------------------------------------------------------------------------

	private static String buildEventName() {
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// -- Called by the track info listeners

	void onTrackInfoLoaded(final AudioItem item, final MediaInfo info)
	{
		// Called from the track-info listeners, which may run off the UI thread, so the dialog
		// work is posted to the handler. The task and pending item are cleared first, so the
		// progress dialog's cancel listener finds no task to cancel.
		trackInfoTask = null;
		pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(3); // PROGRESS_DIALOG

			    	String newLine = System.getProperty("line.separator");

			    	// With no metadata the title is the item title alone and the shoutcast section
			    	// is emptied, which makes onPrepareDialog hide it. With metadata, a non-empty
			    	// metadata title follows the item title after a blank line, and the listener
			    	// counts and bitrate form the shoutcast text, one value per line.
			    	if (info == null || info == MediaInfo.empty())
			    	{
			    		trackInfoTitle = item.title;
			    		trackInfoShoutcast = "";
			    	}
			    	else
			    	{
			    		if (info.getTitle().length() > 0)
			    			trackInfoTitle = item.title + newLine + newLine + info.getTitle();
			    		else
			    			trackInfoTitle = item.title;
			    		// online is used as a flag: any non-zero value selects the online status
			    		// text.
			    		trackInfoShoutcast = (info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
			    			newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
			    			newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) +
			    			newLine + getString(R.string.metadata_max_listeners, info.maxListeners) +
			    			newLine + getString(R.string.metadata_bitrate, info.bitrate);
			    	}
			    	// Artist, album and year are always blanked on this path, so the dialog shows
			    	// only title, shoutcast and description sections for items loaded here.
			    	trackInfoArtist = "";
			    	trackInfoAlbum = "";
			    	trackInfoYear = "";
			    	trackInfoDescription = item.description;
			    	trackInfoScrollY = 0;
			    	showingTrackInfo = true;
			    	// showDialog with id 2 creates the info dialog once through onCreateDialog,
			    	// then onPrepareDialog fills it from the fields set above each time it shows.
			    	showDialog(2); // TRACK_INFO_DIALOG
			    	hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds share text: the title, then whichever of artist, album and year exist in parentheses
	 * joined by commas, then the uri for remote items, all wrapped in the listening_to string.
	 * Example: title "Song", artist "A", no album, year "1999", local item gives "Song (A, 1999)".
	 * A missing title uses the uri alone, and a null item passes an empty string to listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// Build now playing text from current track info.
		String nowPlaying;
		if (item != null)
		{
			nowPlaying = item.title;
			if (nowPlaying != null && nowPlaying.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlaying += " ";
					nowPlaying += "(";
					if (hasArtist)
					{
						nowPlaying += artist;
						if (hasAlbum)
							nowPlaying += ", " + album;
						if (hasYear)
							nowPlaying += ", " + year;
					}
					else
					{
						if (hasAlbum)
						{
							nowPlaying += album;
							if (hasYear)
								nowPlaying += ", " + year;
						}
						else
						{
							if (hasYear)
								nowPlaying += year;
						}
					}
					nowPlaying += ")";
				}
				if (item.isRemote())
				{
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += item.uri;
				}
			}
			else
			{
				String url = item.uri;
				nowPlaying = url != null && url.length() > 0 ? item.uri : "";
			}
		}
		else
			nowPlaying = "";
		// Build message.
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Second step of setting a sound, reached once system settings are writable. The type and
	 * index are stored first so the dialog listeners and the permission callback can find them.
	 * Without storage permission it asks for it, showing an explanation dialog first when the
	 * platform says a rationale is due; with it, the sound is set at once and the pending pair is
	 * cleared.
	 */
	private void requestStorageThenSetSound(final int type, final int index)
	{
		pendingRequestType = type;
		pendingRequestIndex = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The pending type becomes the request code, so cases 1 to 3 in
								// onRequestPermissionsResult select the sound type.
								ActivityCompat.requestPermissions(Audio274339.this,
				                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				                    pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or dismissing clears the pending request, so a later
								// permission result or settings return has nothing to act on.
								pendingRequestType = -1;
								pendingRequestIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingRequestIndex = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
	                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
	                    pendingRequestType);
			}
		}
		else
		{
			// We have permission so try to set it.
			switch (type)
			{
				// RingtoneManager.TYPE_RINGTONE and TYPE_NOTIFICATION are 1 and 2 on the platform,
				// matching these cases; the alarm caller passes 3 itself, and any other type does
				// nothing but clear the pending pair.
				case 1: // RINGTONE
					setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: // NOTIFICATION
					setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: // ALARM
					setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingRequestIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
	 * its MAX_AGE_MILLISECS extra; onCreate passes a day normally and 0 while restoring the info
	 * dialog. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void refreshPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev662530.app753284.Audio274339.PlaylistManager.action.LOAD", null, this, Audio274339_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME", "Audio274339_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	// Keeps the service's playlist in sync with a newly loaded playlist.

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Hands newPlaylist to the service after copying the service's position and state into it.
		// A service with no playlist simply receives it. If the service's list neither matches the
		// activity's current list nor isSameAs the new one, the method returns and the service
		// keeps its own list. Both playlists must be non-null for anything to happen.
		if (service != null && newPlaylist != null)
		{
			Playlist servicesPlaylist = service.getPlaylist();
			if (servicesPlaylist != null)
			{
				Playlist.clear();
				if (!servicesPlaylist.matches(playlist))
				{
					if (!servicesPlaylist.isSameAs(newPlaylist))
						return;
					// The services playlist is from this activity.
					int index = servicesPlaylist.getCurrentIndex();
					// Example: the service's list has index 3 but item 3 is no longer the
					// service's current item, so that item is looked up in newPlaylist, first as
					// an item, then by uri; if found at 5, index 5 becomes current. An index of -1
					// fails isValidIndex and leaves the current index alone.
					if (index == -1 || !AudioItem.areSame(servicesPlaylist.getItem(index), service.getCurrentItem()))
					{
						// The active item has changed.
						AudioItem audioServicesCurrentItem = service.getCurrentItem();
						if (audioServicesCurrentItem != null)
						{
							index = newPlaylist.indexOf(audioServicesCurrentItem);
							if (index == -1)
								index = newPlaylist.indexOf(audioServicesCurrentItem.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The state is copied on every path that reaches here, so savePlaybackState later
				// stores the service's state for this playlist.
				newPlaylist.playerState = service.getState();
			}
			service.setPlaylist(newPlaylist);
			service.startIndex = 0;
		}
	}

	/**
	 * SHUFFLE tints the icon with the accent color and keeps the drawable already set; every other
	 * mode resets the plain shuffle drawable and tints it with the dimmer color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicatorShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's, shuffling each when the
	 * mode is SHUFFLE. The service list is shuffled on its own only when it does not hold the same
	 * tracks as the activity list, or when the activity has no playlist. The mode is then stored
	 * under PLAYLIST_MODE, which loadShuffleMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList = service != null ? service.getPlaylist() : null;
		if (serviceList != null)
		{
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				if (playlist != null ? !serviceList.sameTracks(playlist) : true)
					serviceList.shuffle();
		}
		updateShuffleIndicator(shuffleMode);
		// Save the setting.
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// commit writes before returning, so the next loadShuffleMode, such as the one in
			// onPrepareOptionsMenu, already sees the new mode.
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the accent color,
	 * and ALL_TRACKS the plain icon in the accent color; any other value is drawn like OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			switch (mode)
			{
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the activity playlist, updates the icon and stores the
	 * mode under REPEAT_MODE; the indicator tap and the options menu both read this stored value
	 * back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text)
	{
		if (service != null)
			service.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		// Save the setting.
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument;
	 * dismissing with back or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is visible: pause shows only when isPlaying is true and the
	 * service holds this playlist. The button fields are looked up again when null, for example
	 * before onCreate has set them.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isServicePlayingPlaylist = isPlaying && isServicePlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isServicePlayingPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isServicePlayingPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

    /**
     * True for any non-null uri other than lastBadHtml, so a null uri never starts a metadata
     * fetch.
     */
    private boolean hasNewHtml(String uri)
    {
    	return uri != null && !uri.equals(lastBadHtml);
    }

	/**
	 * Reuses one Toast, so a new message replaces the text of the previous toast rather than
	 * queueing another behind it. Null or empty messages show nothing.
	 */
	private void showToast(String message)
	{
        if (message != null && message.length() > 0)
        {
	        if (toast == null)
	        	toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	        if (toast != null)
	        {
	        	toast.setText(message);
	        	toast.show();
	        }
        }
	}

	/**
	 * First step when system settings are not writable: after confirmation it opens the platform's
	 * write-settings screen for this package with request code 50, and onActivityResult resumes
	 * with requestStorageThenSetSound if access was granted.
	 */
	private void requestWriteSettingsThenSetSound(final int type, final int index)
	{
		pendingRequestType = type;
		pendingRequestIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev662530.app753284"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingRequestIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestType = -1;
				pendingRequestIndex = -1;
			}
		});
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * The accent comes from color, or from the toolbar theme's text color when color is -1; the
	 * dim color comes from the theme's secondary text color. With no toolbar theme, the accent
	 * keeps its prior value and dim equals accent. Buttons and time and title texts take the
	 * accent; shuffle and repeat take the dim color until the indicator updates tint an active
	 * mode.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
				accentColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, toolbarThemeId));
		}
		else
		{
			accentColor = color;
		}
		dimColor = accentColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themedContext(this, toolbarThemeId), accentColor);
		}
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(accentColor);
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(accentColor);
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setTextColor(accentColor);
	}

	/**
	 * Final step: requires mounted external storage, a valid index, a non-live item and, for
	 * ringtones only, phone service, then starts SetRingtoneService with the item, the playlist
	 * folder and the type. Each failed check shows a long toast instead. getSoundTypeName throws
	 * for any type other than the three RingtoneManager types, and only the live and no-storage
	 * messages call it.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				else
					item = null;
				if (item != null)
				{
					if (!item.type.isLive())
					{
						// Ringtones need hasPhoneService() to be true. Notification and alarm
						// sounds skip that check.
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev662530.app753284.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev662530.app753284.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev662530.app753284.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Makes index current, hands the playlist to the service and sends its play action with
	 * TRACK_INDEX. Nothing is sent unless the adapter has an item at index and a service object
	 * exists. An unbound service is bound with the same intent; a bound one has the seek bar
	 * refreshed now.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
		AudioItem currentTrackItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (currentTrackItem != null && service != null)
		{
			service.setPlaylist(playlist);
			service.startIndex = 0;
			service.setAutoPlay(false);
			Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
			intent.putExtra("com.mivorio.dev662530.app753284.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes the next updateSeekBar call setTrackTitle with the
			// service's now-playing text.
			trackTitleView = null; // Force an update.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateSeekBar();
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private String getSoundTypeName(int type)
	{
		String name;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE: name = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: name = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: name = getString(R.string.alarm_sound); break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * statusText is set even when no title view is found, so onSaveInstanceState still keeps the
	 * text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			// The stored name must be a ShuffleMode constant, or valueOf throws. The fallbacks below
			// apply only when the preferences object is null.
			String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (service != null)
				shuffleMode = service.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // Default.
		}
		return shuffleMode;
	}

	/**
	 * Same order as loadShuffleMode: the stored REPEAT_MODE name, defaulting to OFF. valueOf
	 * throws when the stored string is not a RepeatMode constant, and the playlist and service
	 * fallbacks apply only to a null preferences object.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(name);
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (service != null)
				mode = service.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF; // Default.
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, which refreshPlaylistView scrolls back to, plus the
	 * playlist's state and current index, in the activity's own preferences. Nothing is saved
	 * before onCreate creates the layout manager.
	 */
	private void savePlaybackState()
	{
    	// Preserve the list position and the current track.
    	if (layoutManager != null)
    	{
        	// NO_POSITION is returned when no row is fully visible, for example an empty list; it
        	// is stored as row 0.
        	int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if (listIndex == RecyclerView.NO_POSITION)
        		listIndex = 0;
    		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    		if (preferences != null)
    		{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
    		}
    	}
	}

    /**
     * Checks only that the service holds a playlist that isSameAs this one; it does not look at
     * whether the service is playing.
     */
    private boolean isServicePlayingPlaylist()
    {
    	return service != null && playlist != null && playlist.isSameAs(service.getPlaylist());
    }

    /**
     * Before Android M there is no write-settings permission to grant, so it returns true.
     */
    private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
	 * false, which hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise records the request
	 * so onCreateOptionsMenu applies it once the item is found.
	 */
	private void showRefreshAction()
	{
    	if (refreshMenuItem != null)
    	{
    		android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    		showProgressOnRefresh = false;
    	}
    	else
    	{
    		showProgressOnRefresh = true;
    	}
	}

	/**
	 * Collapses the action view when the menu exists and always clears any request deferred by
	 * showRefreshAction.
	 */
	private void hideRefreshAction()
	{
    	if (refreshMenuItem != null)
    	{
    		android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    	}
    	showProgressOnRefresh = false;
	}

	/**
	 * Re-finds the seek bar on every call. It is enabled only while the service holds this
	 * playlist; then max, position and both time labels come from the service, a -1 position or
	 * duration shows 0:00, and playback starts a one-second progressUpdater loop. The change
	 * listener forwards only user drags to seekTo.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null)
    	{
    		if (service != null && isServicePlayingPlaylist())
    		{
    			seekBar.setEnabled(true);
    			if (service.hasCurrentTrack())
        		{
        			seekBar.setMax(service.getDuration());
        			if (trackTitleView == null)
        				setTrackTitle(service.getNowPlayingText());
        			int position = service.getPosition();
        			if (position != -1)
        			{
        				seekBar.setProgress(position);
        				setCurrentTimeText(TimeFormatter.format(position));
        			}
        			else
        			{
        				seekBar.setProgress(0);
        				setCurrentTimeText("0:00");
        			}
        			int duration = service.getDuration();
        			if (duration != -1)
        				setTotalTimeText(TimeFormatter.format(duration));
        			else
        				setTotalTimeText("0:00");
        			// The loop reposts itself only while the service is playing, so a pause or
        			// stop ends it at its next tick.
        			if (service.isPlaying())
        				seekBar.postDelayed(progressUpdater, 1000);
        		}
        		else
        		{
        			seekBar.setProgress(0);
        		}

        		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        			@Override
        			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        				if (fromUser)
        				{
        					if (service != null)
        					{
        						if (isServicePlayingPlaylist())
        							service.seekTo(progress);
        						setCurrentTimeText(TimeFormatter.format(progress));
        					}
        				}
        			}

        			@Override
        			public void onStartTrackingTouch(SeekBar seekBar) {
        			}

        			@Override
        			public void onStopTrackingTouch(SeekBar seekBar) {
        			}
        		});

        		updatePlayPauseButtons(service.isPlaying());
    		}
    		else
    		{
    			seekBar.setEnabled(false);
    		}
    	}
	}

	/**
	 * Polls the service position once a second and reposts itself while the service plays. It
	 * works through the seekBar field, so onStop clearing that field also ends the loop at its
	 * next tick.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run()
		{
			if (service != null)
			{
	        	if (seekBar != null)
	        	{
	    			int position = service.getPosition();
	    			if (position != -1)
	    			{
	    				seekBar.setProgress(position);
	    				setCurrentTimeText(TimeFormatter.format(position));
	    			}
	    			else
	    			{
	    				seekBar.setProgress(position);
	    				setCurrentTimeText("0:00");
	    			}
	        		if (service.isPlaying())
	        			seekBar.postDelayed(progressUpdater, 1000);
	    		}
			}
		};
	};

	/**
	 * The manager takes the playlist from its static current-playlist slot, so setCurrentPlaylist
	 * has to run before the SAVE intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev662530.app753284.Audio274339.PlaylistManager.action.SAVE", null, this, Audio274339_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME", "Audio274339_playlist.json");
		Audio274339_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// ---- Service Binding ---------------------------------------------------------------------------

	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Takes the service object from the binder's reference, then refreshes the controls. A
		// service with an empty playlist receives this activity's playlist; a service already on
		// the same playlist becomes the source, so the activity and the adapter switch to the
		// service's object and all three share one instance. A pending startPlaybackOnReady then
		// plays track 0.
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder)
		{
			service = (AudioService)((ServiceBinder)binder).reference.get();
			serviceBound = true;

			updateSeekBar();

			// Keep the time blinking while paused.
			if (service.getState() == AudioService.PlaybackState.Paused)
				if (blinkTimer != null)
					blinkTimer.start();

			// Update the service if it's playing the same playlist as us (we should keep the services playlist up to date).
			if (playlist != null && service != null)
			{
				Playlist servicePlaylist = service.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					service.setPlaylist(playlist);
					service.startIndex = 0;
					service.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// Replacing the field means later edits, such as shuffle changes, act on the
					// same object the service plays from.
					playlist = servicePlaylist;
					service.startIndex = 0;
					service.setAutoPlay(false);
					TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				if (startPlaybackOnReady)
				{
					playTrackAt(0);
					startPlaybackOnReady = false;
				}
			}

			// Indicators are redrawn from preferences last, after any playlist swap above.
			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		// Only the bound flag is cleared; the service field keeps its object until onDestroy sets
		// it to null.
		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
			{
				@Override
				public void onServiceConnected(final ComponentName className, final IBinder binder)
				{
					// Stores the cache service and asks it to load Audio274339_cache.dat, the
					// cache state that the download, delete and progress menu actions act on.
					cacheService = (AudioCacheService)((ServiceBinder)binder).reference.get();
					cacheBound = true;

					// Download the files, if necessary.
					cacheService.queueLoad("Audio274339_cache.dat");
				}

				@Override
				public void onServiceDisconnected(ComponentName className)
				{
					cacheBound = false;
					cacheSession = null;
				}
			};


	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onTrackClick(int position)
	{
		if (position >= 0)
		{
			playTrackAt(position);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id of each entry names the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * track info) and the item id carries the row position, which onContextItemSelected reads
	 * back. An invalid position adds nothing; a null item still gets the sound and share entries
	 * under a generic header.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem item = playlist.getItem(position);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);

					menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
				}
				else
					menu.setHeaderTitle(R.string.audio_context_menu_title);

				// The ringtone entry needs both the allowed flag and hasPhoneService().
				if (ringtoneAllowed && hasPhoneService())
					menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

				if (notificationAllowed)
					menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

				if (alarmAllowed)
					menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

				if (shareAllowed)
					menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	// ---- Protected Methods -------------------------------------------------------------------------

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio274339_activity_title);
	}

	@Override
	protected boolean isParentReachable() {
	    return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// ---- Overriden Methods -------------------------------------------------------------------------

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play sends the playlist and its current index to the service. Prev and next go to the
	 * service only when it holds this playlist; otherwise they move the playlist's current index
	 * and redraw the highlight. Pause and stop go to the service whenever one exists.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();
			if (viewId == R.id.play)
			{
				if (service != null)
				{
					service.setPlaylist(playlist);
					service.startIndex = 0;
					Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
					// With no playlist the track index falls back to 0.
					intent.putExtra("com.mivorio.dev662530.app753284.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev662530.app753284.extra.PLAYER_TYPE", 0);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause)
			{
				if (service != null)
					startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
			}
			else if (viewId == R.id.stop)
			{
				if (service != null)
					startService(new Intent(service.getStopAction(), null, this, service.getClass()));
			}
			else if (viewId == R.id.prev)
			{
		    	if (isServicePlayingPlaylist())
			    	startService(new Intent(service.getPreviousAction(), null, this, service.getClass()));
			    else
			    {
		    		// Select previous track and change highlight.
					if (playlist != null)
					{
						// Moves the current index on the activity's playlist only; no playback
						// starts until play is pressed.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged(); // Update currently selected item.
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			    }
			}
			else if (viewId == R.id.next)
			{
		    	if (isServicePlayingPlaylist())
			    	startService(new Intent(service.getNextAction(), null, this, service.getClass()));
			    else
			    {
		    		// Select next track and change highlight.
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged(); // Update currently selected item.
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				// Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// Each tap advances OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the
				// stored mode rather than the playlist's.
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * The item id is the playlist position, so id -1 falls through to the superclass. The group id
	 * picks the action; listed groups return true and unlisted ones return the superclass result
	 * directly. Each sound group first checks its allowed flag, then write-settings access, then
	 * storage permission before anything is set.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = false;
		int id = item.getItemId();
		if (id != -1)
		{
			int type = item.getGroupId();
			switch (type)
			{
				case 1: // RINGTONE ITEMS
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
							requestStorageThenSetSound(RingtoneManager.TYPE_RINGTONE, id);
						else
							requestWriteSettingsThenSetSound(RingtoneManager.TYPE_RINGTONE, id);
					}
					break;
				case 2: // NOTIFICATION SOUNDS
					if (notificationAllowed)
					{
						if (canWriteSettings())
							requestStorageThenSetSound(RingtoneManager.TYPE_NOTIFICATION, id);
						else
							requestWriteSettingsThenSetSound(RingtoneManager.TYPE_NOTIFICATION, id);
					}
					break;
				case 3: // ALARMS
					if (alarmAllowed)
					{
						// 3 is passed rather than RingtoneManager.TYPE_ALARM because the
						// permission chain uses 1 to 3 as its type and request codes.
						if (canWriteSettings())
							requestStorageThenSetSound(3, id);
						else
							requestWriteSettingsThenSetSound(3, id);
					}
					break;
				case 4: // SHARE
					if (shareAllowed)
					{
						Intent sharingIntent = null;
						if (playlist != null)
						{
							AudioItem currentTrackItem = playlist.getItem(id);
							if (currentTrackItem != null)
							{
								String nowPlaying = buildNowPlayingText(currentTrackItem);
								if (nowPlaying.length() == 0)
									nowPlaying = getString(R.string.listening_to, ColorResolver.resolve(this, defaultColor));
								sharingIntent = new Intent(android.content.Intent.ACTION_SEND); 
								sharingIntent.setType("text/plain"); 
								sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying); 
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (sharingIntent != null)
							startActivity(sharingIntent);
					}
					break;
				case 6: // TRACK_INFO
					if (playlist != null)
					{
						AudioItem currentTrackItem = playlist.getItem(id);
						if (currentTrackItem != null)
						{
							if (currentTrackItem.type.isLive())
							{
								// Load the track info.
								pendingItem = currentTrackItem;
								// Showing the progress dialog starts the work: onPrepareDialog for
								// id 3 reads pendingItem and starts the metadata, asset or file
								// task.
								showDialog(3); // PROGRESS_DIALOG
							}
							else
							{
								// Load the track info.
								pendingItem = currentTrackItem;
								showDialog(3); // PROGRESS_DIALOG
							}
						}
					}
					break;
				case 11: // DOWNLOAD_INCLUDE_CHECKBOX
					if (playlist != null)
					{
						AudioItem currentTrackItem = playlist.getItem(id);
						if (currentTrackItem != null)
						{
							if (currentTrackItem.isDownloadable() && !currentTrackItem.type.isLive())
							{
								// Group 11 downloads with autoplay on and group 12 with autoplay
								// off; without a bound cache service the same request goes to
								// AudioCacheService as a DOWNLOAD intent with FROM_URI and
								// AUTOPLAY extras.
								boolean autoPlay = true;
								if (cacheService != null)
								{
									cacheService.download(currentTrackItem.uri, false, autoPlay);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev662530.app753284.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", currentTrackItem.uri);
									intent.putExtra("com.mivorio.dev662530.app753284.extra.AUTOPLAY", autoPlay);
									startService(intent);
								}
								buildEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12: // DOWNLOAD_CHECKBOX
					if (playlist != null)
					{
						AudioItem currentTrackItem = playlist.getItem(id);
						if (currentTrackItem != null)
						{
							if (currentTrackItem.isDownloadable() && !currentTrackItem.type.isLive())
							{
								boolean autoPlay = false;
								if (cacheService != null)
								{
									cacheService.download(currentTrackItem.uri, false, autoPlay);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev662530.app753284.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", currentTrackItem.uri);
									intent.putExtra("com.mivorio.dev662530.app753284.extra.AUTOPLAY", autoPlay);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13: // CANCEL
					if (playlist != null)
					{
						if (cacheService != null)
						{
							AudioItem currentTrackItem = playlist.getItem(id);
							if (currentTrackItem != null)
							{
								cacheService.cancelDownload(currentTrackItem.uri);
							}
						}
					}
					break;
				case 14:
				case 15:
					// Both play the selected item.
					{
						playTrackAt(id);
						buildEventName();
						getActivityTitleForAnalytics();
					}
					break;
				// Pause and stop act only when the chosen row is the current item of the service's
				// playlist; any other row is ignored while still counting as handled.
				case 16: // PAUSE
			    	if (service != null && playlist != null)
			    		if (playlist.isSameAs(service.getPlaylist()))
			    			if (playlist.isCurrentIndex(id))
				    		{
				    			service.startIndex = 0;
				    			service.setAutoPlay(false);
				    			startService(new Intent(service.getPauseAction(), null, this, service.getClass()));
				    		}
					break;
				case 17: // STOP
			    	if (service != null && playlist != null)
			    		if (playlist.isSameAs(service.getPlaylist()))
			    			if (playlist.isCurrentIndex(id))
				    		{
				    			service.startIndex = 0;
				    			service.setAutoPlay(false);
				    			startService(new Intent(service.getStopAction(), null, this, service.getClass()));
				    		}
					break;
				// For the row the service is on, seeks to the start and zeroes its cache progress;
				// for any other row only the cache progress is zeroed, which needs a bound cache
				// service. The list redraws only when something changed.
				case 18: // CLEAR
			    	if (service != null && playlist != null)
			    	{
			    		boolean needsRedraw = false;
			    		if (playlist.isSameAs(service.getPlaylist()) && playlist.isCurrentIndex(id))
			    		{
			    			service.startIndex = 0;
			    			service.setAutoPlay(false);
			    			service.seekTo(0);
				    		if (cacheService != null)
				    			cacheService.setProgress(playlist.getUri(id), 0);
				    		needsRedraw = true;
			    		}
			    		else
			    		{
			    			if (cacheService != null)
			    			{
				    			cacheService.setProgress(playlist.getUri(id), 0);
				    			needsRedraw = true;
			    			}
			    		}
			    		if (needsRedraw)
			    		{
			    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
			    		}
			    	}
					break;
				// Deletes the cached file through the bound cache service, or sends a DELETE
				// intent with FROM_URI when it is not bound.
				case 19: // DELETE_CHECKBOX
		    		if (playlist != null)
		    		{
	    				AudioItem currentTrackItem = playlist.getItem(id);
	    				if (currentTrackItem != null)
	    				{
	    					if (cacheService != null)
	    					{
	    						cacheService.deleteFile(currentTrackItem.uri);
	    					}
	    					else
	    					{
	    						Intent intent = new Intent("com.mivorio.dev662530.app753284.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", currentTrackItem.uri);
								startService(intent);
	    					}
	    				}
		    		}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Reached by every listed group, so those return true without asking the superclass.
			result = true;
		}
		return result || super.onContextItemSelected(item);
	}

	/**
	 * Runs before each showing of a managed dialog. For the info dialog it fills the inflated view
	 * from the trackInfo fields, hiding a section's heading, line and text when its value is
	 * empty, and restores the scroll offset. For the progress dialog it starts loading info for
	 * pendingItem and shows the info dialog when that finishes.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2: // TRACK_INFO_DIALOG
				// Nothing is filled unless the info dialog is marked as showing and its view has
				// been inflated by onCreateDialog.
				if (showingTrackInfo && trackInfoView != null)
				{
					// Title
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						if (!(trackInfoTitle == null || trackInfoTitle.length() == 0))
							titleTextView.setText(trackInfoTitle);
						else
							titleTextView.setText(getString(R.string.track_has_no_title));
					}
					// Artist
					View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (!(trackInfoArtist == null || trackInfoArtist.length() == 0))
					{
						if (artistHeaderView != null)
							artistHeaderView.setVisibility(View.VISIBLE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeaderView != null)
							artistHeaderView.setVisibility(View.GONE);
						if (artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						if (artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}
					// Album
					View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (!(trackInfoAlbum == null || trackInfoAlbum.length() == 0))
					{
						if (albumHeaderView != null)
							albumHeaderView.setVisibility(View.VISIBLE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeaderView != null)
							albumHeaderView.setVisibility(View.GONE);
						if (albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						if (albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}
					// Year
					View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() != 0)
					{
						if (yearHeaderView != null)
							yearHeaderView.setVisibility(View.VISIBLE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeaderView != null)
							yearHeaderView.setVisibility(View.GONE);
						if (yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						if (yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}
					// Shoutcast
					View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeaderView != null)
							shoutcastHeaderView.setVisibility(View.VISIBLE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeaderView != null)
							shoutcastHeaderView.setVisibility(View.GONE);
						if (shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						if (shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}
					// Description
					View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (!(trackInfoDescription == null || trackInfoDescription.length() == 0))
					{
						if (descriptionHeaderView != null)
							descriptionHeaderView.setVisibility(View.VISIBLE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
						if (descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);

	    					descriptionTextView.setVisibility(View.VISIBLE);
	    	            	final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	    	            	if (scrollView != null)
	    	            	{
	    	            		// Posting defers the scroll until after the current layout pass,
	    	            		// so the restored offset applies to the newly set description
	    	            		// text.
	    	            		scrollView.post(new Runnable() {
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
	    	            	}
						}
					}
					else
					{
						if (descriptionHeaderView != null)
							descriptionHeaderView.setVisibility(View.GONE);
						if (descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						if (descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}
				break;
			case 3: // PROGRESS_DIALOG
				// Copied to a final local so the listener closures keep this item even if
				// pendingItem changes before the task finishes.
				final AudioItem item = pendingItem;
		    	if (item != null)
		    	{
		    		if (item.type.isLive())
		    		{
		    	    	// A live item whose uri equals lastBadHtml skips the network fetch and
		    	    	// shows the dialog with empty metadata.
		    	    	if (hasNewHtml(item.uri))
		    	    	{
		    	    		// Get Shoutcast info.
		    	    		pendingItem = item;
		    	    		TrackInfoListener listener = new TrackInfoListener()
		    	    		{
		    	    			@Override
		    	    			public void onTrackInfoLoaded(MediaInfo mediaInfo)
		    	    			{
		    	    				Audio274339.this.onTrackInfoLoaded(item, mediaInfo);
		    	    			}
		    	    		};
		    	    		MetadataFetchTask task = new MetadataFetchTask(listener);
		    	    		trackInfoTask = task;
		    	    		task.execute(item.uri);
		    	    	}
		    	    	else
		    	    		onTrackInfoLoaded(item, MediaInfo.empty());
		    		}
			    	else
			    	{
			    		// Load the track info.
						pendingItem = item;
			            TrackInfoListener listener = new TrackInfoListener()
			    		{
			    			@Override
			    			public void onTrackInfoLoaded(MediaInfo mediaInfo)
			    			{
			    				Audio274339.this.onTrackInfoLoaded(item, mediaInfo);
			    			}
			    		};
			    		if (item.isAsset())
			    		{
			    			AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
			    			trackInfoTask = task;
			    			try
			    			{
			    				String uri = item.uri;
			    				String folderName = playlist.folder;
			    				// Asset paths are folder/uri when the playlist has a non-empty
			    				// folder, otherwise the bare uri; for example folder "audio" and
			    				// uri "a.mp3" open "audio/a.mp3".
			    				String path = folderName != null && !"".equals(folderName) ? folderName + "/" + uri : uri;
			    				AssetFileDescriptor afd = getAssets().openFd(path);
			    				task.execute(afd);
			    			}
			    			catch (IOException e)
			    			{
			    				// On an asset that cannot be opened, the pending state is cleared
			    				// and the empty-info dialog is posted, so the progress dialog
			    				// still closes.
			    				e.printStackTrace();
			    				trackInfoTask = null;
			    				pendingItem = null;
			    				// Tell it we couldn't get the info so it can show something.
			    				if (handler != null)
			    				{
			    					handler.post(new Runnable() {
			    						@Override
			    						public void run()
			    						{
			    							onTrackInfoLoaded(item, MediaInfo.empty());
			    						}
			    					});
			    				}
			    			}
			    		}
			    		else
			    		{
			    			FileInfoTask task = new FileInfoTask(listener);
			    			trackInfoTask = task;
			    			task.execute(item.uri);
			    		}
			    	}
			    }
				else
				{
					// With no pending item there is nothing to load, so the progress dialog is
					// removed on a later pass of the handler's loop.
					if (handler != null)
						handler.post(new Runnable() {
							@Override
							public void run() { removeDialog(3); } // PROGRESS_DIALOG
						});
				}
				break;
		}
	}

	/**
	 * Dialog 2 inflates a fresh info view each time it is created and keeps it in trackInfoView
	 * for onPrepareDialog; both its OK button and cancel clear showingTrackInfo. Dialog 3 is an
	 * indeterminate spinner whose cancel stops a running info task.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2: // TRACK_INFO_DIALOG
		        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		        return new android.support.v7.app.AlertDialog.Builder(this)
			        .setTitle(R.string.audio_context_menu_track_info)
		            .setView(trackInfoView)
				    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				    {
						@Override
						public void onClick(DialogInterface dialog, int which) {
		                	showingTrackInfo = false;
						}
				    })
		            .setOnCancelListener(new DialogInterface.OnCancelListener()
		            {
		                @Override
		                public void onCancel(final DialogInterface dialog) {
		                	showingTrackInfo = false;
		                }
		            })
				    .create();
			case 3: // PROGRESS_DIALOG
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// When the task has already finished, onTrackInfoLoaded has cleared
							// trackInfoTask, so a late cancel does nothing here.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;
								removeDialog(3); // PROGRESS_DIALOG
							}
						}
					});
				return progressDialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Inflates the menu, then removes share and refresh unless shareMenuVisible or refreshNeeded
	 * keep them. When refresh stays, its item is cached for showRefreshAction and any deferred
	 * progress request is replayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
			    	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    	shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded)
		{
			// refreshMenuItem is replaced each time the menu is built, so expand and collapse
			// calls act on the current menu's item.
			refreshMenuItem = menu.findItem(R.id.refresh);
	    	if (showProgressOnRefresh)
	    		showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any pending info task and drops the service object; unbinding and receiver removal
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
    	if (trackInfoTask != null)
    	{
    		trackInfoTask.cancel(true);
        	trackInfoTask = null;
    	}
    	pendingItem = null;
    	service = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// The shuffle items leave result false, so they also fall through to the superclass;
			// the repeat items count as handled only when a playlist exists.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
	    	case R.id.stop:
	    	{
		    	if (service != null)
		    		startService(new Intent(service.getStopAction(), null, this, service.getClass()));
	    		result = true;
	    		break;
	    	}
	    	case R.id.share:
	    	{
				// Prefers the service's now-playing text, skipped when it equals the no-track
				// string, and appends the uri for remote items; without a current service track it
				// builds the text from the playlist's current item.
				String nowPlaying = "";
				if (service != null && service.hasCurrentTrack())
				{
					String trackTitle = service.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
						nowPlaying += getString(R.string.listening_to, trackTitle);
					AudioItem currentItem = service.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowPlaying.length() > 0)
							nowPlaying += " ";
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0)
					nowPlaying = getString(R.string.listening_to, ColorResolver.resolve(this, defaultColor));
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND); 
				sharingIntent.setType("text/plain"); 
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying); 
				startActivity(sharingIntent);
				result = true;
				break;
	    	}
	    	case R.id.refresh:
	    	{
		    	// The list position is saved before expanding so the reloaded list scrolls back to
		    	// the same row in refreshPlaylistView.
		    	savePlaybackState();
	    		expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
		    	result = true;
	    		break;
	    	}
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		// Saves the scroll row and playback state on every pause, so refreshPlaylistView can
		// restore the row after any reload.
		super.onPause();
	    savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are reconsidered: an EXPANDED saved status triggers a new
		// expand, a SAVED one reloads with a one-day age limit, and any other status does nothing.
		if (playlistExpandable)
		{
			AdManager.resume();
			PlaylistStatus status = Audio274339_PlaylistManager.getSavedStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				refreshPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being carried across a configuration change; onPause clears
		// the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the info-dialog and refresh state that onCreate reads back. The scroll offset is
	 * saved only while the info dialog is showing, so otherwise it restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		// Every key here must match the read in onCreate, including LastBad7Html.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
        	View scrollView = trackInfoView.findViewById(R.id.scrollview);
        	if (scrollView != null)
        	{
        		trackInfoScrollY = scrollView.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", showProgressOnRefresh);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless it is bound or a bind is pending, and registers each receiver
	 * only when its field is null; onStop clears those fields, so every start registers them again
	 * once.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is reread on each start, so a preference changed elsewhere applies when
		// the activity returns.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent playIntent = new Intent("com.mivorio.dev662530.app753284.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev662530.app753284.extra.PLAYER_TYPE", 0);
			bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (serviceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app753284.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev662530.app753284.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev662530.app753284.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev662530.app753284.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev662530.app753284.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    serviceReceiver = new AudioServiceReceiver();
		    if (serviceReceiver != null)
		    	registerReceiver(serviceReceiver, filter);
		}
	    
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app753284.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev662530.app753284.SetRingtoneService.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    ringtoneReceiver = new SetRingtoneReceiver();
		    if (ringtoneReceiver != null)
		    	registerReceiver(ringtoneReceiver, filter);
		}
	    
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app753284.Audio274339.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev662530.app753284.Audio274339.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev662530.app753284.Audio274339.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev662530.app753284.Audio274339.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev662530.app753284.Audio274339.PlaylistManager.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playlistReceiver = new PlaylistManagerReceiver();
		    if (playlistReceiver != null)
		    	registerReceiver(playlistReceiver, filter);
		}
		// The seek bar is refreshed now but stays disabled until the service connects and
		// onServiceConnected calls updateSeekBar again.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds, stops blinking, unregisters the receivers and clears the cached title
	 * view and seek bar so the next start finds them again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Saving while the manager is busy could race its own save, so the check defers to it.
		if (playlistExpandable && !Audio274339_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind still pending is undone too, so the next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The time shows steadily while stopped; the next connection blinks it again for a paused
		// service.
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (serviceReceiver != null)
		{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A swatch of -1 leaves the controls background alone; the title color always goes to
	 * applyToolbarColors, where -1 selects the theme color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor)
	{
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsView != null)
				controlsView.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Request 50 returns from the write-settings screen. If access is now granted and a request is
	 * still pending, the storage step runs; if not, the pending pair is cleared. super is called
	 * for every request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    if (requestCode == 50)
	    {
		    if (canWriteSettings())
		    {
		    	if (pendingRequestType != -1 && pendingRequestIndex != -1)
					requestStorageThenSetSound(pendingRequestType, pendingRequestIndex);
		    }
		    else
		    {
				pendingRequestType = -1;
				pendingRequestIndex = -1;
		    }
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the sound type that requestStorageThenSetSound passed, so a granted
	 * first result sets that sound for the pending index. An empty result array, as on a cancelled
	 * request, sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
	    switch (requestCode)
	    {
	        case 1:
	        {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	        		setRingtoneFromItem(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
	            }
	            break;
	    	}
	        case 2:
	    	{
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	        		setRingtoneFromItem(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
	            }
	            break;
	    	}
	        case 3:
	    	{
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	            {
	        		setRingtoneFromItem(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
	            }
	            break;
	    	}
	        default:
	    	{
	    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    	}
	    }
		// Cleared after every result, including codes handed to the superclass, so a stale index
		// is never reused.
		pendingRequestType = -1;
		pendingRequestIndex = -1;
	}

	/**
	 * Inflates the controls stub, wires the buttons to onClick, sets up the list and restores
	 * dialog, title and refresh state. If the manager is not busy, an expandable playlist is
	 * requested from the manager, while a fixed one is built at once from string arrays and shown.
	 * If the manager is busy, the flags are recomputed only on a fresh start and the spinner shows
	 * while expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio274339_activity_title);
		
	    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
	    if (musicControlsStub != null)
	    {
	        musicControlsStub.setLayoutResource(R.layout.music_controls);
	        // With NO_ID the inflated view keeps the id from its own layout instead of taking the
	        // stub's id.
	        musicControlsStub.setInflatedId(View.NO_ID);
	        View musicControls = musicControlsStub.inflate();
	        if (musicControls == null)
	        	musicControlsStub.setVisibility(View.GONE);
	    }

	    if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// recyclerView is used without null checks elsewhere, so the audio_main layout has to
		// contain R.id.recycler.
		recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	    
		if (defaultColor == -1)
			defaultColor = ColorResolver.resolve(this);

	    boolean restoringTrackInfo;

	    if (savedInstanceState != null)
	    {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
	    	// An info request still in progress or a dialog on screen both count as restoring,
	    	// which makes refreshPlaylist use a zero age below.
	    	restoringTrackInfo = pendingItem != null ? true : showingTrackInfo;
	    	
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	    	statusText = savedInstanceState.getString("StatusText");
	    	if (statusText != null)
	    		setTrackTitle(statusText);
	    	
		    showProgressOnRefresh = savedInstanceState.getBoolean("StartProgressWhenActionReady");
		    refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
		    playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    else
	    	restoringTrackInfo = false;

	    // Reset on every create, so a play-on-ready request never survives recreation.
	    startPlaybackOnReady = false;

	    boolean isLoadingOrExpanding = Audio274339_PlaylistManager.isLoadingOrExpanding(this);
	    if (!isLoadingOrExpanding)
	    {
		    playlistExpandable = Playlist.isExpandable(this, R.array.Audio274339_track_types, R.array.Audio274339_track_files);
	    	if (playlistExpandable)
	    	{
			    refreshNeeded = true;
	    		// Uses a 24-hour maximum age normally and 0 while restoring the
	    		// info dialog.
	    		refreshPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L); // Don't refresh if we're just showing info dialog.
		    }
	    	else
	    	{
	    		// The expander builds the playlist from the four parallel string arrays, with the
	    		// stored modes, AUTOMATIC expansion and this class name, so no manager round trip
	    		// is needed.
	    		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    		expander.key = "Audio274339/playlist_753284_662530_274339";
	    		Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Audio274339_track_files, R.array.Audio274339_track_titles, R.array.Audio274339_track_descriptions, R.array.Audio274339_track_types);
	    		tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	    		tracksExpander.shuffleMode = loadShuffleMode();
	    		tracksExpander.repeatMode = loadRepeatMode();
	    		tracksExpander.className = getClass().getName();
	    		this.playlist = tracksExpander.build();
				refreshPlaylistView();
	    	}
	    }
	    else
	    {
		    if (savedInstanceState == null)
		    	refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio274339_track_types, R.array.Audio274339_track_files);
	    	if (Audio274339_PlaylistManager.isExpanding(this))
	    		showRefreshAction();
	    }

	    // Hardware volume keys then adjust the music stream while this activity is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	    WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        	lastRotation = display.getRotation();
       	// -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies a color.
       	applyToolbarColors(-1);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens; any shuffle mode other than SEQUENTIAL checks the on entry, and an unknown repeat
	 * mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null)
		{
			SubMenu subMenu = shuffle.getSubMenu();
			if (subMenu != null)
			{
				MenuItem selectedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null)
		{
			SubMenu subMenu = repeat.getSubMenu();
			if (subMenu != null)
			{
				int selectedId;
				Playlist.RepeatMode mode = loadRepeatMode();
				switch (mode)
				{
					case OFF:
						selectedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;
					default:
						selectedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem selectedItem = subMenu.findItem(selectedId);
				if (selectedItem != null)
					selectedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	// Expands the playlist in the playlist manager service.

	private void expandPlaylist()
	{
		// Seeds the manager's current playlist with an expander playlist carrying the key, modes
		// and class name, then sends the four array resource ids and the JSON filename so the
		// service rebuilds the list and saves it afterwards. The spinner shows until
		// PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		Intent intent = new Intent("com.mivorio.dev662530.app753284.Audio274339.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio274339_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio274339/playlist_753284_662530_274339";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.className = getClass().getName();
		// The static slot is filled before startService, since the manager reads the playlist from
		// there rather than from the intent.
		Audio274339_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILES_RES_ID", R.array.Audio274339_track_files);
		intent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio274339_track_titles);
		intent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio274339_track_descriptions);
		intent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio274339_track_types);
		intent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME", "Audio274339_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row saved by savePlaybackState. With startPlaybackOnReady set and a service present, track 0
	 * plays when the service is stopped, or paused on another playlist; the flag is cleared either
	 * way.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
				recyclerView.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio274339));
			else
			{
				TrackAdapter adapter = (TrackAdapter)recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			if (startPlaybackOnReady && playlist != null && service != null)
	    	{
    			boolean isSamePlaylist = playlist.isSameAs(service.getPlaylist());
				// && binds tighter than ||, so this reads stopped, or paused on a different
				// playlist; a service paused on this same playlist is left paused.
				if (service.isStopped() || service.isPaused() && !isSamePlaylist)
				{
					playTrackAt(0);
				}
	    		startPlaybackOnReady = false;
	    	}
		}
	}

	// -----------------------------------------------------------------------------------------------

}
