/*
 * Runs a music-player screen that lists a playlist of tracks, drives a bound AudioService through
 * start-service intents, and mirrors the service's state in a seek bar, time labels and play/pause
 * buttons. The playlist is either built directly from resource arrays or, when expandable, loaded,
 * expanded and saved by Audio270106_PlaylistManager, which answers with broadcasts that
 * PlaylistManagerReceiver turns into a new local playlist and hands to the service. Service
 * broadcasts update the controls only while the service plays the same playlist, as judged by
 * isPlayingThisPlaylist. Shuffle and repeat modes are kept in shared preferences and copied into
 * both the local and the service playlist. Binding and receiver registration start in onStart and
 * are undone in onStop.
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

public class Audio270106 extends MivorioActivity
		implements View.OnClickListener,
		TrackAdapter.OnTrackClickListener,
		TrackAdapter.OnTrackContextMenuListener {
	private static boolean sFirstRun = true;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Background fetch behind the info dialog. onPrepareDialog(3) sets it, showTrackInfo clears
	 * it, and it is cancelled when the progress dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask infoLoader;
	/**
	 * Track whose info is being gathered. The context menu sets it before showDialog(3), and
	 * onPrepareDialog(3) reads it to pick a loader. It is saved under "GettingTrackInfo", so a
	 * recreated activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * True from showTrackInfo until the info dialog's OK button or a cancel. onPrepareDialog(2)
	 * fills views only while it is set, and it is kept across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * The trackInfo strings hold the info dialog's text. fillTrackInfo writes them,
	 * onPrepareDialog(2) reads them, and onSaveInstanceState and onCreate carry them across
	 * recreation, so the dialog can be rebuilt without fetching again.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoTitle;
	String trackInfoYear;
	int listeningToColor = -1;
	/**
	 * Vertical scroll offset of the info dialog's scroll view. It is saved only while the dialog
	 * shows, reset to 0 for each new result, and applied by a post in onPrepareDialog(2).
	 */
	int infoScrollY;
	/**
	 * Uri of the last live stream whose metadata fetch returned null, compared by isNewBadHtml so
	 * that stream is not fetched again. Volatile, so a write from the fetch listener is visible to
	 * other threads.
	 */
	volatile String lastBadHtml;
	private static MivorioActivity.ParentChecker sParentNavHelper = new MivorioActivity.ParentChecker();
	private View infoDialogView;
	private Playlist playlist;
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * True between a bindService call and onStop. Together with serviceBound it keeps onStart from
	 * binding twice, and it tells onStop that a bind must be undone even if the connection never
	 * arrived.
	 */
	private boolean serviceStarting = false;
	private SeekBar seekBar;
	private TextView titleView, currentTimeView, totalTimeView;
	private ImageButton playButton, pauseButton;
	private PlayerType playerType = PlayerType.STREAM;
	private CacheBinding cacheHelper;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * When set, the first track is played once the service and playlist are both present;
	 * onServiceConnected and bindPlaylistList each clear it after acting.
	 */
	private boolean autoPlayPending;
	private boolean playlistExpandable;
	/**
	 * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when the refresh spinner is asked to start before the menu item exists;
	 * onCreateOptionsMenu starts the spinner once the item is found.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * pendingType and pendingIndex describe a sound-setting request in progress across permission
	 * dialogs. The type is 1, 2 or 3 (ringtone, notification, alarm) and doubles as the permission
	 * request code; both are -1 when nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private Toast toast = null;
	/**
	 * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;
	private Audio270106.CacheStateTask cacheTask;
	private String statusText;
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	private boolean cacheBound = false;
	private AudioCacheService audioCacheService;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;

	/**
	 * Controls whether onCreateOptionsMenu keeps the share item, shown as an action with an icon.
	 */
	private boolean shareMenuVisible = false;

	// Toggled by the blink helper to flash the current time while paused.
	private boolean blinkVisible = false;

	/**
	 * Created during construction on the main thread, so runnables posted to it from fetch
	 * callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	private int toolbarColor;

	/**
	 * Connection to AudioService. On connect it takes the service object, reconciles the local and
	 * service playlists, and refreshes the seek bar and mode indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is expected to be a ServiceBinder; its reference yields the service
			// instance.
			Audio270106.this.audioService = (AudioService) ((ServiceBinder) service).reference.get();
			Audio270106.this.serviceBound = true;
			Audio270106.this.setupSeekBar();
			// A service already paused when the screen binds makes the time label blink at once.
			if(Audio270106.this.audioService.getState() == AudioService.PlaybackState.Paused) {
				Audio270106.this.startBlink();
			}

			if(Audio270106.this.playlist != null && Audio270106.this.audioService != null) {
				Playlist servicePlaylist = Audio270106.this.audioService.getPlaylist();
				// A non-empty service playlist that isSameAs the local one replaces the local
				// object. From then on both sides share one Playlist, and the adapter is switched
				// to it.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(Audio270106.this.playlist.isSameAs(servicePlaylist)) {
						Audio270106.this.playlist = servicePlaylist;
						Audio270106.this.audioService.startIndex = 0;
						Audio270106.this.audioService.setAutoPlay(false);
						TrackAdapter trackAdapter = (TrackAdapter) Audio270106.this.recyclerView.getAdapter();
						if(trackAdapter != null) {
							trackAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// With no playlist or an empty one in the service, the local playlist is
					// pushed, starting at index 0 with auto-play off.
					Audio270106.this.audioService.setPlaylist(Audio270106.this.playlist);
					Audio270106.this.audioService.startIndex = 0;
					Audio270106.this.audioService.setAutoPlay(false);
				}

				// Auto-play is deferred to here because playTrack needs a bound service.
				if(Audio270106.this.autoPlayPending) {
					Audio270106.this.playTrack(0);
					Audio270106.this.autoPlayPending = false;
				}
			}

			// Runs even when no playlist exists yet, so the indicators reflect the stored
			// preferences.
			Audio270106.this.updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio270106.this.serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService. On connect it asks the service to queue a load of this
	 * screen's cache file; on disconnect it drops the bound flag and the cache helper.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Audio270106.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			Audio270106.this.cacheBound = true;
			Audio270106.this.audioCacheService.queueLoad("Audio270106_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Audio270106.this.cacheBound = false;
			Audio270106.this.cacheHelper = null;
		}
	};
	/**
	 * Each timer tick runs the toggle below. Starting from blinkVisible false, the first tick
	 * hides the label and sets the flag true, the second shows it and sets it false, and so on.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the current-time label between VISIBLE and INVISIBLE, so the time
			// flashes while paused.
			boolean visible = false;
			if(Audio270106.this.currentTimeView != null) {
				if(Audio270106.this.blinkVisible) {
					Audio270106.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio270106.this.currentTimeView.setVisibility(View.INVISIBLE);
				}

				if(!Audio270106.this.blinkVisible) {
					visible = true;
				}

				Audio270106.this.blinkVisible = visible;
			}

		}
	});
	/**
	 * Polls the service once a second while it plays. It moves the seek bar and current-time
	 * label, then reposts itself; when playback stops, the next run does not repost, so the loop
	 * ends.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(Audio270106.this.audioService != null) {
				if(Audio270106.this.seekBar != null) {
					int position = Audio270106.this.audioService.getPosition();
					// A position of -1 shows "0:00" rather than a formatted time.
					if(position != -1) {
						Audio270106.this.seekBar.setProgress(position);
						Audio270106.this.setCurrentTime(TimeFormatter.format(position));
					} else {
						Audio270106.this.seekBar.setProgress(position);
						Audio270106.this.setCurrentTime("0:00");
					}

					if(Audio270106.this.audioService.isPlaying()) {
						Audio270106.this.seekBar.postDelayed(Audio270106.this.progressUpdater, 1000L);
					}
				}
			}

		}
	};

	/**
	 * Builds share text for a track. With title "Song", no album, artist "Band" and year "1999",
	 * it gives "Song (Band, 1999)", and a remote track appends a space and its uri. With no title,
	 * the uri alone is used.
	 */
	private String buildNowPlayingText(AudioItem track) {
		String nowPlaying = "";
		if(track != null) {
			String title = track.title;
			if(title != null && title.length() > 0) {
				nowPlaying = track.title;
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesised part appears only when at least one of album, artist or year
				// is non-empty, joined with ", " in that order.
				if(hasAlbum || hasArtist || hasYear) {
					nowPlaying = nowPlaying + " (";
					if(hasAlbum) {
						nowPlaying = nowPlaying + album;
						if(hasArtist) {
							nowPlaying = nowPlaying + ", " + artist;
						}

						if(hasYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if(hasArtist) {
						nowPlaying = nowPlaying + artist;
						if(hasYear) {
							nowPlaying = nowPlaying + ", " + year;
						}
					} else if(hasYear) {
						nowPlaying = nowPlaying + year;
					}

					nowPlaying = nowPlaying + ")";
				}

				if(track.isRemote()) {
					if(nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}

					nowPlaying = nowPlaying + track.uri;
				}
			} else {
				String uri = track.uri;
				if(uri != null && uri.length() > 0) {
					nowPlaying = track.uri;
				}
			}
		}

		// The built text, possibly empty, is substituted into the listening_to format string.
		return this.getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Records the request in pendingType and pendingIndex first, so the permission result can
	 * finish it later. When the permission is already held, it sets the sound at once and clears
	 * the pending fields.
	 */
	private void requestStoragePermission(int type, int trackIndex) {
		this.pendingType = type;
		this.pendingIndex = trackIndex;
		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for a rationale, a confirm dialog comes first. Only OK goes on to
			// the system request, using the pending type as request code.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
						// Any button other than the positive one, or a cancel, clears the pending
						// request.
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio270106.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio270106.this.pendingType);
							return;
						default:
							Audio270106.this.pendingType = -1;
							Audio270106.this.pendingIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio270106.this.pendingType = -1;
						Audio270106.this.pendingIndex = -1;
					}
				});
			} else {
				// Without a rationale, the request goes straight out; onRequestPermissionsResult
				// maps the code back to a RingtoneManager type.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
			}
		} else {
			// Types 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other
			// type does nothing but still clears the pending fields.
			switch(type) {
			case 1:
				this.setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				this.setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				this.setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			}

			this.pendingType = -1;
			this.pendingIndex = -1;
		}

	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillis is passed as
	 * the largest age it should accept, and the answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent loadIntent = new Intent("com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.action.LOAD", null, this, Audio270106_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME", "Audio270106_playlist.json");
		loadIntent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		this.startService(loadIntent);
	}

	/**
	 * Turns a fetch result into the dialog fields. A real result adds the fetched title under the
	 * track title and builds a status, listeners, peak, max and bitrate block. A null result or
	 * the shared empty MediaInfo keeps the track title alone and leaves that block empty.
	 */
	private void fillTrackInfo(AudioItem track, MediaInfo result) {
		// The comparison is by reference, so only the instance returned by MediaInfo.empty()
		// counts as empty here.
		if(result != null && result != MediaInfo.empty()) {
			String lns = System.getProperty("line.separator");
			// With track title "Radio" and fetched title "Live Set", the title becomes "Radio",
			// two line separators, then "Live Set".
			if(result.getTitle().length() > 0) {
				this.trackInfoTitle = track.title + lns + lns + result.getTitle();
			} else {
				this.trackInfoTitle = track.title;
			}

			StringBuilder shoutcastBuilder = new StringBuilder();
			// A non-zero online value shows the online status string; zero shows offline.
			String status = result.online != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline);
			shoutcastBuilder.append(status).append(lns);
			String current = this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)});
			shoutcastBuilder.append(current).append(lns);
			String peak = this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)});
			shoutcastBuilder.append(peak).append(lns);
			String max = this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)});
			shoutcastBuilder.append(max).append(lns);
			String bitrate = this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
			shoutcastBuilder.append(bitrate);
			this.trackInfoShoutcast = shoutcastBuilder.toString();
		} else {
			this.trackInfoTitle = track.title;
			this.trackInfoShoutcast = "";
		}

		// Artist, album and year are always reset to empty here, so onPrepareDialog(2) hides those
		// rows for any result filled this way.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = track.description;
	}

	/**
	 * Called from loader callbacks. It drops the finished loader and item at once, and the dialog
	 * swap is posted to the handler so it runs on the UI thread.
	 */
	void showTrackInfo(final AudioItem track, final MediaInfo result) {
		this.infoLoader = null;
		this.pendingItem = null;
		if(this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Order matters: the progress dialog goes first, then the fields are filled
					// and showingTrackInfo set before showDialog(2) triggers onPrepareDialog(2),
					// which reads them.
					Audio270106.this.removeDialog(3);
					Audio270106.this.fillTrackInfo(track, result);
					Audio270106.this.infoScrollY = 0;
					Audio270106.this.showingTrackInfo = true;
					Audio270106.this.showDialog(2);
					Audio270106.this.isNewBadHtml(track.uri);
				}
			});
		}
	}

	/**
	 * Drops the finished fetch and its item, as showTrackInfo does.
	 */
	static void clearPendingTrackInfo(Audio270106 activity) {
		activity.infoLoader = null;
		activity.pendingItem = null;
	}

	/**
	 * onPrepareDialog(2) fills the views from the fields; a fresh info dialog starts at the top.
	 */
	static void resetTrackInfoScroll(Audio270106 activity) {
		activity.infoScrollY = 0;
	}

	/**
	 * Drops dialog 2, so the next showDialog(2) builds it anew.
	 */
	static void removeTrackInfoDialog(Audio270106 activity) {
		activity.removeDialog(2);
	}

	/**
	 * Tints the shuffle button active for SHUFFLE and inactive otherwise; other modes also reset
	 * the drawable to the plain shuffle icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if(shuffleIcon != null) {
			switch(shuffleMode) {
			case SEQUENTIAL:
				shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * Applies a shuffle mode to the local playlist, then to the service's playlist, updates the
	 * button, stores the mode name under PLAYLIST_MODE, and shows msg when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
		if(this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if(this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}

		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is shuffled only when its tracks differ from the local
				// one's per sameTracks. With no local playlist, it is always shuffled.
				boolean shouldShuffle = true;
				if(this.playlist != null) {
					shouldShuffle = !servicePlaylist.sameTracks(this.playlist);
				}

				if(shouldShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(shuffleMode);
		// These preferences are shared with getPlaylistShuffleMode and getPlaylistRepeatMode, so
		// the mode survives restarts; commit writes synchronously.
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if(msg != null && msg.length() > 0) {
			this.showToast(msg);
		}

	}

	/**
	 * Shows the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise. ONE_TRACK and
	 * ALL_TRACKS are tinted active; OFF and unknown modes inactive.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
		if(repeatIcon != null) {
			switch(repeatMode) {
			case OFF:
				repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				repeatIcon.setColorFilter(accentColor);
				repeatIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIcon.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}

	}

	/**
	 * Sets the repeat mode on the service and the local playlist, updates the button, stores the
	 * name under REPEAT_MODE, and shows msg when non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
		if(this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}

		if(this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}

		this.updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(msg != null && msg.length() > 0) {
			this.showToast(msg);
		}

	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; a back press
	 * or outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause shows only when playing is true and the service holds this playlist; otherwise play
	 * shows. Buttons are looked up lazily and kept in fields.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isPlaying = playing && this.isPlayingThisPlaylist();
		if(this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			if(isPlaying) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			if(isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * False without a bound cache service or with a null or empty uri; otherwise checks the file
	 * at the cache service's path for the uri.
	 */
	private boolean cachedFileExists(String uri) {
		return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getPath(uri)).exists();
	}

	/**
	 * False for a null uri and for the uri last recorded in lastBadHtml; true for any other uri.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * Asks the user to allow system-settings writes, needed before a sound can be set. OK opens
	 * the system screen with request code 50, and onActivityResult resumes the pending request
	 * from there.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		this.pendingType = type;
		this.pendingIndex = trackIndex;
		String msg = this.getString(R.string.write_settings_permission_request);
		this.showConfirmDialog(msg, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
				// Only the positive button opens the system write-settings screen for this
				// package.
				case DialogInterface.BUTTON_NEGATIVE:
					Audio270106.this.pendingType = -1;
					Audio270106.this.pendingIndex = -1;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev662530.app753284"));
					Audio270106.this.startActivityForResult(intent, 50);
					break;
				default:
					Audio270106.this.pendingType = -1;
					Audio270106.this.pendingIndex = -1;
				}

			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				Audio270106.this.pendingType = -1;
				Audio270106.this.pendingIndex = -1;
			}
		});
	}

	// Hands a freshly loaded playlist to the service, keeping the service's current track when it is the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// The new playlist is always handed to the service when both exist. When the service's
		// playlist differs from the local one (matches) and is not the same list as the new one
		// (isSameAs), the method returns without handing it over.
		if(this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.clear();
				if(!servicePlaylist.matches(this.playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// The service's current index is used only while it still points at the
					// service's current item. Otherwise the current item is searched in the new
					// playlist, first as an item, then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem current = this.audioService.getCurrentItem();
						if(current != null) {
							index = newPlaylist.indexOf(current);
							if(index == -1) {
								index = newPlaylist.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}

					// An index of -1 or outside the new list leaves the new playlist's current
					// index unchanged.
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// Copying the service state keeps the new playlist's rows in step with what the
				// service is doing.
				newPlaylist.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	private void setTotalTime(String time) {
		if(this.totalTimeView == null) {
			this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}

		if(this.totalTimeView != null) {
			this.totalTimeView.setText(time);
		}

	}

	/**
	 * One Toast instance is reused, so a new message replaces the shown one instead of queueing
	 * another.
	 */
	private void showToast(String msg) {
		if(msg != null && msg.length() > 0) {
			if(this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if(this.toast != null) {
				this.toast.setText(msg);
				this.toast.show();
			}
		}

	}

	/**
	 * A themeColor of -1 means the color comes from the toolbar theme's text color; if the
	 * attribute does not resolve, activeColor keeps its previous value.
	 */
	private void applyThemeColors(int themeColor) {
		if(themeColor == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(themeRes != 0) {
				this.activeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeRes));
			}
		} else {
			this.activeColor = themeColor;

		}

		// inactiveColor defaults to activeColor and becomes the toolbar theme's secondary text
		// color when that theme resolves. Shuffle and repeat start inactive; the other controls
		// use activeColor.
		this.inactiveColor = this.activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themedContext(this, toolbarTheme), this.activeColor);
		}

		ImageView playImage = (ImageView) this.findViewById(R.id.play);
		if(playImage != null) {
			playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		playImage = (ImageView) this.findViewById(R.id.pause);
		if(playImage != null) {
			playImage.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if(textView != null) {
			textView.setTextColor(this.activeColor);
		}

		textView = (TextView) this.findViewById(R.id.time_current);
		if(textView != null) {
			textView.setTextColor(this.activeColor);
		}

		ImageView imageView = (ImageView) this.findViewById(R.id.prev);
		if(imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) this.findViewById(R.id.next);
		if(imageView != null) {
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView controlImage = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if(controlImage != null) {
			controlImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		controlImage = (ImageView) this.findViewById(R.id.indicator_repeat);
		if(controlImage != null) {
			controlImage.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) this.findViewById(R.id.time_total);
		if(textView != null) {
			textView.setTextColor(this.activeColor);
		}

	}

	/**
	 * Checks, in order, mounted external storage, a loaded playlist, a valid index, a non-live
	 * track, and for ringtones a phone radio. Each failure shows its own toast; if all pass,
	 * SetRingtoneService is started with the track, folder and type.
	 */
	private void setAsRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		// getExternalStorageState returns "mounted" when external storage is readable and
		// writable.
		if("mounted".equals(state)) {
			if(this.playlist != null) {
				AudioItem track = null;
				if(this.playlist.isValidIndex(index)) {
					track = this.playlist.getItem(index);
				}

				if(track != null) {
					if(track.type.isLive()) {
						String message = this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if(!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent startIntent = new Intent(this, SetRingtoneService.class);
						startIntent.putExtra("com.mivorio.dev662530.app753284.SetRingtoneService.AUDIO_ITEM", track);
						startIntent.putExtra("com.mivorio.dev662530.app753284.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						startIntent.putExtra("com.mivorio.dev662530.app753284.SetRingtoneService.RINGTONE_TYPE", type);
						this.startService(startIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Looks up the current-time label lazily; the blink helper and progress updater use the same
	 * field.
	 */
	private void setCurrentTime(String time) {
		if(this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}

		if(this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}

	}

	/**
	 * Marks the index as current, pushes the whole playlist to the service with auto-play off, and
	 * sends a play intent carrying the index. Nothing is sent without a track from the adapter or
	 * a bound service.
	 */
	private void playTrack(int index) {
		if(this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}

		TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
		AudioItem track = null;
		if(adapter != null) {
			// The adapter is asked for the item, so the index must be a valid adapter position.
			track = (AudioItem) adapter.getItem(index);
		}

		if(track != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoPlay(false);
			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			playIntent.putExtra("com.mivorio.dev662530.app753284.extra.TRACK_INDEX", index);
			this.startService(playIntent);
			// Clearing the cached title view makes the next setupSeekBar reload the status text
			// from the service, since it does so only when the view is null.
			this.titleView = null;
			// If not yet bound, binds with BIND_AUTO_CREATE; the connection callback sets up the
			// seek bar later. serviceStarting stops onStart from binding a second time.
			if(!this.serviceBound) {
				this.serviceStarting = true;
				this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.setupSeekBar();
			}
		}

	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display strings. The value 3 and any
	 * other value throw IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		String display;
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			display = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			display = this.getString(R.string.notification_sound);
			break;
		case 3:
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		case RingtoneManager.TYPE_ALARM:
			display = this.getString(R.string.alarm_sound);
		}

		return display;
	}

	/**
	 * Keeps the text in statusText for saving, then shows it in the title view, which is looked up
	 * lazily.
	 */
	private void setStatusText(String text) {
		this.statusText = text;
		if(this.titleView == null) {
			this.titleView = (TextView) this.findViewById(R.id.track_title);
		}

		if(this.titleView != null) {
			this.titleView.setText(text);
		}

	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays and save it. The
	 * starting Playlist, with the stored shuffle and repeat modes, is handed over through the
	 * manager's static setter before the service starts.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio270106_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio270106/playlist_753284_662530_270106";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = this.getPlaylistShuffleMode();
		builder.repeatMode = this.getPlaylistRepeatMode();
		builder.className = this.getClass().getName();
		Audio270106_PlaylistManager.setPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270106_track_files);
		expandIntent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270106_track_titles);
		expandIntent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270106_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270106_track_types);
		expandIntent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME", "Audio270106_playlist.json");
		expandIntent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		this.startRefreshSpinner();
	}

	/**
	 * Creates or updates the adapter for the current playlist, scrolls to the row saved by
	 * saveListState, and may start playback if autoPlayPending is set.
	 */
	private void bindPlaylistList() {
		if(this.recyclerView != null) {
			boolean samePlaylist;
			boolean pausedElsewhere;
			if(this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new TrackAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio270106));
			} else {
				TrackAdapter adapter = (TrackAdapter) this.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				// "listIndex" is the first fully visible row stored by saveListState, 0 when
				// absent.
				int listIndex = prefs.getInt("listIndex", 0);
				if(this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}

			// Auto-play starts only when the service is stopped, or paused on a different
			// playlist; a service paused on this playlist is left alone.
			if(this.autoPlayPending && this.playlist != null && this.audioService != null) {
				samePlaylist = true;
				if(this.playlist != null) {
					Playlist servicePlaylist = this.audioService.getPlaylist();
					samePlaylist &= this.playlist.isSameAs(servicePlaylist);
				}

				pausedElsewhere = this.audioService.isPaused() && !samePlaylist;
				if(this.audioService.isStopped() || pausedElsewhere) {
					this.playTrack(0);
				}

				this.autoPlayPending = false;
			}

		}
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException for an unknown
	 * stored name. The fallbacks to the playlist, the service or OFF apply only when
	 * getSharedPreferences returns null.
	 */
	private Playlist.RepeatMode getPlaylistRepeatMode() {
		Playlist.RepeatMode modeValue = null;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			modeValue = Playlist.RepeatMode.valueOf(modeName);
		}

		if(modeValue == null) {
			if(this.playlist != null) {
				modeValue = this.playlist.repeatMode;
			} else if(this.audioService != null) {
				modeValue = this.audioService.getRepeatMode();
			} else {
				modeValue = Playlist.RepeatMode.OFF;
			}
		}

		return modeValue;
	}

	/**
	 * Same as getPlaylistRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; the fallbacks
	 * likewise apply only when there are no preferences.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode modeValue = null;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE);
		if(prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			modeValue = Playlist.ShuffleMode.valueOf(modeName);
		}

		if(modeValue == null) {
			if(this.playlist != null) {
				modeValue = this.playlist.shuffleMode;
			} else if(this.audioService != null) {
				modeValue = this.audioService.getShuffleMode();
			} else {
				modeValue = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return modeValue;
	}

	/**
	 * Stores the scroll row, and when a playlist exists its player state and current index, in the
	 * activity's own preferences. These are separate from the shared mode preferences.
	 */
	private void saveListState() {
		if(this.layoutManager != null) {
			// NO_POSITION means no row is fully visible, so 0 is stored instead.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", listIndex);
					if(this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound, a local playlist exists and isSameAs the service's
	 * playlist; every control and broadcast path checks this before driving the service.
	 */
	private boolean isPlayingThisPlaylist() {
		if(this.audioService != null && this.playlist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			return this.playlist.isSameAs(servicePlaylist);
		} else {
			return false;
		}
	}

	/**
	 * Below Android 6.0 writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Stops blinking and leaves the time visible. This does nothing while the label has not been
	 * looked up, so a timer started before then keeps running.
	 */
	private void stopBlink() {
		if(this.blinkHelper != null && this.currentTimeView != null) {
			this.blinkHelper.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}

	}

	private void startBlink() {
		if(this.blinkHelper != null) {
			this.blinkHelper.start();
		}
	}

	/**
	 * If there is no TelephonyManager, the device is assumed to have a phone.
	 */
	private boolean hasPhoneService() {
		boolean telephone = true;
		TelephonyManager manager = (TelephonyManager) this.getSystemService("phone");
		if(manager != null) {
			telephone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return telephone;
	}

	/**
	 * Expands the refresh item's action view to show progress. Without the item yet, it sets
	 * startProgressWhenReady so onCreateOptionsMenu starts the spinner.
	 */
	private void startRefreshSpinner() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}

	}

	/**
	 * Collapses the spinner if the item exists and cancels any deferred start.
	 */
	private void stopRefreshSpinner() {
		if(this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}

		this.startProgressWhenReady = false;
	}

	/**
	 * Puts the seek bar and current-time label back to zero, used when the service stops.
	 */
	private void resetSeekBar() {
		if(this.seekBar == null) {
			this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}

		if(this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		this.setCurrentTime("0:00");
	}

	/**
	 * Re-reads the seek bar each call. It is enabled only while the service plays this playlist;
	 * then max and progress come from the service's duration and position, the once-a-second
	 * updater starts if playing, and the play/pause buttons follow.
	 */
	private void setupSeekBar() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if(this.seekBar != null) {
			if(this.audioService != null && this.isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(true);
				if(this.audioService.hasCurrentTrack()) {
					int mediaPosition = this.audioService.getDuration();
					this.seekBar.setMax(mediaPosition);
					// The status text is taken from the service only when the title view is not
					// cached, which is the case after playTrack or onStop clear it.
					if(this.titleView == null) {
						this.setStatusText(this.audioService.getNowPlayingText());
					}

					mediaPosition = this.audioService.getPosition();
					if(mediaPosition != -1) {
						this.seekBar.setProgress(mediaPosition);
						this.setCurrentTime(TimeFormatter.format(mediaPosition));
					} else {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}

					mediaPosition = this.audioService.getDuration();
					if(mediaPosition != -1) {
						this.setTotalTime(TimeFormatter.format(mediaPosition));
					} else {
						this.setTotalTime("0:00");
					}

					if(this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					this.seekBar.setProgress(0);
				}

				// A user drag seeks the service only when it plays this playlist, but the time
				// label follows the thumb in any case.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && Audio270106.this.audioService != null) {
							if(Audio270106.this.isPlayingThisPlaylist()) {
								Audio270106.this.audioService.seekTo(progress);
							}

							Audio270106.this.setCurrentTime(TimeFormatter.format(progress));
						}

					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			} else {
				this.seekBar.setEnabled(false);
			}
		}

	}

	/**
	 * Hands the current playlist to the manager through its static setter, then asks it to write
	 * the JSON file.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.action.SAVE", null, this, Audio270106_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME", "Audio270106_playlist.json");
		Audio270106_PlaylistManager.setPlaylist(this.playlist);
		this.startService(saveIntent);
	}

	/**
	 * Both indicators are driven from the stored preferences, not from the playlist objects.
	 */
	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getPlaylistShuffleMode());
		this.updateRepeatIndicator(this.getPlaylistRepeatMode());
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if(position >= 0) {
			this.playTrack(position);
			getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each added item carries the track position as its item id and the action as its group id,
	 * which onContextItemSelected decodes. The ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if(this.playlist != null && this.playlist.isValidIndex(position)) {
			AudioItem track = this.playlist.getItem(position);
			if(track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if(this.ringtoneAllowed && this.hasPhoneService()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if(this.notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if(this.alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if(this.shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio270106_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sParentNavHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Request code 50 returns from the write-settings screen. If writing is now allowed and a
	 * request is pending, it continues with the storage step; otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			if(this.canWriteSettings()) {
				if(this.pendingType != -1 && this.pendingIndex != -1) {
					this.requestStoragePermission(this.pendingType, this.pendingIndex);
				}
			} else {
				this.pendingType = -1;
				this.pendingIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Routes the control bar's buttons. Play, pause and stop go to the service as intents; prev
	 * and next go to the service only while it plays this playlist, otherwise they move the local
	 * cursor and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			int viewId = view.getId();
			Intent intent;
			if(viewId == R.id.play) {
				if(this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startIndex = 0;
					intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					// Playback starts at the playlist's current index, or 0 without a playlist.
					int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev662530.app753284.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev662530.app753284.extra.PLAYER_TYPE", 0);
					this.startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if(viewId == R.id.pause) {
				if(this.audioService != null) {
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if(viewId == R.id.stop) {
				if(this.audioService != null) {
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
			} else if(viewId == R.id.prev) {
				if(this.isPlayingThisPlaylist()) {
					intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if(this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(viewId == R.id.next) {
				if(this.isPlayingThisPlaylist()) {
					intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				} else if(this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
				Playlist.ShuffleMode shuffleMode = this.getPlaylistShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					String nextMsg = this.getString(R.string.audio_shuffle_is_on);
					this.setShuffleMode(shuffleMode, nextMsg);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					String nextMsg = this.getString(R.string.audio_shuffle_is_off);
					this.setShuffleMode(shuffleMode, nextMsg);
				}
			} else if(viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = this.getPlaylistRepeatMode();
				String nextMsg;
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch(repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					nextMsg = this.getString(R.string.repeating_current_song);
					this.setRepeatMode(repeatMode, nextMsg);
					return;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					nextMsg = this.getString(R.string.repeating_all_songs);
					this.setRepeatMode(repeatMode, nextMsg);
					return;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					nextMsg = this.getString(R.string.repeat_is_off);
					this.setRepeatMode(repeatMode, nextMsg);
					return;
				default:
					return;
				}
			}
			return;
		}
	}

	/**
	 * The item id is the track position and the group id the action, as set in
	 * onCreateTrackContextMenu. Ids of -1 and unknown groups go to the superclass; each handled
	 * group returns true even if its allowed flag blocks the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if(trackIndex != -1) {
			Intent intent;
			switch(item.getGroupId()) {
			case 1:
				if(this.ringtoneAllowed) {
					// Setting a sound needs two grants in sequence: write-settings first, if
					// Android requires it, then storage through requestStoragePermission.
					if(this.canWriteSettings()) {
						this.requestStoragePermission(1, trackIndex);
					} else {
						this.requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if(this.notificationAllowed) {
					if(this.canWriteSettings()) {
						this.requestStoragePermission(2, trackIndex);
					} else {
						this.requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if(this.alarmAllowed) {
					if(this.canWriteSettings()) {
						this.requestStoragePermission(3, trackIndex);
					} else {
						this.requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				if(this.shareAllowed) {
					intent = null;
					if(this.playlist != null) {
						AudioItem track = this.playlist.getItem(trackIndex);
						if(track != null) {
							String nowPlaying = this.buildNowPlayingText(track);
							String body;
							// An empty built text falls back to the listening_to string with the
							// resolved color value.
							if(nowPlaying.length() == 0) {
								body = this.getString(R.string.listening_to, ColorResolver.resolve(this, this.listeningToColor));
							} else {
								body = nowPlaying;
							}

							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", body);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if(intent != null) {
						this.startActivity(intent);
					}
				}
				break;
			case 6:
				if(this.playlist != null) {
					AudioItem track = this.playlist.getItem(trackIndex);
					if(track != null) {
						track.type.isLive();
						// pendingItem must be set before showDialog(3), since onPrepareDialog(3)
						// reads it to start the fetch.
						this.pendingItem = track;
						this.showDialog(3);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			case 11:
				if(this.playlist != null) {
					AudioItem track = this.playlist.getItem(trackIndex);
					// Downloads are started only for downloadable, non-live tracks. With the cache
					// service bound it is called directly, otherwise a DOWNLOAD intent starts it;
					// groups 11 and 12 differ only in the auto-play flag.
					if(track != null && track.isDownloadable() && !track.type.isLive()) {
						if(this.audioCacheService != null) {
							this.audioCacheService.download(track.uri, false, true);
						} else {
							intent = new Intent("com.mivorio.dev662530.app753284.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev662530.app753284.extra.AUTOPLAY", true);
							this.startService(intent);
						}

						getEventName();
						this.getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if(this.playlist != null) {
					AudioItem track = this.playlist.getItem(trackIndex);
					if(track != null && track.isDownloadable() && !track.type.isLive()) {
						if(this.audioCacheService != null) {
							this.audioCacheService.download(track.uri, false, false);
						} else {
							intent = new Intent("com.mivorio.dev662530.app753284.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev662530.app753284.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			case 13:
				if(this.playlist != null && this.audioCacheService != null) {
					AudioItem track = this.playlist.getItem(trackIndex);
					if(track != null) {
						this.audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			case 14:
				this.playTrack(trackIndex);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 15:
				this.playTrack(trackIndex);
				getEventName();
				this.getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the chosen track is the current one in the playlist
				// the service holds.
				if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(pauseIntent);
				}
				break;
			case 17:
				if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
					this.audioService.startIndex = 0;
					this.audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}
				break;
			case 18:
				if(this.audioService != null && this.playlist != null) {
					// Restart from the beginning. For the current track it seeks the service to 0
					// and zeroes the cached progress; for another track only the cached progress
					// is zeroed, which needs the cache service. Rows redraw when anything changed.
					boolean isCurrentTrack = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
					boolean cacheUpdated = false;
					if(isCurrentTrack) {
						this.audioService.startIndex = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if(this.audioCacheService != null) {
							this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
						}
						cacheUpdated = true;
					} else if(this.audioCacheService != null) {
						this.audioCacheService.setProgress(this.playlist.getUri(trackIndex), 0);
						cacheUpdated = true;
					}

					if(cacheUpdated) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if(this.playlist != null) {
					AudioItem track = this.playlist.getItem(trackIndex);
					if(track != null) {
						if(this.audioCacheService != null) {
							this.audioCacheService.deleteFile(track.uri);
						} else {
							intent = new Intent("com.mivorio.dev662530.app753284.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", track.uri);
							this.startService(intent);
						}
					}
				}
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds the controls and list, restores info-dialog and menu state from the bundle, then
	 * either starts a playlist load or builds the playlist directly from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setToolbarTitle(R.string.Audio270106_activity_title);
		ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
		if(controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the stub's inflated view at the layout's own id.
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if(inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		if(this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if(this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}

		if(this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if(this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) this.findViewById(R.id.next);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		imageButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if(imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		boolean showingOrFetchingInfo = false;
		if(savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a fetch was in progress or the info dialog was showing before recreation.
			showingOrFetchingInfo = this.pendingItem != null ? true : this.showingTrackInfo;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if(this.statusText != null) {
				this.setStatusText(this.statusText);
			}

			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		this.autoPlayPending = false;
		// If the manager is not already loading, an expandable playlist is loaded asynchronously
		// and shown from the PLAYLIST_LOADED broadcast. A fixed playlist is built from the four
		// resource arrays and shown at once.
		if(!Audio270106_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio270106_track_types, R.array.Audio270106_track_files);
			if(this.playlistExpandable) {
				this.needRefreshAction = true;
				// One day; while the info dialog is showing or being fetched, 0 is passed instead.
				long maxAge = !this.showingTrackInfo && !showingOrFetchingInfo ? DateUtils.DAY_IN_MILLIS : 0L;
				this.loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.key = "Audio270106/playlist_753284_662530_270106";
				Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Audio270106_track_files, R.array.Audio270106_track_titles, R.array.Audio270106_track_descriptions, R.array.Audio270106_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = this.getPlaylistShuffleMode();
				trackBuilder.repeatMode = this.getPlaylistRepeatMode();
				trackBuilder.className = this.getClass().getName();
				this.playlist = trackBuilder.build();
				this.bindPlaylistList();
			}
		} else {
			// While the manager is busy, the flags are recomputed only on a fresh start, since a
			// restored bundle already holds them; an ongoing expansion shows the spinner.
			if(savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio270106_track_types, R.array.Audio270106_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			if(Audio270106_PlaylistManager.isExpanding(this)) {
				this.startRefreshSpinner();
			}
		}

		// The volume keys change playback volume.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
		AdManager.load(this, adLayout);
		WindowManager windowManager = (WindowManager) this.getSystemService("window");
		Display display = windowManager.getDefaultDisplay();
		if(display != null) {
			this.displayRotation = display.getRotation();
		}

		this.applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows track info from an inflated view kept in infoDialogView; OK and cancel clear
	 * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog baseDialog;
		switch(id) {
		case 2:
			this.infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
			baseDialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(this.infoDialogView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Audio270106.this.showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Audio270106.this.showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog gatheringDialog = new ProgressDialog(this);
			gatheringDialog.setMessage(this.getString(R.string.getting_track_info));
			gatheringDialog.setIndeterminate(true);
			// Cancel only acts while a loader exists. Removing the dialog makes the next
			// showDialog(3) build a fresh one.
			gatheringDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if(Audio270106.this.infoLoader != null) {
						Audio270106.this.infoLoader.cancel(true);
						Audio270106.this.infoLoader = null;
						Audio270106.this.pendingItem = null;
						Audio270106.this.removeDialog(3);
					}

				}
			});
			baseDialog = gatheringDialog;
			break;
		default:
			baseDialog = super.onCreateDialog(id);
		}

		return baseDialog;
	}

	/**
	 * Trims the inflated menu: share stays only when shareMenuVisible, and refresh only when
	 * needRefreshAction. refreshMenuItem is captured so the spinner can be driven, and a deferred
	 * spinner starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem;
		if(this.shareMenuVisible) {
			shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if(this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if(this.startProgressWhenReady) {
				this.startRefreshSpinner();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Cancels any running info fetch and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(this.infoLoader != null) {
			this.infoLoader.cancel(true);
			this.infoLoader = null;
		}

		this.pendingItem = null;
		this.audioService = null;
	}

	/**
	 * Returns handled or, when not handled, the superclass result. Shuffle items set handled to
	 * false, so they still reach the superclass after changing the mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		case R.id.refresh:
			// The scroll position is saved before expansion rebuilds the list, so bindPlaylistList
			// can restore it.
			this.saveListState();
			this.expandPlaylist();
			getEventName();
			this.getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if(this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if(this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if(this.playlist != null) {
				this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;
		case R.id.share:
			Intent sendIntent = null;
			String nowPlaying = "";
			// With a current track in the service, the share text is the service's caption, unless
			// it is the no_track string, and remote tracks add their uri. Otherwise the playlist's
			// current track is described with buildNowPlayingText.
			if(this.audioService != null && this.audioService.hasCurrentTrack()) {
				String caption = this.audioService.getNowPlayingText();
				if(caption != null && caption.length() > 0 && !caption.equals(this.getString(R.string.no_track))) {
					nowPlaying = this.getString(R.string.listening_to, caption);
				}

				AudioItem track = this.audioService.getCurrentItem();
				if(track != null && track.isRemote()) {
					if(nowPlaying.length() > 0) {
						nowPlaying = nowPlaying + " ";
					}

					nowPlaying = nowPlaying + track.uri;
				}
			} else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
				AudioItem track = this.playlist.getCurrentItem();
				nowPlaying = this.buildNowPlayingText(track);
			}

			// If nothing could be built, the fallback label is used. listeningToColor starts at -1.
			if(nowPlaying.length() == 0) {
				nowPlaying = this.getString(R.string.listening_to, ColorResolver.resolve(this, this.listeningToColor));
			}

			sendIntent = new Intent("android.intent.action.SEND");
			sendIntent.setType("text/plain");
			sendIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
			this.startActivity(sendIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if(this.audioService != null) {
				Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(stopIntent);
			}

			handled = true;
			break;
		default:
			handled = false;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll row and playlist state whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.saveListState();
		this.retainingInstance = false;
	}

	/**
	 * Runs on every showDialog. For 2 it copies the stored fields into the info view; for 3 it
	 * starts the background fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			// Rows for artist, album, year, stream status and description each appear only when
			// their text is non-empty; their heading, rule and value are hidden together.
			if(this.showingTrackInfo && this.infoDialogView != null) {
				TextView trackTitleView = (TextView) this.infoDialogView.findViewById(R.id.title_text);
				if(trackTitleView != null) {
					if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						trackTitleView.setText(this.trackInfoTitle);
					} else {
						trackTitleView.setText(this.getString(R.string.track_has_no_title));
					}
				}

				View headingView = this.infoDialogView.findViewById(R.id.artist_heading);
				View lineView = this.infoDialogView.findViewById(R.id.artist_line);
				TextView valueView = (TextView) this.infoDialogView.findViewById(R.id.artist_text);
				if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if(valueView != null) {
						valueView.setText(this.trackInfoArtist);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if(valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				headingView = this.infoDialogView.findViewById(R.id.album_heading);
				lineView = this.infoDialogView.findViewById(R.id.album_line);
				valueView = (TextView) this.infoDialogView.findViewById(R.id.album_text);
				if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if(valueView != null) {
						valueView.setText(this.trackInfoAlbum);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if(valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				headingView = this.infoDialogView.findViewById(R.id.year_heading);
				lineView = this.infoDialogView.findViewById(R.id.year_line);
				valueView = (TextView) this.infoDialogView.findViewById(R.id.year_text);
				if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if(valueView != null) {
						valueView.setText(this.trackInfoYear);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if(valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				headingView = this.infoDialogView.findViewById(R.id.shoutcast_heading);
				lineView = this.infoDialogView.findViewById(R.id.shoutcast_line);
				valueView = (TextView) this.infoDialogView.findViewById(R.id.shoutcast_text);
				if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if(valueView != null) {
						valueView.setText(this.trackInfoShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if(valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}

				headingView = this.infoDialogView.findViewById(R.id.description_heading);
				lineView = this.infoDialogView.findViewById(R.id.description_line);
				valueView = (TextView) this.infoDialogView.findViewById(R.id.description_text);
				if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if(headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if(valueView != null) {
						valueView.setText(this.trackInfoDescription);
						valueView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.infoDialogView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// Posted so the saved offset is applied after the text has been laid
							// out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio270106.this.infoScrollY);
								}
							});
						}
					}
				} else {
					if(headingView != null) {
						headingView.setVisibility(View.GONE);
					}

					if(lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if(valueView != null) {
						valueView.setVisibility(View.GONE);
					}
				}
			}
		} else if(id == 3) {
			// Chooses a loader by track kind: live streams use MetadataFetchTask, assets
			// AssetTrackInfoTask, and other tracks FileInfoTask. Each reports to showTrackInfo.
			final AudioItem fetchItem = this.pendingItem;
			if(fetchItem != null) {
				if(fetchItem.type.isLive()) {
					// A live stream whose last fetch returned null is not fetched again; the
					// dialog opens at once with empty info.
					if(this.isNewBadHtml(fetchItem.uri)) {
						this.pendingItem = fetchItem;
						TrackInfoListener metadataListener = new TrackInfoListener() {
							@Override
							public void onTrackInfoLoaded(MediaInfo result) {
								if(result == null) {
									// A null result records the uri, so the next info request for
									// this stream skips the fetch.
									Audio270106.this.lastBadHtml = fetchItem.uri;
								}

								Audio270106.this.showTrackInfo(fetchItem, result);
							}
						};

						MetadataFetchTask fetchTask = new MetadataFetchTask(metadataListener);
						this.infoLoader = fetchTask;
						fetchTask.execute(new String[]{fetchItem.uri});
					} else {
						this.showTrackInfo(fetchItem, MediaInfo.empty());
					}
				} else {
					this.pendingItem = fetchItem;
					TrackInfoListener infoListener = new TrackInfoListener() {
						@Override
						public void onTrackInfoLoaded(MediaInfo result) {
							Audio270106.this.showTrackInfo(fetchItem, result);
						}
					};

					if(fetchItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(infoListener);
						this.infoLoader = assetTask;

						try {
							String fileName = fetchItem.uri;
							// The asset path is the playlist folder joined with the file name:
							// folder "audio" and uri "a.mp3" give "audio/a.mp3". An empty or null
							// folder uses the uri alone.
							String assetPath = this.playlist.folder;
							if(assetPath != null && !"".equals(assetPath)) {
								assetPath = assetPath + "/" + fileName;
							} else {
								assetPath = fileName;
							}

							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							this.infoLoader = null;
							this.pendingItem = null;
							if(this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public void run() {
										Audio270106.this.showTrackInfo(fetchItem, MediaInfo.empty());
									}
								});
							}
						}
					} else {
						FileInfoTask remoteTask = new FileInfoTask(infoListener);
						this.infoLoader = remoteTask;
						remoteTask.execute(new String[]{fetchItem.uri});
					}
				}
			} else if(this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						Audio270106.this.removeDialog(3);
					}
				});
			}
		}

	}

	/**
	 * Checks the shuffle and repeat submenu items that match the stored modes; unknown repeat
	 * modes check OFF.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Playlist.RepeatMode repeatMode;
		MenuItem item;
		MenuItem repeatModeItem;
		MenuItem subItem = menu.findItem(R.id.shuffle_mode);
		SubMenu subMenu;
		if(subItem != null) {
			subMenu = subItem.getSubMenu();
			if(subMenu != null) {
				Playlist.ShuffleMode shuffleMode = this.getPlaylistShuffleMode();
				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					item = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					item = subMenu.findItem(R.id.shuffle_mode_on);
				}

				if(item != null) {
					item.setChecked(true);
				}
			}
		}

		subItem = menu.findItem(R.id.repeat_mode);
		if(subItem != null) {
			subMenu = subItem.getSubMenu();
			if(subMenu != null) {
				repeatMode = this.getPlaylistRepeatMode();
				int id = 0;
				switch(repeatMode) {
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

				repeatModeItem = subMenu.findItem(id);
				if(repeatModeItem != null) {
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the pendingType values from requestStoragePermission. A grant
	 * sets the sound for pendingIndex; any result clears the pending request.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case 1:
			// An empty grantResults array is treated as denied.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				this.setAsRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		this.pendingType = -1;
		this.pendingIndex = -1;
	}

	/**
	 * On returning to the screen, a playlist the manager has expanded is expanded again, and a
	 * saved one is reloaded.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(this.playlistExpandable) {
			AdManager.resume();
			PlaylistStatus managerStatus = Audio270106_PlaylistManager.readStatus(this);
			if(managerStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if(managerStatus == PlaylistStatus.SAVED) {
				// The saved playlist is reloaded with the same one-day limit used at first start.
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}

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
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info-dialog state, the fetch item, the refresh flags and the status text that
	 * onCreate reads back. The dialog's scroll offset is read from its view only while the dialog
	 * shows.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if(this.showingTrackInfo && this.infoDialogView != null) {
			View scrollView = this.infoDialogView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				this.infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.infoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds to AudioService and registers the three receivers. Each receiver is null-guarded and
	 * cleared in onStop, so a start/stop cycle registers each once.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		// The bind uses BIND_AUTO_CREATE, so the service is created if needed; the result arrives
		// in playerConnection.
		if(!this.serviceBound && !this.serviceStarting) {
			this.serviceStarting = true;
			Intent startIntent = new Intent("com.mivorio.dev662530.app753284.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev662530.app753284.extra.PLAYER_TYPE", 0);
			this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}

		if(this.audioServiceReceiver == null) {
			IntentFilter stateChangedFilter = new IntentFilter("com.mivorio.dev662530.app753284.broadcast.STATE_CHANGED");
			stateChangedFilter.addAction("com.mivorio.dev662530.app753284.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateChangedFilter.addAction("com.mivorio.dev662530.app753284.broadcast.POSITION_CHANGED");
			stateChangedFilter.addAction("com.mivorio.dev662530.app753284.broadcast.TRACK_CHANGED");
			stateChangedFilter.addAction("com.mivorio.dev662530.app753284.broadcast.ERROR");
			stateChangedFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = this.new AudioServiceReceiver();
			if(this.audioServiceReceiver != null) {
				this.registerReceiver(this.audioServiceReceiver, stateChangedFilter);
			}
		}

		if(this.setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev662530.app753284.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev662530.app753284.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = this.new SetRingtoneReceiver();
			if(this.setRingtoneReceiver != null) {
				this.registerReceiver(this.setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if(this.playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = this.new PlaylistManagerReceiver();
			if(this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Called before the connection arrives, so on a fresh bind it usually finds no service and
		// disables the bar until onServiceConnected sets it up.
		this.setupSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a load is still running, cancels the cache scan,
	 * unbinds, stops blinking, unregisters receivers and drops cached views, mirroring onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(this.playlistExpandable && !Audio270106_PlaylistManager.isLoading(this)) {
			this.savePlaylist();
		}

		if(this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// serviceStarting counts too, since a bind may have been issued whose connection has not
		// arrived yet.
		if(this.serviceBound || this.serviceStarting) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceStarting = false;
		}
		// The time shows steadily while stopped; the next connection blinks it again for a paused
		// service.
		this.stopBlink();

		if(this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if(this.setRingtoneReceiver != null) {
			this.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if(this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next start looks them up again and reloads the status
		// text.
		this.titleView = null;
		this.seekBar = null;
		this.stopRefreshSpinner();
	}

	/**
	 * A backgroundColor of -1 leaves the control bar as it is; the content color is always passed
	 * on to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int contentColor) {
		if(backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout controlsBar = (LinearLayout) this.findViewById(R.id.music_controls);
			if(controlsBar != null) {
				controlsBar.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyThemeColors(contentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Scans the playlist in the background, bringing the cache service's per-track records in line
	 * with the files on disk and the player's state. Its result is Boolean true when any record
	 * changed, so the list redraws. activity must be set before execute, since it is read without
	 * a null check.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio270106 activity;

		@Override
		protected final Object doInBackground(Object[] sparams) {
			boolean stateChanged;
			if(this.activity.playlist != null && this.activity.audioCacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean resumeQueued = CachePreferences.isAutoDownload();
				if(this.activity.audioService != null) {
					// Outside this playlist no track counts as now playing; comparing with
					// AudioItem.empty() makes trackIsNowPlaying false for every row.
					boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem nowPlayingTrack;
					if(samePlaylist) {
						nowPlayingTrack = this.activity.audioService.getCurrentItem();
					} else {
						nowPlayingTrack = AudioItem.empty();
					}

					int trackCount = this.activity.playlist.size();
					stateChanged = false;

					for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
						AudioItem track = this.activity.playlist.getItem(i);
						if(track != null) {
							String uri = track.uri;
							boolean trackIsNowPlaying = track.isSameAs(nowPlayingTrack);
							if(this.activity.audioCacheService.contains(uri)) {
								CacheItem item = this.activity.audioCacheService.getItem(uri);
								// A record marked downloaded loses that mark when its file is
								// gone. With caching disabled, fileExists stays false, so every
								// downloaded record is cleared.
								if(item.downloaded) {
									boolean fileExists = false;
									if(cacheEnabled) {
										fileExists = this.activity.cachedFileExists(uri);
									}

									if(!fileExists) {
										this.activity.audioCacheService.setDownloaded(uri, false);
										stateChanged = true;
									}
								}

								CacheItem.CacheStatus cacheState = item.status;
								// With auto-download on, queued entries for downloadable non-live
								// tracks are started. Otherwise a PLAYING or STREAMING status on a
								// track that is not now playing here becomes STOPPED.
								if(resumeQueued && cacheState == CacheItem.CacheStatus.QUEUED) {
									if(track.isDownloadable() && !track.type.isLive()) {
										this.activity.audioCacheService.download(track.uri, false, false);
									}
								} else if((cacheState == CacheItem.CacheStatus.PLAYING || cacheState == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !trackIsNowPlaying)) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									stateChanged = true;
								}
							}

							// The now-playing track gets STREAMING or PLAYING while the service
							// plays, and PAUSED while it is paused; a stopped service leaves its
							// status as it is.
							if(samePlaylist && trackIsNowPlaying) {
								if(this.activity.audioService.isPlaying()) {
									if(this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										stateChanged = true;
									} else {
										this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										stateChanged = true;
									}
								} else if(this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									stateChanged = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the downloaded-file check runs.
					int trackCount = this.activity.playlist.size();
					stateChanged = false;

					for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
						AudioItem track = this.activity.playlist.getItem(i);
						if(track != null) {
							String uri = track.uri;
							if(this.activity.audioCacheService.contains(uri)) {
								CacheItem item = this.activity.audioCacheService.getItem(uri);
								if(item.downloaded) {
									boolean fileExists = false;
									if(cacheEnabled) {
										fileExists = this.activity.cachedFileExists(uri);
									}

									if(!fileExists) {
										this.activity.audioCacheService.setDownloaded(uri, false);
										stateChanged = true;
									}
								}
							}
						}
					}
				}
			} else {
				stateChanged = false;
			}

			return new Boolean(stateChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean stateChanged = (Boolean) result;
			if(!this.isCancelled() && stateChanged && this.activity.recyclerView != null) {
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * Reacts to the audio service's broadcasts. Everything is ignored unless the service plays
	 * this playlist, so another screen's playback does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Audio270106.this.isPlayingThisPlaylist()) {
				if("com.mivorio.dev662530.app753284.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.STATE");
					intent.getIntExtra("com.mivorio.dev662530.app753284.extra.PLAYER_TYPE", 0);
					// valueOf throws IllegalArgumentException if the state extra is not an
					// AudioService.PlaybackState name.
					AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
					switch(playerState) {
					// Preparing shows the new status text, switches to pause, stops blinking and
					// zeroes the time; Stopped resets the bar and clears the status unless it is
					// no_track; Playing re-reads the bar; Paused shows play and blinks the time.
					case Preparing:
						if(Audio270106.this.audioService != null) {
							Audio270106.this.setStatusText(Audio270106.this.audioService.getNowPlayingText());
						}

						Audio270106.this.updatePlayPauseButtons(true);
						Audio270106.this.stopBlink();
						if(Audio270106.this.seekBar != null) {
							Audio270106.this.seekBar.setProgress(0);
						}

						Audio270106.this.setCurrentTime("0:00");
						break;
					case Stopped:
						Audio270106.this.resetSeekBar();
						Audio270106.this.updatePlayPauseButtons(false);
						Audio270106.this.stopBlink();
						if(Audio270106.this.statusText != null && !Audio270106.this.statusText.equals(Audio270106.this.getString(R.string.no_track))) {
							Audio270106.this.setStatusText("");
						}
						break;
					case Playing:
						Audio270106.this.setupSeekBar();
						Audio270106.this.updatePlayPauseButtons(true);
						Audio270106.this.stopBlink();
						break;
					case Paused:
						Audio270106.this.updatePlayPauseButtons(false);
						Audio270106.this.startBlink();
						break;
					default:
						break;
					}

					// Every state change redraws the rows, so per-row play markers follow the
					// service.
					RecyclerView.Adapter adapter = Audio270106.this.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if("com.mivorio.dev662530.app753284.broadcast.POSITION_CHANGED".equals(action)) {
					if(Audio270106.this.seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev662530.app753284.extra.SEEK_POSITION", 0);
						Audio270106.this.seekBar.setProgress(seekPosition);
						Audio270106.this.setCurrentTime(TimeFormatter.format(seekPosition));
					}
				} else if("com.mivorio.dev662530.app753284.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. A non-empty one shows as blank while the
					// service is stopped and the status is not already no_track.
					if(nowPlaying != null && nowPlaying.length() != 0) {
						if(Audio270106.this.audioService != null && Audio270106.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio270106.this.statusText != null && !Audio270106.this.statusText.equals(Audio270106.this.getString(R.string.no_track))) {
							nowPlaying = "";
						}
					} else {
						nowPlaying = Audio270106.this.getString(R.string.no_track);
					}

					Audio270106.this.setStatusText(nowPlaying);
				} else if("com.mivorio.dev662530.app753284.broadcast.TRACK_CHANGED".equals(action)) {
					;
				} else if("com.mivorio.dev662530.app753284.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.ERROR_MESSAGE");
					if(errorMessage != null) {
						Audio270106.this.setStatusText(errorMessage);
					}
				}
			}

		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.mivorio.dev662530.app753284.SetRingtoneService.RINGTONE_SET".equals(action)) {
				;
			} else if("com.mivorio.dev662530.app753284.SetRingtoneService.ERROR".equals(action)) {
				;
			}

		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Turns playlist-manager broadcasts into screen state. Loaded and expanded playlists
		 * replace the local one and get the stored modes; a missing saved playlist starts an
		 * expansion; an expansion error stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = false;
			String action = intent.getAction();
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist newPlaylist;
			if("com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				if(Audio270106.this.audioService != null) {
					// Decided before the local playlist is replaced: the service takes the new
					// list if it has none or still holds the old local one.
					updateService = Audio270106.this.audioService.getPlaylist() == null || Audio270106.this.audioService.getPlaylist().isSameAs(Audio270106.this.playlist);
				}

				repeatMode = Audio270106.this.getPlaylistRepeatMode();
				shuffleMode = Audio270106.this.getPlaylistShuffleMode();
				newPlaylist = Audio270106_PlaylistManager.getPlaylist();
				if(newPlaylist != null) {
					Audio270106.this.playlist = newPlaylist;
					Audio270106.this.playlist.repeatMode = repeatMode;
					Audio270106.this.playlist.shuffleMode = shuffleMode;
					Audio270106.this.syncServicePlaylist(Audio270106.this.playlist);
					Audio270106.this.bindPlaylistList();
					Audio270106.this.updateModeIndicators();
					// A freshly loaded playlist is written back at once, which refreshes the saved
					// file.
					Audio270106.this.savePlaylist();
					if(updateService) {
						Audio270106.this.audioService.setPlaylist(Audio270106.this.playlist);
						Audio270106.this.audioService.startIndex = 0;
					}

					// Re-reads the bar for the new list, and resumes the blink when the service is
					// paused on it.
					Audio270106.this.setupSeekBar();
					if(Audio270106.this.audioService != null && Audio270106.this.isPlayingThisPlaylist()) {
						AudioService.PlaybackState playerState = Audio270106.this.audioService.getState();
						if(playerState == AudioService.PlaybackState.Paused) {
							Audio270106.this.startBlink();
						}
					}
				}
			} else if("com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio270106.this.expandPlaylist();
			} else if("com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				;
			} else if("com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if(Audio270106.this.audioService != null) {
					updateService = Audio270106.this.audioService.getPlaylist() == null || Audio270106.this.audioService.getPlaylist().isSameAs(Audio270106.this.playlist);
				}

				repeatMode = Audio270106.this.getPlaylistRepeatMode();
				shuffleMode = Audio270106.this.getPlaylistShuffleMode();
				newPlaylist = Audio270106_PlaylistManager.getPlaylist();
				if(newPlaylist != null) {
					Audio270106.this.playlist = newPlaylist;
					Audio270106.this.playlist.repeatMode = repeatMode;
					Audio270106.this.playlist.shuffleMode = shuffleMode;
					Audio270106.this.syncServicePlaylist(Audio270106.this.playlist);
					Audio270106.this.bindPlaylistList();
					Audio270106.this.updateModeIndicators();
					if(updateService) {
						Audio270106.this.audioService.setPlaylist(Audio270106.this.playlist);
						Audio270106.this.audioService.startIndex = 0;
					}
				}

				Audio270106.this.stopRefreshSpinner();
			} else if("com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws IllegalArgumentException for a status name that PlaylistStatus
				// does not define.
				String playlistStatusString = intent.getStringExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.STATUS");
				if(playlistStatusString != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch(playlistStatus) {
					case ERROR_EXPANDING:
						Audio270106.this.stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}

		}
	}
}
