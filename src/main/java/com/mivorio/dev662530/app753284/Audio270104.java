/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService that it addresses with intents. onStart binds that service
 * and registers receivers for player, ringtone and playlist-manager broadcasts, and onStop unbinds
 * and unregisters them, so broadcast-driven screen updates happen only between those two calls.
 * The playlist is either built directly from resource arrays in onCreate or, when expandable,
 * loaded and expanded by the Audio270104_PlaylistManager service; that service's broadcasts
 * replace the playlist and pass it to the player through syncServicePlaylist. Shuffle and repeat
 * modes are kept in shared preferences and copied onto the activity's playlist and the service.
 * Per-track context menu items start or cancel cache downloads, set ringtones after write-settings
 * and storage permission steps, share a description, or fetch track info through a progress dialog
 * that is then followed by an info dialog.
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
 * Acts as the click listener for the control buttons and as the TrackAdapter callback for row
 * clicks and row context menus, so all user input reaches this class.
 */
public class Audio270104 extends MivorioActivity
		implements View.OnClickListener,
					TrackAdapter.OnTrackClickListener,
					TrackAdapter.OnTrackContextMenuListener {

	/**
	 * Passed to ColorResolver when composing the fallback share text.
	 */
	int listeningToColor = -1;

	private static boolean firstLaunch = true;
	/**
	 * Request code of the pending ringtone operation, or -1 if none.
	 */
	private int pendingPermissionType = -1;
	/**
	 * If pendingPermissionType != -1, this is the track number of the pending operation.
	 */
	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart; the intents built here still carry a
	 * player type extra of 0 regardless of this value.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A reusable Toast object to be used as needed, rather than creating new ones.
	 */
	private Toast toast = null;

	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about this
	 * activity with the "material" key.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * Start value only; applyToolbarTheme, which onCreate calls at its end, replaces it from the
	 * toolbar swatch or the toolbar theme, and it tints the play, pause, previous and next buttons
	 * and the time and title texts.
	 */
	private int textColor = 0xdfffffff;
	/**
	 * Start value only; applyToolbarTheme sets it to the theme's secondary text color, or to
	 * textColor when no toolbar theme resolves, and it tints the shuffle and repeat icons while
	 * their modes are off.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Set only by onToolbarSwatchReady when it receives a real color (not -1), and used there as
	 * the background of the music controls bar.
	 */
	private int toolbarColor;

	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
	 * when it is false.
	 */
	private boolean serviceBound = false;
	/**
	 * Set before each bindService call and left true after the connection arrives; only onStop
	 * clears it, so onStart does not issue a second bind while one is outstanding or established.
	 */
	private boolean bindPending = false;

	/**
	 * Set to true if the app variant features setting ringtones.
	 */
	private boolean ringtoneAllowed = false;

	/**
	 * Set to true if the app variant features setting notification sounds.
	 */
	private boolean notificationAllowed = false;

	/**
	 * Set to true if the app variant features setting alarm sounds.
	 */
	private boolean alarmAllowed = false;

	/**
	 * Set to true if the app variant features sharing.
	 */
	private boolean shareAllowed = false;

	/**
	 * Set to true if the share action is shown in the options menu.
	 */
	private boolean shareVisible = false;

	/** Toggled by the blink timer to flash the current time while paused. */
	private boolean blinkVisible = false;

	/**
	 * True while the track info dialog (id 2) is meant to be shown: set by the runnable in
	 * showTrackInfo, cleared by the dialog's OK button or cancel, saved across recreation, and
	 * read by onCreate to decide how old a saved playlist may be.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog; captured in onSaveInstanceState, reset to 0 for
	 * each newly fetched track, and reapplied by onPrepareDialog after the dialog has been laid
	 * out.
	 */
	int trackInfoScrollY;
	/**
	 * Filled by setTrackInfo and read by onPrepareDialog(2); an empty or null value makes the
	 * title fall back to the track_has_no_title string.
	 */
	String trackInfoTitle;
	/**
	 * For this and the following info strings, onPrepareDialog hides the heading, divider and text
	 * row whenever the value is null or empty; setTrackInfo always sets artist, album and year to
	 * "".
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line block of stream server statistics built by setTrackInfo; empty when no metadata
	 * was fetched, which hides its section in the dialog.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set from the context menu before showDialog(3) and read by
	 * onPrepareDialog(3). It survives recreation as a parcelable, and a restored value also keeps
	 * onCreate from putting an age limit on the saved playlist.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running info fetch, if any; cancelled by the progress dialog's cancel listener and by
	 * onDestroy, and cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared with a live stream's URI by hasNewErrorHtml; when they are equal, onPrepareDialog
	 * skips the metadata fetch and shows the info dialog with empty metadata. Saved and restored
	 * with the instance state.
	 */
	volatile String lastBadHtml;

	/**
	 * The activity's own playlist, which can be a different object from the service's;
	 * isPlayingCurrentPlaylist compares the two with isSameAs, and the service connection adopts
	 * the service's instance when they match.
	 */
	private Playlist playlist;
	/** True if the playlist can be expanded by the playlist manager. */
	private boolean playlistExpandable;
	/**
	 * When true, the service connection and refreshList each start track 0 and then clear it;
	 * onCreate resets it to false.
	 */
	private boolean pendingRefresh;
	/**
	 * Set while a non-configuration instance is being retained and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Created with the activity, so its runnables run on the main thread; task callbacks and
	 * onPrepareDialog use it to post dialog changes instead of making them directly.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * The last text passed to setTrackTitle. It is saved and restored, and the Stopped handling
	 * compares it with the no_track string to decide whether to blank the title.
	 */
	private String statusText;

	/**
	 * Taken from the binder's reference when the service connects; onServiceDisconnected leaves
	 * this reference in place, and only onDestroy sets it to null.
	 */
	private AudioService audioService;
	/**
	 * Non-null once the cache service connects; the context menu actions fall back to starting
	 * AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * Sync task that is cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheBinding cacheBinding;
	private boolean cacheBound;

	/**
	 * Looked up in onCreate and used without null checks in several places, so the layout must
	 * contain R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/** True if an action should be shown indicating that the list needs to be refreshed. */
	private boolean needRefreshAction;

	/**
	 * Non-null only when onCreateOptionsMenu has kept the refresh item; showRefreshProgress and
	 * hideRefreshProgress expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;

	/** True if refresh progress should start when the action item is created. */
	private boolean startProgressWhenReady;

	/**
	 * Inflated each time dialog 2 is created and searched by onPrepareDialog and
	 * onSaveInstanceState for its rows and scroll view.
	 */
	private View trackInfoView;

	/**
	 * Each receiver field is non-null exactly between its registration in onStart and its
	 * unregistration in onStop, and that null check keeps a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cached views are looked up lazily on first use; onStop drops seekBar and titleView so that
	 * they are looked up again after the activity returns.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Display rotation recorded in onCreate; -1 means no display was available.
	 */
	private int lastRotation = -1;

	/**
	 * Runs when the bind from onStart or playTrack completes and brings the screen and the
	 * service's playlist into line.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the service object, and its get() result is cast
			// to AudioService.
			Audio270104.this.audioService = (AudioService) ((ServiceBinder) binder).reference.get();
			Audio270104.this.serviceBound = true;
			Audio270104.this.updateSeekBar();
			// A service that is already paused makes the current time start blinking at once, as a
			// Paused broadcast would.
			if (Audio270104.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				if (Audio270104.this.blinkTimer != null) {
					Audio270104.this.blinkTimer.start();
				} // blinkTimer is not null
			}
			// When the service already holds a non-empty playlist equal to ours, its instance
			// replaces ours so that both share one current index and state; if it holds a
			// different non-empty list, neither side is changed and the service keeps playing its
			// own list.
			if ((Audio270104.this.playlist != null) && (Audio270104.this.audioService != null)) {
				Playlist servicePlaylist = Audio270104.this.audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if (Audio270104.this.playlist.isSameAs(servicePlaylist)) {
						Audio270104.this.playlist = servicePlaylist;
						Audio270104.this.audioService.startIndex = 0;
						Audio270104.this.audioService.setAutoPlay(false);
						TrackAdapter adapter = (TrackAdapter) Audio270104.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio270104.this.audioService.setPlaylist(Audio270104.this.playlist);
					Audio270104.this.audioService.startIndex = 0;
					Audio270104.this.audioService.setAutoPlay(false);
				}
				// A refresh that was waiting for the connection now plays the first track and is
				// cleared so that it runs once.
				if (Audio270104.this.pendingRefresh) {
					Audio270104.this.playTrack(0);
					Audio270104.this.pendingRefresh = false;
				}
			}
			// Both indicators are drawn from the modes stored in preferences, not from the
			// service.
			Audio270104.this.updateShuffleIndicator(Audio270104.this.getShuffleMode());
			Audio270104.this.updateRepeatIndicator(Audio270104.this.getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag changes here; audioService keeps pointing at the old object.
			Audio270104.this.serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// On connection the cache service is asked to queue loading of this activity's cache
			// data file.
			Audio270104.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
			Audio270104.this.cacheBound = true;
			Audio270104.this.cacheService.queueLoad("Audio270104_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Both the bound flag and the binding are cleared so later code sees no cache service
			// binding.
			Audio270104.this.cacheBound = false;
			Audio270104.this.cacheBinding = null;
		}
	};

	/** Flashes the current time while playback is paused. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies the current flag and then flips it: starting from false, the first
			// tick hides the time, the second shows it, and so on.
			if (Audio270104.this.currentTimeView != null) {
				if (Audio270104.this.blinkVisible) {
					Audio270104.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio270104.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio270104.this.blinkVisible = !Audio270104.this.blinkVisible;
			}
		}
	});

	/** Updates the seek bar and current time once a second while playing. */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reads the service position on each run; a position of -1 resets the text to 0:00.
			if (Audio270104.this.audioService != null) {
				if (Audio270104.this.seekBar != null) {
					int position = Audio270104.this.audioService.getPosition();
					if (position != -1) {
						Audio270104.this.seekBar.setProgress(position);
						Audio270104.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio270104.this.seekBar.setProgress(position);
						Audio270104.this.setCurrentTime("0:00");
					}
					// Reschedules itself one second later only while the service is playing, so
					// the loop ends on its own after a pause or stop; it is posted on the seek bar
					// and so runs on the main thread.
					if (Audio270104.this.audioService.isPlaying()) {
						Audio270104.this.seekBar.postDelayed(Audio270104.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Receives messages about the player state from AudioService. See AudioService for details.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Receives messages about the player state from AudioService. See AudioService for details.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Messages are ignored unless the service is playing the same playlist as this
			// activity, so a list playing from another screen does not change these controls.
			String action = intent.getAction();
			// Only handle messages about the current playlist.
			if (Audio270104.this.isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev662530.app753284.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.STATE");
					// The player type extra is read here but its value is not used.
					intent.getIntExtra("com.mivorio.dev662530.app753284.extra.PLAYER_TYPE", 0);
					// stateName must be the exact name of an AudioService.PlaybackState constant, or
					// valueOf throws.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					// Each state sets the play/pause buttons, the time display and the blinking:
					// Playing and Preparing stop the blink and show pause, Paused starts the
					// blink, and Stopped resets the progress and shows play.
					switch (state) {
						case Playing:
							Audio270104.this.updateSeekBar();
							Audio270104.this.updatePlayPauseButtons(true);
							if ((Audio270104.this.blinkTimer != null) && (Audio270104.this.currentTimeView != null)) {
								Audio270104.this.blinkTimer.stop();
								Audio270104.this.currentTimeView.setVisibility(View.VISIBLE);
							} // blinkTimer and currentTimeView are not null
							break;
						case Paused:
							Audio270104.this.updatePlayPauseButtons(false);
							if (Audio270104.this.blinkTimer != null) {
								Audio270104.this.blinkTimer.start();
							} // blinkTimer is not null
							break;
						case Preparing:
							if (Audio270104.this.audioService != null) {
								// The title is taken from the service while a track is being
								// prepared, before any position is known.
								Audio270104.this.setTrackTitle(Audio270104.this.audioService.getNowPlayingText());
							} // AudioService is not null
							Audio270104.this.updatePlayPauseButtons(true);
							if ((Audio270104.this.blinkTimer != null) && (Audio270104.this.currentTimeView != null)) {
								Audio270104.this.blinkTimer.stop();
								Audio270104.this.currentTimeView.setVisibility(View.VISIBLE);
							} // blinkTimer and currentTimeView are not null
							if (Audio270104.this.seekBar != null) {
								Audio270104.this.seekBar.setProgress(0);
							} // SeekBar is not null
							Audio270104.this.setCurrentTime("0:00");
							break;
						case Stopped:
							// onStop drops the seek bar reference, so it may need a fresh lookup
							// here.
							if (Audio270104.this.seekBar == null) {
								Audio270104.this.seekBar = (SeekBar)Audio270104.this.findViewById(R.id.seekbar);
							}
							if (Audio270104.this.seekBar != null) {
								Audio270104.this.seekBar.setProgress(0);
							} // SeekBar is not null
							Audio270104.this.setCurrentTime("0:00");
							Audio270104.this.updatePlayPauseButtons(false);
							if ((Audio270104.this.blinkTimer != null) && (Audio270104.this.currentTimeView != null)) {
								Audio270104.this.blinkTimer.stop();
								Audio270104.this.currentTimeView.setVisibility(View.VISIBLE);
							} // blinkTimer and currentTimeView are not null
							// After a stop the title is blanked unless it already shows the
							// no_track text; for example, "Song A" becomes "", while the no_track
							// text stays.
							if ((Audio270104.this.statusText != null) &&
										! Audio270104.this.statusText.equals(
										Audio270104.this.getString(R.string.no_track))) {
								Audio270104.this.setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// Rows are redrawn after every state change so that the list shows the new
					// playing state.
					RecyclerView.Adapter recyclerAdapter = Audio270104.this.recyclerView.getAdapter();
					if (recyclerAdapter != null) {
						recyclerAdapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev662530.app753284.broadcast.POSITION_CHANGED".equals(action)) {
					if (Audio270104.this.seekBar != null) {
						// The position extra defaults to 0 and drives both the bar and the time
						// text.
						int position = intent.getIntExtra("com.mivorio.dev662530.app753284.extra.SEEK_POSITION", 0);

						Audio270104.this.seekBar.setProgress(position);
						Audio270104.this.setCurrentTime(TimeFormatter.format(position));
					} // SeekBar is not null
				} else if ("com.mivorio.dev662530.app753284.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.NOW_PLAYING_TEXT");
					// A missing or empty text becomes the no_track string. A real text while the
					// service is stopped becomes "" unless the title already shows no_track; for
					// example, stopped with "Song A" shown and "Song B" received gives "".
					if (text == null || text.length() == 0) {
						text = Audio270104.this.getString(R.string.no_track);
					} else if (Audio270104.this.audioService != null) {
						AudioService.PlaybackState state = Audio270104.this.audioService.getState();
						if (state == AudioService.PlaybackState.Stopped) {
							if ((Audio270104.this.statusText != null) &&
										! Audio270104.this.statusText.equals(
										Audio270104.this.getString(R.string.no_track))) {
								text = "";
							}
						}
					}
					Audio270104.this.setTrackTitle(text);
				} else if ("com.mivorio.dev662530.app753284.broadcast.TRACK_CHANGED".equals(action)) {
					// No display changes to be made.
				} else if ("com.mivorio.dev662530.app753284.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a missing message leaves the title as
					// it was.
					String text = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.ERROR_MESSAGE");
					if (text != null) {
						Audio270104.this.setTrackTitle(text);
					} // text is not null
				}
			} // isPlayingCurrentPlaylist
		} // onReceive
	} // AudioServiceReceiver

	/**
	 * Receives messages about AudioCacheService status changes. See AudioCacheService for details.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		} // onReceive
	} // AudioCacheServiceReceiver

	/**
	 * Receives messages about SetRingtoneService status changes. See SetRingtoneService for details.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app753284.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev662530.app753284.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	} // SetRingtoneReceiver

	/**
	 * Receives messages about Audio270104_PlaylistManager status changes.
	 * See Audio270104_PlaylistManager for details.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the manager's load, expand, save and error results; load and expand both end
			// with this activity holding the manager's current playlist.
			String action = intent.getAction();

			if ("com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: false with no service, true when the
				// service has no playlist, otherwise whether the service's list matches the old
				// activity list.
				boolean isPlaying = (Audio270104.this.audioService == null) ? false :
						(Audio270104.this.audioService.getPlaylist() == null) ? true : Audio270104.this.audioService.getPlaylist().isSameAs(Audio270104.this.playlist);

				// The modes are read from preferences before the new list is adopted, so the
				// loaded list gets the user's current shuffle and repeat settings instead of those
				// it was stored with.
				Playlist.RepeatMode repeatMode = Audio270104.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio270104.this.getShuffleMode();

				// The manager service keeps the result in a static slot that this activity reads.
				Playlist newPlaylist = Audio270104_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					Audio270104.this.playlist = newPlaylist;
					Audio270104.this.playlist.repeatMode = repeatMode;
					Audio270104.this.playlist.shuffleMode = shuffleMode;

					// The new list is offered to the service first, which keeps the service's
					// current track when the two lists are the same.
					Audio270104.this.syncServicePlaylist(Audio270104.this.playlist);

					Audio270104.this.refreshList();
					Audio270104.this.updateShuffleIndicator(Audio270104.this.getShuffleMode());
					Audio270104.this.updateRepeatIndicator(Audio270104.this.getRepeatMode());

					// A freshly loaded list is written back through the manager; the expanded
					// branch below does not do this, because the expand request already asks the
					// manager to save after expanding.
					Audio270104.this.savePlaylist();

					// When the old list was the one playing, the service is given the new object
					// so that later comparisons and index changes go to one shared list.
					if (isPlaying) {
						Audio270104.this.audioService.setPlaylist(Audio270104.this.playlist);
						Audio270104.this.audioService.startIndex = 0;
					} // playlist was playing

					// Attempt to set the seekbar and progress if a track exists.
					Audio270104.this.updateSeekBar();
					// After a reload into a paused service, the time starts blinking again as it
					// would on a Paused broadcast.
					if ((Audio270104.this.audioService != null) && Audio270104.this.isPlayingCurrentPlaylist()) {
						if (Audio270104.this.audioService.getState() == AudioService.PlaybackState.Paused) {
							if (Audio270104.this.blinkTimer != null) {
								Audio270104.this.blinkTimer.start();
							} // blinkTimer is not null
						} // audioService state is Paused
					} // AudioService exists
				} // newPlaylist is not null
			} else if ("com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start expanding
				Audio270104.this.expandPlaylist();
			} else if ("com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Load the list.
				boolean isPlaying = (Audio270104.this.audioService == null) ? false :
						((Audio270104.this.audioService.getPlaylist() == null) ? true : Audio270104.this.audioService.getPlaylist().isSameAs(Audio270104.this.playlist));

				// Same sequence as for a loaded list, without the save; progress is hidden even
				// when no new list is available.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio270104.this.getShuffleMode();

				Playlist newPlaylist = Audio270104_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio270104.this.playlist = newPlaylist;

					Audio270104.this.playlist.repeatMode = repeatMode;
					Audio270104.this.playlist.shuffleMode = shuffleMode;

					Audio270104.this.syncServicePlaylist(Audio270104.this.playlist);

					Audio270104.this.refreshList();
					Audio270104.this.updateShuffleIndicator(Audio270104.this.getShuffleMode());
					Audio270104.this.updateRepeatIndicator(Audio270104.this.getRepeatMode());

					if (isPlaying) {
						Audio270104.this.audioService.setPlaylist(Audio270104.this.playlist);
						Audio270104.this.audioService.startIndex = 0;
					} // playlist was playing
				} // newPlaylist is not null
				Audio270104.this.hideRefreshProgress();
			} else if ("com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No display changes to be made.
			} else if ("com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must be the exact name of a PlaylistStatus constant, or valueOf
				// throws; only ERROR_EXPANDING has an effect, which is to stop the refresh
				// progress.
				String status = intent.getStringExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus stat = PlaylistStatus.valueOf(status);
					switch (stat) {
					case ERROR_EXPANDING:
						Audio270104.this.hideRefreshProgress();
						break;
					default:
						break;
					}
				} // status is not null
			}

		} // onReceive
	} // PlaylistManagerReceiver

	/**
	 * Brings the cache state of the playlist's items in line with the cache files and the player.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground reads the activity's playlist and
		 * services through it.
		 */
		Audio270104 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			// With no playlist or no cache service nothing is checked and the result is false.
			if ((activity.playlist != null) && (activity.cacheService != null)) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownload();
				if (activity.audioService != null) {
					// The item that the service is using counts only when the service plays this
					// very playlist; otherwise the empty item stands in as the current item.
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// Both loops stop early once the task is cancelled, leaving the remaining
					// items unchecked.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// The downloaded flag is cleared when caching is disabled or the
								// cached file no longer exists on disk; for example, a deleted
								// file with caching enabled clears the flag and sets changed.
								if (cacheItem.downloaded && !(cacheEnabled && activity.hasCachedFile(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								// With automatic download on, queued items that can be downloaded
								// and are not live streams start downloading, without autoplay.
								if (autoDownload && (status == CacheItem.CacheStatus.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLive()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							} // item is in the cache
							// The service's current item always has its status rewritten from the
							// player, so changed becomes true whenever the player is playing or
							// paused, even if the status was already right.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							} // item is the one the player is using
						} // item is not null
					} // for each item
				} else {
					// Without an audio service only the downloaded flags are checked, since no
					// item can be the current one.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(cacheEnabled && activity.hasCachedFile(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								changed = true;
							}
						} // item is not null
					} // for each item
				} // audioService is not null
			} else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when something changed and the task was not cancelled in
			// the meantime.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.notifyDataSetChanged();
				}
			}
		}
	} // CacheSyncTask


	/**
	 * From Android M on, writing system settings (needed for ringtones) requires explicit user
	 * approval, which canWrite reports; earlier versions always report true.
	 */
	private boolean canWriteSettings() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audio270104_activity_title);

	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	protected boolean isParentReachable() {

		// Asks the shared checker whether this activity's parent can be reached, using the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the one requestWriteSettingsPermission uses when it opens the system
		// settings screen.
		if (requestCode == 50) {
			// Once write access is granted, the saved ringtone request continues with the storage
			// permission step; if access was refused, the pending request is dropped.
			if (canWriteSettings()) {
				if ((pendingPermissionType != -1) &&
						(pendingPermissionTrack != -1)) {
					requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
				} // have a pending task
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			// Play hands the activity's playlist to the service and starts it at the playlist's
			// current index, or at 0 when there is no playlist.
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;

					Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					intent.putExtra("com.mivorio.dev662530.app753284.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev662530.app753284.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service plays this list, previous and next are sent to it; otherwise
				// only the list's own current index moves, and the rows are redrawn to mark the
				// new track.
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				} else {
					if (this.playlist != null) {
						this.playlist.previous();
						// Update the list to show the new current track.
						RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				} else {
					if (this.playlist != null) {
						this.playlist.advance(Playlist.AdvanceReason.MANUAL);
						// Update the list to show the new current track.
						RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
						if (recyclerAdapter != null) {
							recyclerAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// The shuffle button toggles between the two modes and shows a toast naming the
				// new state.
				if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
				// toast for each step.
				switch (repeatMode) {
					case OFF:
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result;

		// onCreateTrackContextMenu builds these items with the track position as item id and the action
		// as group id. Positions of -1 are passed to super.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			// Groups 1, 2 and 3 request ringtone, notification and alarm sounds; the group id is
			// passed on as the permission request code, which onRequestPermissionsResult maps back
			// to a RingtoneManager type.
			switch (groupId) {
				case 1:
					if (this.ringtoneAllowed) {
						// Without system-settings write access the settings screen comes first;
						// with it the flow goes straight to the storage permission.
						if (this.canWriteSettings()) {
							this.requestStoragePermission(1, position);
						} else {
							this.requestWriteSettingsPermission(1, position);
						}
					} // ringtoneAllowed
					break;
				case 2:
					if (this.notificationAllowed) {
						if (this.canWriteSettings()) {
							this.requestStoragePermission(2, position);
						} else {
							this.requestWriteSettingsPermission(2, position);
						}
					} // notificationAllowed
					break;
				case 3:
					if (this.alarmAllowed) {
						if (this.canWriteSettings()) {
							this.requestStoragePermission(3, position);
						} else {
							this.requestWriteSettingsPermission(3, position);
						}
					} // alarmAllowed
					break;
				case 4:
					// The share text describes the selected row; if the text is empty, the
					// listening_to string formatted with the resolved color is used instead.
					if (this.shareAllowed) {
						Intent intent = null;
						if (this.playlist != null) {
							AudioItem playlistItem = this.playlist.getItem(position);
							if (playlistItem != null) {
								String message = this.describeTrack(playlistItem);

								if (message.length() == 0)
									message = this.getString(R.string.listening_to,
											ColorResolver.resolve(this, this.listeningToColor));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							} // item is not null
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						} // playlist is not null
						// The chooser starts only when a message was built; missing items or
						// playlists end with a toast.
						if (intent != null) {
							this.startActivity(intent);
						}
					} // shareAllowed
					break;
				case 6:
					// The item is remembered before showDialog(3), whose onPrepareDialog starts
					// the fetch for it.
					if (this.playlist != null) {
						// Show track info
						AudioItem playlistItem = this.playlist.getItem(position);
						if (playlistItem != null) {
							playlistItem.type.isLive();
							this.pendingInfoItem = playlistItem;
							this.showDialog(3);
						} // have an item at needed position
					} // have a playlist
					break;
				// Downloads a non-live downloadable item with autoplay; when the cache service is
				// not bound, the request is sent as a DOWNLOAD intent to AudioCacheService.
				case 11: // play
					if (this.playlist != null) {
						AudioItem playlistItem = this.playlist.getItem(position);
						if ((playlistItem != null) && playlistItem.isDownloadable()) {
							if (! playlistItem.type.isLive()) {
								if (this.cacheService != null) {
									this.cacheService.download(playlistItem.uri, false, true);
								} else {
									Intent intent = new Intent("com.mivorio.dev662530.app753284.AudioCache.action.DOWNLOAD",
																null,
																this.getApplicationContext(),
																AudioCacheService.class);
									intent.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", playlistItem.uri);
									intent.putExtra("com.mivorio.dev662530.app753284.extra.AUTOPLAY", true);
									this.startService(intent);
								} // cacheService exists
								getEventName();
								this.getActivityTitleForAnalytics();
							} // playlistItem is not live stream
						} // playlistItem can be downloaded
					} // have a playlist
					break;
				// Same path as play, but with autoplay off, so the item is only cached.
				case 12: // cache
					if (this.playlist != null) {
						AudioItem playlistItem = this.playlist.getItem(position);
						if ((playlistItem != null) && playlistItem.isDownloadable()) {
							if (! playlistItem.type.isLive()) {
								if (this.cacheService != null) {
									this.cacheService.download(playlistItem.uri, false, false);
								} else {
									Intent intent = new Intent("com.mivorio.dev662530.app753284.AudioCache.action.DOWNLOAD",
																null,
																this.getApplicationContext(),
																AudioCacheService.class);
									intent.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", playlistItem.uri);
									intent.putExtra("com.mivorio.dev662530.app753284.extra.AUTOPLAY", false);
									this.startService(intent);
								} // cacheService exists
							} // playlistItem is not live stream
						} // playlistItem can be downloaded
					} // have a playlist
					break;
				case 13: // pause caching
					// Cancelling a download needs the bound cache service; without it nothing
					// happens.
					if ((this.playlist != null) && (this.cacheService != null)) {
						AudioItem playlistItem = this.playlist.getItem(position);
						if (playlistItem != null) {
							this.cacheService.cancelDownload(playlistItem.uri);
						} // playlistItem exists
					} // have a playlist
					break;
				case 14: // play
					this.playTrack(position);
					getEventName();
					this.getActivityTitleForAnalytics();
					break;
				case 15:
					this.playTrack(position);
					getEventName();
					this.getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only when the row is the current track of the playlist
					// that the service is playing; other rows are ignored.
					if ((this.audioService != null) && (this.playlist != null)) {
						boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) &&
								this.playlist.isCurrentIndex(position);
						if (isCurrentTrack) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getPauseAction(),
									null, this, this.audioService.getClass()));
						} // the service plays this track
					} // have a service and playlist
					break;
				case 17:
					if ((this.audioService != null) && (this.playlist != null)) {
						boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) &&
								this.playlist.isCurrentIndex(position);
						if (isCurrentTrack) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getStopAction(),
									null, this, this.audioService.getClass()));
						} // the service plays this track
					} // have a service and playlist
					break;
				// On the current track this seeks to 0 and clears the stored progress; on another
				// track it only clears the stored progress, and only when the cache service is
				// bound. The rows are redrawn only if one of those happened.
				case 18: // reset position
					if ((this.audioService != null) && (this.playlist != null)) {
						boolean handled = false;
						boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) &&
								this.playlist.isCurrentIndex(position);
						if (isCurrentTrack) {
							this.audioService.startIndex = 0;
							this.audioService.setAutoPlay(false);
							this.audioService.seekTo(0);
							if (this.cacheService != null) {
								this.cacheService.setProgress(this.playlist.getUri(position), 0);
							} // cacheService exists
							handled = true;
						} else if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getUri(position), 0);
							handled = true;
						}
						if (handled) {
							RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
							if (recyclerAdapter != null) {
								recyclerAdapter.notifyDataSetChanged();
							}
						} // handled
					} // have playlist and service
					break;
				// Deletes the cached file, through the bound cache service or else a DELETE
				// intent.
				case 19: // delete from cache
					if (this.playlist != null) {
						AudioItem playlistItem = this.playlist.getItem(position);
						if (playlistItem != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteFile(playlistItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev662530.app753284.AudioCache.action.DELETE",
															null,
															this.getApplicationContext(),
															AudioCacheService.class);
								intent.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", playlistItem.uri);
								this.startService(intent);
							} // cacheService exists
						} // playlistItem exists
					} // have a playlist
					break;
				// Unknown groups return super's answer directly, skipping the result = true below.
				default:
					result = super.onContextItemSelected(item);
					return result;

			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		} // position is not -1
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class sets the content view; the stub and views below are found inside that
		// layout.
		super.onCreate(savedInstanceState);

		this.setToolbarTitle(R.string.Audio270104_activity_title);

		// The music controls are inflated from a stub; if inflation returns null, the stub is
		// hidden instead.
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID leaves the inflated root with its own id instead of overriding it.
			stub.setInflatedId(View.NO_ID);

			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons switches their
		// visibility; the other buttons only need the listener.
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton)this.findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)this.findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		this.recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		// Tracks whether an info dialog or a pending info fetch came back with the saved state,
		// which decides the playlist age limit below.
		boolean retainedTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			retainedTrackInfo = this.showingTrackInfo;
			// These keys must match the ones written in onSaveInstanceState.
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingInfoItem != null)
				retainedTrackInfo = true;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the title through setTrackTitle also stores it in statusText again.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				this.setTrackTitle(this.statusText);

			// Restore the progress bar animation
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} // savedInstanceState is not null
		this.pendingRefresh = false;

		// If the manager is not already loading, an expandable list is requested from it, and any
		// other list is built at once from the resource arrays.
		if (! Audio270104_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio270104_track_types, R.array.Audio270104_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// With a retained info dialog the saved list is used whatever its age. Otherwise
				// the limit is one day.
				long maxAge = 0L; // use saved data first
				if ((! this.showingTrackInfo) && (! retainedTrackInfo))
					maxAge = DateUtils.DAY_IN_MILLIS; // data never older that this # millisecs
				this.loadPlaylist(maxAge);
			} else {

				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This key must match the one expandPlaylist uses, so both paths describe the same
				// playlist.
				expander.key = "Audio270104/playlist_753284_662530_270104";
				expander = expander.withResources(this, R.array.Audio270104_track_files, R.array.Audio270104_track_titles, R.array.Audio270104_track_descriptions, R.array.Audio270104_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = this.getShuffleMode();
				expander.repeatMode = this.getRepeatMode();

				expander.className = this.getClass().getName();

				// A list built directly is shown immediately, without waiting for any broadcast.
				this.playlist = expander.build();

				this.refreshList();
			}
		} else {
			// While the manager is still loading, a restored state keeps its saved flags; a fresh
			// start works out expandability again, and a running expansion shows the refresh
			// progress.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio270104_track_types,
						R.array.Audio270104_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio270104_PlaylistManager.isExpanding(this)) {
				this.showRefreshProgress();
			} // still expanding
		} // not loading

		// Volume keys on this screen adjust music volume.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// Set default colors.
		this.applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater inflater;
		ProgressDialog progressDialog;

		// Dialog 2 shows the gathered track info and dialog 3 is the indeterminate progress shown
		// while it is fetched; onPrepareDialog fills or starts each one.
		switch (id) {
			case 2:
				inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Either closing path clears the flag so that recreation does not
								// show the dialog again.
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3:
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch, forgets the item and removes the dialog, so
						// the next showDialog(3) builds it anew; without a running task the
						// listener does nothing.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;

							pendingInfoItem = null;

							removeDialog(3);
						} // have a running task
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
			break;
		} // id
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem item;
		// The share item is shown as an action with an icon when enabled, and otherwise removed
		// from the menu.
		if (this.shareVisible) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			} // have the share item
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists. Progress requested before the menu
		// existed is started here now that the item is available.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				this.showRefreshProgress();
			} // startProgressWhenReady
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancels an unfinished info fetch so that it does not report to this finished activity.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingInfoItem = null;

		this.audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
			// This item always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before a refresh so that refreshList can restore it
				// afterward.
				this.savePlaylistState();

				this.expandPlaylist();

				getEventName();
				this.getActivityTitleForAnalytics();
				result = true;
				break;
			// Repeat items return false without a playlist, so super handles them instead.
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				} else {
					result = false;
				}
				break;
			case R.id.share:
				// Compose the share message
				String message = "";
				// While the service has a track, the message is the listening_to text with its
				// title, if the title is set and not no_track, followed by a space and the URI for
				// a remote item; otherwise the activity playlist's current track is described.
				if ((this.audioService != null) && this.audioService.hasCurrentTrack()) {
					String trackTitle = this.audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
							!trackTitle.equals(this.getString(R.string.no_track))) {
						message = this.getString(R.string.listening_to, trackTitle);
					}
					AudioItem playingItem = this.audioService.getCurrentItem();
					if ((playingItem != null) && playingItem.isRemote()) {
						if (message.length() > 0)
							message += " ";
						message += playingItem.uri;
					} // have a remote AudioItem
				} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
					message = describeTrack(this.playlist.getCurrentItem());
				} // have a playlist and selected track

				// An empty message falls back to the listening_to string formatted with the
				// resolved color.
				if (message.length() == 0)
					message = this.getString(R.string.listening_to, ColorResolver.resolve(this, this.listeningToColor));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				this.startActivity(sendIntent);

				result = true;
				break;
			// Shuffle items change the mode but return false, so super also receives them.
			case R.id.shuffle_mode_off:
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				result = true;
				break;
			default:
				result = false;
			break;
		}
		if (! result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save the current list position
		this.savePlaylistState();

		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the trackInfo fields, but only while showingTrackInfo is set and
		// the view exists.
		if (id == 2) {

			if (this.showingTrackInfo && (this.trackInfoView != null)) {
				TextView textView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if ((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) {

						textView.setText(this.trackInfoTitle);
					} else {
						textView.setText(this.getString(R.string.track_has_no_title));
					}
				} // title view is not null

				// Each optional field has a heading, a divider line and a text view that are shown
				// or hidden together.
				View artistH = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);

				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
					if (artistH != null)
						artistH.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					} // textView is not null
				} else {
					if (artistH != null)
						artistH.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} // artist is not empty

				View albumH = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);

				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
					if (albumH != null)
						albumH.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					} // textView is not null
				} else {
					if (albumH != null)
						albumH.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} // album is not empty

				View yearH = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);

				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
					if (yearH != null)
						yearH.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					} // textView is not null
				} else {
					if (yearH != null)
						yearH.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} // year is not empty

				View shoutcastH = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
					if (shoutcastH != null)
						shoutcastH.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					} // have text view
				} else {
					if (shoutcastH != null)
						shoutcastH.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} // shoutcast text is not empty

				View descriptionH = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
					if (descriptionH != null)
						descriptionH.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// After layout, return to prior scroll position
						final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							scroll.post(new Runnable() {
								 @Override
								 public void run() {
									 scroll.scrollTo(0, trackInfoScrollY);
								 }
							 } // Runnable
							);
						} // scroll is not null
					} // have text view
				} else {
					if (descriptionH != null)
						descriptionH.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				} // description is not empty
			} // showingTrackInfo and trackInfoView is not null
		} else if (id == 3) {
			// Dialog 3 starts the fetch for the pending item: live streams get stream metadata,
			// assets are read through a file descriptor, and anything else is read as a file.
			final AudioItem info = this.pendingInfoItem;
			if (info != null) {
				// A live stream whose URI equals lastBadHtml skips the network fetch and goes
				// straight to empty info.
				if (info.type.isLive()) {
					// Shoutcast
					if (this.hasNewErrorHtml(info.uri)) {
						this.pendingInfoItem = info;

						TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfoLoaded(MediaInfo metadata) {
								Audio270104.this.showTrackInfo(info, metadata);
							}
						};
						// The listener hands the result to showTrackInfo, which closes this dialog
						// and opens dialog 2.
						MetadataFetchTask newTask = new MetadataFetchTask(listener);
						this.infoTask = newTask;
						newTask.execute(info.uri);
					} else {
						this.showTrackInfo(info, MediaInfo.empty());
					}
				} else {
					this.pendingInfoItem = info;

					TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public void onTrackInfoLoaded(MediaInfo metadata) {
							Audio270104.this.showTrackInfo(info, metadata);
						}
					};
					if (info.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						this.infoTask = task;
						try {
							// Asset names are relative to the playlist's folder; for example,
							// folder "music" and URI "a.mp3" open "music/a.mp3", and an empty
							// folder leaves the name as it is.
							String assetName = info.uri;
							String directoryName = this.playlist.folder;
							if ((directoryName != null) && !"".equals(directoryName))
								assetName = directoryName + "/" + assetName;
							AssetFileDescriptor afd = this.getAssets().openFd(assetName);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							this.infoTask = null;
							this.pendingInfoItem = null;
							if (this.uiHandler != null) {
								this.uiHandler.post(new Runnable() {
									@Override
									public void run() {
										Audio270104.this.showTrackInfo(info, MediaInfo.empty());
									}
								});
							} // uiHandler is not null
						} // exception
					} else {
						FileInfoTask task = new FileInfoTask(listener);
						this.infoTask = task;
						task.execute(info.uri);
					} // asset or file
				} // live stream or file
			} else {
				// With no pending item, removing the dialog and showing the toast are posted, not
				// done while the dialog is still being prepared.
				if (this.uiHandler != null) {
					this.uiHandler.post(new Runnable() {
						@Override
						public void run() {
							Audio270104.this.removeDialog(3);
							Toast.makeText(Audio270104.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				} // uiHandler is not null
			} // pendingInfoItem is not null
		}
	} // onPrepareDialog

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;

		// The submenu entry for the current shuffle mode is checked, so the menu reflects the
		// preference.
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = this.getShuffleMode();
				item = subMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				} // have the sub menu matching the current shuffle mode
			} // have subMenu
		} // have item

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int id;
				Playlist.RepeatMode mode = this.getRepeatMode();
				// Unknown repeat modes check the off entry.
				switch (mode) {
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					id = R.id.repeat_mode_off;
				}
				item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				} // have the sub menu matching the current repeat mode
			} // have subMenu
		} // have item

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Request codes 1 to 3 come from the context menu groups and map to ringtone, notification
		// and alarm types; the track comes from the pending fields.
		switch (requestCode) {
			case 1:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setTrackAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				} // permission granted
				break;
			case 2:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setTrackAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				} // permission granted
				break;
			case 3:
				if ((grantResults.length > 0) &&
						(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					this.setTrackAsRingtone(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				} // permission granted
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, whether granted, denied or unknown.
		this.pendingPermissionType = -1;
		this.pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists react: an expanded list is expanded again to show possible
		// changes, and a saved one is reloaded with a one-day age limit.
		if (this.playlistExpandable) {
			AdManager.resume();

			PlaylistStatus playlistStatus = Audio270104_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				// Possibly changed playlist; show result.
				this.expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// A saved list older than one day is not reused.
				long maxAge = DateUtils.DAY_IN_MILLIS; // data never older that this # millisecs
				this.loadPlaylist(maxAge);
			}
		} // playlistExpandable
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Sets the flag before returning the base class's instance.
		this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending item is saved so that a fetch interrupted by recreation can be restarted by
		// the restored dialog 3.
		if (this.pendingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live view, and saved, only while the info dialog is
		// showing.
		if (this.showingTrackInfo && (this.trackInfoView != null)) {
			View scroll = this.trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				this.trackInfoScrollY = scroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			} // scroll view is not null
		} // showingTrackInfo and trackInfoView is not null

		savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

		// Save the progress bar animation
		savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		savedInstanceState.putString("StatusText", this.statusText);

	}

	@Override
	protected void onStart() {
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// A bind starts only when none is established or pending; the START action and player type
		// 0 are part of the bind intent.
		if (! (this.serviceBound || this.bindPending)) {
			this.bindPending = true;
			Intent intent = new Intent("com.mivorio.dev662530.app753284.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev662530.app753284.extra.PLAYER_TYPE", 0);
			this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		} // not bound to the audio service

		// The player broadcasts handled by AudioServiceReceiver are listened for only while the
		// activity is started.
		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app753284.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev662530.app753284.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev662530.app753284.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev662530.app753284.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev662530.app753284.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, filter);
			} // successfully created AudioServiceReceiver
		} // not yet registered

		if (this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app753284.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev662530.app753284.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			} // successfully created SetRingtoneReceiver
		} // not yet registered

		if (this.playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.registerReceiver(this.playlistReceiver, filter);
			} // successfully created PlaylistManagerReceiver
		} // not yet registered

		// Brings the seek bar up to date with whatever the service was doing while the activity
		// was stopped.
		this.updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The expandable list is saved unless the manager is already in the middle of a save.
		if (this.playlistExpandable && ! Audio270104_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		} // playlistExpandable and not saving

		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// A bind still pending is undone too, so the next onStart binds again.
		if (this.serviceBound || this.bindPending) {
			// Unbinding also ends the connection callbacks, and both flags are reset so that
			// onStart binds again.
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindPending = false;
		}
		// The time shows steadily while stopped; the next connection blinks it again for a paused
		// service.
		if ((this.blinkTimer != null) && (this.currentTimeView != null)) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
		// Receivers are unregistered and set to null so that onStart registers new ones.
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			this.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// These views are looked up again the next time they are needed.
		this.titleView = null;
		this.seekBar = null;

		// Collapses the refresh action and drops any deferred request to show it.
		this.hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor) {
		// -1 means the swatch supplied no background; the controls bar then keeps its current
		// color.
		if (bgColor != -1) {
			this.toolbarColor = bgColor;

			LinearLayout layout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		} // have a color

		this.applyToolbarTheme(textColor);
	}


	@Override
	protected void onUserLeaveHint() {
	} // onUserLeaveHint

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Builds "title (artist, album, year)" with only the parts that are present, adds a remote
	 * item's URI, and wraps the result in the listening_to string; for example, title "Song",
	 * artist "Band" and album "Live" give "Song (Band, Live)".
	 */
	private String describeTrack(AudioItem item) {
		String name;
		if ((item != null) &&
					(item.title != null) && (item.title.length() > 0)) {
			name = item.title;
			String author = item.artist;
			String album = item.album;
			String year = item.year;

			boolean missingAuthor = (author == null) || (author.length() == 0);
			boolean missingAlbum = (album == null) || (album.length() == 0);
			boolean missingYear = (year == null) || (year.length() == 0);

			if (! (missingAuthor && missingAlbum && missingYear)) {
				name += " (";
				boolean first = true;
				if (! missingAuthor) {
					name += author;
					first = false;
				}
				if (! missingAlbum) {
					if (first) {
						name += album;
						first = false;
					} else {
						name += ", " + album;
					}
				}
				if (! missingYear) {
					if (first) {
						name += year;
					} else {
						name += ", " + year;
					}
				}
				name += ")";
			} // has some information

			if (item.isRemote()) {
				if (name.length() > 0)
					name += " ";
				name += item.uri;
			} // append the item's URI
		} else if (item != null) {
			String uri = item.uri;
			if ((uri != null) && (uri.length() > 0)) {
				name = item.uri;
			} else {
				name = "";
			}
		} else {
			name = "";
		}
		return this.getString(R.string.listening_to, name);
	}

	private boolean hasNewErrorHtml(String uri) {
		boolean result;

		// A null URI is never treated as new; otherwise any URI other than the last recorded one
		// is.
		if (uri != null) {
			result = ! uri.equals(this.lastBadHtml);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Needs the bound cache service to map a URI to its path; an empty URI or no service gives
	 * false.
	 */
	private boolean hasCachedFile(String uri) {
		return (this.cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(this.cacheService.getPath(uri)).exists();
	}

	private boolean hasPhoneService() {
		// A device without a TelephonyManager is treated as having phone service; only
		// PHONE_TYPE_NONE means there is none.
		TelephonyManager telephonyService = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyService == null) || (telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Writes the first fully visible row, the player state and the current track to the activity's
	 * preferences; nothing is written without a layout manager.
	 */
	private void savePlaylistState() {
		int firstVisibleItem;
		if (this.layoutManager != null) {
			firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is completely visible, for example an empty list. The saved
			// index falls back to 0.
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			} // got first item

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", firstVisibleItem);

					if (this.playlist != null) {
						edit.putString("playerState", this.playlist.playerState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					} // saving current playlist state

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					edit.commit();
				} // edit is not null
			} // prefs is not null
		} // layoutManager is not null
	} // savePlaylistState

	private void refreshList() {
		if (this.recyclerView != null) {
			// The adapter is created on the first call and afterward only given the new playlist,
			// which keeps the RecyclerView's existing adapter.
			if ((null == this.recyclerView.getAdapter())) {
				this.recyclerView.setAdapter(new TrackAdapter(this, this, this,
						this.playlist, R.layout.audio_list_row_audio270104));
			} else {
				TrackAdapter recyclerAdapter = (TrackAdapter)this.recyclerView.getAdapter();
				if (recyclerAdapter != null) {
					recyclerAdapter.setPlaylist(this.playlist);
				}
			}
			// Use saved position
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls back to the row saved by savePlaylistState, 0 when none was saved.
				int newIndex = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(newIndex);
				} // layoutManager is not null
			} // prefs is not null

			// A pending refresh plays the first track only when the service is stopped, or paused
			// on another list, so a playing or paused list of its own is not interrupted.
			if (this.pendingRefresh && (this.playlist != null) && (this.audioService != null)) {
				boolean playingList = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && ! playingList)) {
					// use first item
					this.playTrack(0);
				}
				this.pendingRefresh = false;
			}
		} // recyclerView is not null
	} // refreshList

	/**
	 * The playlist is placed in the manager's static slot before the SAVE request starts, because
	 * the manager service saves whatever that slot holds.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.action.SAVE",
				null, this, Audio270104_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME", "Audio270104_playlist.json");
		Audio270104_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	private static String getEventName() {

		return "Audio".toLowerCase() + "_event";
	}

	private boolean isPlayingCurrentPlaylist() {

		// False whenever the service or the playlist is missing.
		return (this.audioService != null) && (this.playlist != null) &&
				this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track
	 * when the playlist replaces an equal one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing is handed over when either the service or the new list is missing.
		if ((this.audioService != null) && (newPlaylist != null)) {
			Playlist oldPlaylist = this.audioService.getPlaylist();

			if (oldPlaylist != null) {
				Playlist.clear();

				// When the service's list differs from ours but isSameAs the new one, the new
				// list's current index is set to the track the service is on; when it is not the
				// same list at all, the method returns and the service keeps its old list.
				if (! oldPlaylist.matches(this.playlist)) {
					if (! oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The old index is kept only if it still points at the service's current item;
					// otherwise that item is looked up in the new list, by identity and then by
					// URI. For example, an old index of 3 with the playing item found at 5 in the
					// new list gives 5.
					int index = oldPlaylist.getCurrentIndex();
					if ((index == -1) ||
							! AudioItem.areSame(oldPlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem oldItem = this.audioService.getCurrentItem();
						if (oldItem != null) {
							index = newPlaylist.indexOf(oldItem); // try identity first
							if (index == -1)
								index = newPlaylist.indexOf(oldItem.uri); // try URI
						} else {
							index = -1;
						} // old item is not null
					} // old playlist did not have current item
					// An index not found (-1) leaves the new list's current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				} // oldPlaylist differs from the current playlist

				// Restore the current player state.
				newPlaylist.playerState = this.audioService.getState();
			} // playlist exists

			// The service gets the new list whether or not the service had one before.
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		} // audioService and playlist are not null
	} // syncServicePlaylist

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = null;

		// Modes are shared through one named preferences file, so every screen that uses it sees
		// the same settings.
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// The stored name must match a RepeatMode constant, or valueOf throws; the fallbacks
			// below are reached only when no preferences object is returned.
			result = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} // got prefs

		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.repeatMode;
			} else if (this.audioService != null) {
				result = this.audioService.getRepeatMode();
			} else {
				result = Playlist.RepeatMode.OFF;
			}
		} // don't know repeat mode from preferences

		return result;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// The shuffle mode is stored under PLAYLIST_MODE and must name a ShuffleMode constant,
			// or valueOf throws.
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} // got prefs

		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				result = this.audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		} // don't know shuffle state from preferences

		return result;
	}

	/**
	 * Applies the mode to the service and the activity's playlist, redraws the indicator, stores
	 * the mode, and shows a toast when a message is given; a null or empty message means no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		} // got service

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		} // got playlist

		this.updateRepeatIndicator(mode);

		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			} // got editor
		} // got prefs

		if ((toastMessage != null) && (toastMessage.length() > 0)) {

			this.showToast(toastMessage);
		}
	} // setRepeatMode

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

		// Switching to SHUFFLE reshuffles the activity's list each time it is selected.
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		} // got playlist
		Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist() : null;

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is shuffled separately only when there is no activity list or
			// sameTracks says its tracks differ.
			if ((mode == Playlist.ShuffleMode.SHUFFLE) &&
					((this.playlist == null) || ! servicePlaylist.sameTracks(this.playlist))) {
				servicePlaylist.shuffle();
			}
		} // have a playlist

		this.updateShuffleIndicator(mode);

		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			} // got editor
		} // got prefs

		if ((toastMessage != null) && (toastMessage.length() > 0)) {

			this.showToast(toastMessage);
		}
	} // setShuffleMode

	/**
	 * Starts the manager's EXPAND request and shows the refresh progress; the PLAYLIST_EXPANDED or
	 * ERROR broadcast later hides it.
	 */
	private void expandPlaylist() {
		// Start the background task
		Intent intent = new Intent("com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio270104_PlaylistManager.class);

		// Unlike the builder in onCreate, this one is not given the resource arrays; those go to
		// the manager as ids in the intent, and the built list is only placed in the manager's
		// slot.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio270104/playlist_753284_662530_270104";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();

		expander.className = this.getClass().getName();

		Audio270104_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270104_track_files);
		intent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270104_track_titles);
		intent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270104_track_descriptions);
		intent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270104_track_types);

		intent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME", "Audio270104_playlist.json");
		// Asks the manager to save after expanding, so the expanded branch of the receiver does
		// not save again.
		intent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		this.startService(intent);

		// Show progress bar
		this.showRefreshProgress();
	} // expandPlaylist

	private void playTrack(int position) {
		if (this.playlist != null) {
			// The current index is set before the service receives the list, so the play intent
			// and the list agree on the track.
			this.playlist.setCurrentIndex(position);
		}

		TrackAdapter recyclerAdapter = (TrackAdapter) this.recyclerView.getAdapter();
		AudioItem item = null;
		if (recyclerAdapter != null) {
			item = (AudioItem) recyclerAdapter.getItem(position);
		}

		// Nothing plays unless the adapter has an item at that position and the service object
		// exists.
		if ((item != null) && (this.audioService != null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);

			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev662530.app753284.extra.TRACK_INDEX", position);
			this.startService(intent);

			// Update views later, after position and title have changed.
			this.titleView = null;

			// If the service is not bound, it is bound with the same play intent and the
			// connection callback refreshes the screen; otherwise the seek bar is refreshed right
			// away.
			if (! this.serviceBound){
				this.bindPending = true;
				this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.updateSeekBar();
			}
		} // track exists and audio service exists
	} // playTrack

	private void setTrackTitle(String title) {

		// The text is kept even when the view is missing, so that it can be saved and compared
		// later.
		this.statusText = title;

		if (this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	private String getRingtoneTypeName(int type) {
		String result;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = this.getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = this.getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = this.getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types 1 to 3 handled here are accepted; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

	private void setTrackAsRingtone(int position, int type) {
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and phone service for the ringtone type. Each failure shows its own toast, and only when
		// all pass is SetRingtoneService started with the item, folder and type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLive()) {
						Toast.makeText(this,
								this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (! this.hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev662530.app753284.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev662530.app753284.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev662530.app753284.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				} // item is not null
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} // playlist is not null
		} else {
			Toast.makeText(this,
					this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		} // external storage is mounted
	} // setTrackAsRingtone

	/**
	 * Stores the request before asking, because the answer arrives later in
	 * onRequestPermissionsResult, which reads the pending track.
	 */
	private void requestStoragePermission(int requestId, final int position) {
		this.pendingPermissionType = requestId;
		this.pendingPermissionTrack = position;

		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// When a rationale is due, the system request is sent only after the user accepts the
			// confirm dialog; declining or cancelling clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio270104.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audio270104.this.pendingPermissionType);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										Audio270104.this.pendingPermissionType = -1;
										Audio270104.this.pendingPermissionTrack = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {

								Audio270104.this.pendingPermissionType = -1;
								Audio270104.this.pendingPermissionTrack = -1;
							}
						});
			} else {
				// The request id passed as the request code lets onRequestPermissionsResult choose
				// the ringtone type.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestId);
			}
		} else {
			// With permission already granted the action runs immediately and the pending fields
			// are cleared.
			switch (requestId) {
				case 1:
					this.setTrackAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					this.setTrackAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					this.setTrackAsRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// We have the needed permission
			this.pendingPermissionType = -1;
			this.pendingPermissionTrack = -1;
		} // permission state
	}

	/**
	 * Stores the pending request and asks the user to open the system write-settings screen for
	 * this package; the result comes back to onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(int requestId, final int position) {
		this.pendingPermissionType = requestId;
		this.pendingPermissionTrack = position;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);

								intent.setData(Uri.parse("package:com.mivorio.dev662530.app753284"));
								Audio270104.this.startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio270104.this.pendingPermissionType = -1;
								Audio270104.this.pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelled, can't run the operation.
						Audio270104.this.pendingPermissionType = -1;
						Audio270104.this.pendingPermissionTrack = -1;
					}
				});
	}

	private void showConfirmDialog(String message,
	                   DialogInterface.OnClickListener clickHandler,
	                   DialogInterface.OnCancelListener cancelHandler) {
		// The same click handler serves both buttons and tells them apart by the which value;
		// dismissing the dialog calls the cancel handler instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickHandler).
					setNegativeButton(android.R.string.cancel, clickHandler).setOnCancelListener(cancelHandler).
					create().show();
	}

	private void applyToolbarTheme(int textColor) {

		// -1 means no swatch color, so the text color is taken from the toolbar theme when one
		// resolves; otherwise the previous value stays.
		if (textColor != -1)
			this.textColor = textColor;
		else {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.textColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeId));
			} // have toolbar theme
		}

		// The accent falls back to the text color and is replaced by the theme's secondary text
		// color when a toolbar theme is set.
		this.accentColor = this.textColor;

		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themedContext(this, themeId), this.textColor);
		}

		ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			// SRC_IN replaces each icon's color with the tint while keeping its shape.
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this.findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		textView = (TextView) this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
		imageView = (ImageView) this.findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this.findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.textColor);
		}
	} // applyToolbarTheme

	/**
	 * The view is found on first use; a missing view makes the call do nothing.
	 */
	private void setCurrentTime(String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}
	} // setTotalTime

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the one showing instead of queueing
			// behind it.
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			} // creating Toast held in class variable
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	} // showToast

	private void updatePlayPauseButtons(boolean showPause) {
		// Pause is shown only if it was asked for and the service plays this playlist; exactly one
		// of the two buttons is visible afterward.
		showPause = showPause && this.isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		} // have playButton
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		} // have pauseButton
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView icon = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (icon != null) {
			// ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with
			// textColor, while OFF and unknown modes use the plain icon with accentColor.
			switch (mode) {
				case OFF:
					icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		} // have icon
	} // updateRepeatIndicator

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton icon = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			// SHUFFLE only changes the tint and keeps the current drawable; the other modes reset
			// the icon and use the accent color.
			switch (mode) {
				case SEQUENTIAL:
					icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					icon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					icon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		} // have icon
	} // updateShuffleIndicator

	/**
	 * Fills the track info fields from the item and, for streams, the server statistics.
	 */
	private void setTrackInfo(AudioItem item, MediaInfo metadata) {
		// Real metadata adds the stream's title after the item title, separated by two line
		// breaks, and fills the server statistics block; the online field reads as online for any
		// nonzero value.
		if ((metadata != null) && (metadata != MediaInfo.empty())) {
			final String breakLine = System.getProperty("line.separator");
			if (metadata.getTitle().length() > 0)
				this.trackInfoTitle = item.title + breakLine + breakLine + metadata.getTitle();
			else
				this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = (metadata.online != 0 ?
							this.getString(R.string.metadata_status_online) :
							this.getString(R.string.metadata_status_offline)) +
					breakLine + this.getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) +
					breakLine + this.getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners)) +
					breakLine + this.getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners)) +
					breakLine + this.getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate));
		} else {
			this.trackInfoTitle = item.title;
			this.trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared, so those rows are hidden in the dialog.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	} // setTrackInfo

	void showTrackInfo(final AudioItem item, final MediaInfo metadata) {
		// Clears the fetch state immediately, then swaps dialogs on the main thread through the
		// handler, since the listener may not be called there.
		this.infoTask = null;
		this.pendingInfoItem = null;

		if (Audio270104.this.uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown, and the
					// scroll offset resets so the new track starts at the top.
					Audio270104.this.removeDialog(3);
					Audio270104.this.setTrackInfo(item, metadata);
					Audio270104.this.trackInfoScrollY = 0;
					Audio270104.this.showingTrackInfo = true;
					showDialog(2);

					Audio270104.this.hasNewErrorHtml(item.uri);
				}
			});
		}

	} // showTrackInfo

	/** Clears the finished track-info fetch, as showTrackInfo does. */
	static void resetTrackInfoLookup(Audio270104 activity) {
		activity.infoTask = null;
		activity.pendingInfoItem = null;
	}

	/** A new track's info starts at the top of the dialog, as in showTrackInfo. */
	static void resetTrackInfoScroll(Audio270104 activity) {
		activity.trackInfoScrollY = 0;
	}

	/** Drops dialog 2, so the next showDialog(2) builds it anew. */
	static void removeTrackInfoDialog(Audio270104 activity) {
		activity.removeDialog(2);
	}

	/**
	 * The manager rejects a saved list older than the given age; 0 is the value onCreate uses to
	 * take the saved list first.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.action.LOAD",
				null, this, Audio270104_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME", "Audio270104_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		this.startService(intent);
	}

	private void showRefreshProgress() {
		// Without the menu item yet, the request is remembered and onCreateOptionsMenu starts the
		// progress once the item exists.
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Refreshes the seek bar and time fields from the audio service.
	 * seekBar may be null.
	 */
	private void updateSeekBar() {
		// The bar is looked up on every call, because onStop drops the reference.
		this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (this.seekBar != null) {

			// The bar is enabled only when the service plays this playlist; otherwise it is
			// disabled and left as it is.
			if ((this.audioService != null) && this.isPlayingCurrentPlaylist()) {

				this.seekBar.setEnabled(true);
				if (this.audioService.hasCurrentTrack()) {
					// Update SeekBar and current time field
					this.seekBar.setMax(this.audioService.getDuration());

					if (this.titleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					} // title view is missing

					// A position of -1 resets the bar and time to zero; the total time shows 0:00
					// when the duration is -1.
					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setCurrentTime(TimeFormatter.format(position));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					} // got current position
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTotalTime(TimeFormatter.format(duration));
					} else {
						this.setTotalTime("0:00");
					} // get total duration
					// The once-a-second updater is started only while playing, and it stops itself
					// once playback ends.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000);
					} // start if continuously running
				} else {
					this.seekBar.setProgress(0);
				} // has a current track
				// A new listener is set on every call; only user drags seek, and only when this
				// playlist is the one playing, while the time text follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (Audio270104.this.audioService != null)) {
							if (Audio270104.this.isPlayingCurrentPlaylist()) {
								// Update the audio player
								Audio270104.this.audioService.seekTo(progress);
							} // this is the current playlist
							Audio270104.this.setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			} // playing the current playlist
		} // seekBar is not null
	} // updateSeekBar

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			this.playTrack(position);

			getEventName();
			this.getActivityTitleForAnalytics();
		}
	} // onTrackClick

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {

		// Each item uses the action as group id and the row position as item id, which
		// onContextItemSelected decodes; invalid positions produce an empty menu.
		if ((this.playlist != null) && this.playlist.isValidIndex(position)) {

			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry appears only on devices with phone service, matching the check in
			// setTrackAsRingtone.
			if (this.ringtoneAllowed && this.hasPhoneService()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			} // can show a ringtone
			if (this.notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			} // show share in context menu

		} // position is valid

	} // onCreateTrackContextMenu

} // Audio270104
