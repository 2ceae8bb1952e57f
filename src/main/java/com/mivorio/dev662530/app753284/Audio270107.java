/*
 * Drives an audio list screen. It builds or loads a Playlist, shows it in a RecyclerView through
 * TrackAdapter, binds to AudioService for playback and to AudioCacheService for downloads, and
 * shows the track info and progress dialogs. A list loaded or expanded by
 * Audio270107_PlaylistManager arrives as a broadcast, is handed to the service by applyPlaylist
 * and is drawn by refreshList. Playback state arrives through AudioServiceReceiver and the bound
 * service, and the controls, seek bar and mode icons follow it. Repeat and shuffle choices live in
 * a shared preferences file, and binding and receivers last from onStart to onStop.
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
 * The audio screen of module 270107: its playlist (expanded and saved by Audio270107_PlaylistManager),
 * the playback controls of AudioService, and track info through the Audio270107 helpers.
 */
public class Audio270107 extends MivorioActivity implements View.OnClickListener, TrackAdapter.OnTrackClickListener, TrackAdapter.OnTrackContextMenuListener
{
	/**
	 * Reconciles the audio cache's per-track status with the file system and the playback service,
	 * off the main thread. The Boolean result tells onPostExecute whether any status changed and
	 * the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since both background and result steps read it without a
		 * null check.
		 */
		Audio270107 activity;
		/**
		 * Empty because there is nothing to undo. AsyncTask calls this instead of onPostExecute
		 * for a cancelled task, so a run cancelled from onStop never touches the adapter.
		 */
		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The adapter is invalidated only when the task ran to completion and changed at least
			// one status; a cancelled run leaves the list as drawn.
			Boolean changed = (Boolean)result;
			// If it wasn't cancelled, and the cache list was changed, and the recycler view is valid
			if (!isCancelled() && (changed.booleanValue() == true) && (activity.recycler != null))
			{
				// Get the adapter to invalidate all items.
				RecyclerView.Adapter ra = activity.recycler.getAdapter();
				if (ra != null)
				{
					ra.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object ... params) {
			// Set on the first status write and never reset, so one change anywhere in the list is
			// enough to trigger a redraw.
			boolean cacheChanged = false;
			// If there's a playlist, and the cache service is valid...
			if ((activity.playlist != null) && (activity.cacheService != null))
			{
				// Both preferences are read once per run. A change made while the walk is going
				// takes effect on the next sync.
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean queueEnabled = CachePreferences.isAutoDownload();

				// If there's a playback service...
				if (activity.service != null)
				{
					// If the active playlist matches the one managed by this activity, get the
					// current track from the playback service. If not, indicate that there is no
					// current track.
					boolean isThisActive = activity.playlist.isSameAs(activity.service.getPlaylist());
					// When the service is playing another list, AudioItem.empty() stands in as the
					// current item, so no track here counts as current and any PLAYING or
					// STREAMING mark on them is stopped below.
					AudioItem current = isThisActive ? activity.service.getCurrentItem() : AudioItem.empty();

					// Go through all the items in the list...
					int count = activity.playlist.size();
					// The cancel check sits in the loop condition, so a cancel from onStop ends
					// the walk between items rather than after the whole list.
					for (int i = 0; (i < count) && !isCancelled(); ++i)
					{
						// Get the item and URI for this item. Check if it is the current item.
						// Note: There is no current item unless the playback service is managing
						// the active playlist.
						AudioItem item = activity.playlist.getItem(i);
						// A null entry is skipped rather than ending the walk, so the rest of the
						// list is still checked.
						if (item != null)
						{
							final String uri = item.uri;
							final boolean isCurrent = item.isSameAs(current);

							// If this URI is in the audio cache
							if (activity.cacheService.contains(uri))
							{
								// If the audio cache says it's downloaded...
								final CacheItem ci = activity.cacheService.getItem(uri);
								// ci is read without a null check, relying on the contains test
								// just above it.
								if (ci.downloaded)
								{
									// If caching is off or the file is NOT in the file system cache,
									// clear the downloaded status.
									if (!cacheEnabled || !isFileCached(activity, uri))
									{
										// A track marked downloaded whose file has gone from the
										// cache directory is reset, and so is every downloaded
										// track while caching is off, so the list stops showing it
										// as stored.
										activity.cacheService.setDownloaded(uri, false);
										cacheChanged = true;
									}
								}

								// Download queued items, or stop items that are no longer current.
								final CacheItem.CacheStatus ciStatus = ci.status;
								// Queued items start only when queueing is enabled; live streams
								// and items that are not downloadable stay queued.
								if (queueEnabled && (ciStatus == CacheItem.CacheStatus.QUEUED))
								{
									if (item.isDownloadable() && !item.type.isLive())
									{
										// Queue the file for loading into the file system cache.
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if (((ciStatus == CacheItem.CacheStatus.PLAYING)
										|| (ciStatus == CacheItem.CacheStatus.STREAMING))
									&& (!isThisActive || !isCurrent))
								{
									// A PLAYING or STREAMING mark on a track that is no longer
									// current is stale. It is stopped here before the current
									// track gets its fresh status below, so only tracks matching
									// the service's current item end up marked as playing.
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
									cacheChanged = true;
								}
							}

							// If the active playlist matches the one managed by this activity...
							if (isThisActive && isCurrent)
							{
								// If this is the current track...
								if (activity.service.isPlaying())
								{
									// A track the service is both playing and streaming is marked
									// STREAMING, not PLAYING.
									if (activity.service.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
										cacheChanged = true;
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
										cacheChanged = true;
									}
								}
								else if (activity.service.isPaused())
								{
									// A paused current track is marked PAUSED; a stopped one keeps
									// whatever status it had.
									activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Go through all the items in the list...
					int count = activity.playlist.size();
					// Without a playback service nothing can be current, so only the downloaded
					// flags are checked.
					for (int i = 0; (i < count) && !isCancelled(); ++i)
					{
						// Get the item and URI for this item.
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							final String uri = item.uri;
							// If this URI is in the audio cache
							if (activity.cacheService.contains(uri))
							{
								// If the audio cache says it's downloaded, and either
								// caching is turned off or the file is not in the file system cache.
								final CacheItem ci = activity.cacheService.getItem(uri);
								if (ci.downloaded && (!cacheEnabled || !isFileCached(activity, uri)))
								{
									// Clear the downloaded status.
									activity.cacheService.setDownloaded(uri, false);
									cacheChanged = true;
								}
							}
						}
					}
				}
			}
			// Boxed so it fits AsyncTask's Object result, and onPostExecute unboxes it again.
			return new Boolean(cacheChanged);
		}
	}

	/**
	 * Created and registered in onStart, then unregistered and set back to null in onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app753284.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev662530.app753284.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Created and registered in onStart, then unregistered and set back to null in onStop, so
	 * manager broadcasts are handled only while the activity is started.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Taken before playlist is replaced, because it compares the service's list with
				// the old one. The service is handed the new list only if it had no list or was
				// playing the one this screen showed.
				boolean playingList = (service != null)
					&& ((service.getPlaylist() == null)
					|| service.getPlaylist().isSameAs(playlist));
				// The stored modes are read first and copied onto the loaded list, so a list read
				// from disk or freshly expanded never overrides the user's repeat and shuffle
				// choice.
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();
				// The list comes from the manager's static accessor, not from the broadcast
				// extras. A null result leaves the current list and the screen untouched.
				Playlist loaded = Audio270107_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					applyPlaylist(playlist);
					refreshList();
					updateModeIcons();
					// A loaded list is written straight back. The PLAYLIST_EXPANDED path does not
					// do this, because expandPlaylist already asks the manager to save after
					// expanding.
					savePlaylist();
					if (playingList)
					{
						service.setPlaylist(playlist);
						service.startIndex = 0;
					}
					// Runs only on the loaded path, after the service may have switched lists, so
					// the seek bar and play state reflect the new list.
					updateControlsState();
					// A service that was paused still gets the blinking time display after the
					// list is swapped.
					if (service != null && isPlayingCurrent() && service.getState() == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
			}
			else if ("com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list exists, so the list is rebuilt from the track resources.
				expandPlaylist();
			}
			else if ("com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handover as the PLAYLIST_LOADED path, except that savePlaylist,
				// updateControlsState and the blink check are not run here.
				boolean playingList = (service != null)
					&& ((service.getPlaylist() == null)
					|| service.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode rm = getRepeatMode();
				Playlist.ShuffleMode sm = getShuffleMode();
				Playlist loaded = Audio270107_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = rm;
					playlist.shuffleMode = sm;

					applyPlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (playingList)
					{
						service.setPlaylist(playlist);
						service.startIndex = 0;
					}
				}
				// The refresh indicator is cleared even when no expanded list came back.
				hideRefresh();
			}
			else if ("com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra carries the name of a PlaylistStatus constant.
				String status = intent.getStringExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status name the enum lacks.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					switch (ps)
					{
						// Only an expansion failure clears the refresh indicator; other errors
						// leave it running.
						case ERROR_EXPANDING:
							hideRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * The list reaches the manager through setPending, not through the intent, so setPending must
	 * come before startService. The file name must match the one used by startPlaylistLoad and
	 * expandPlaylist.
	 */
	final private void savePlaylist()
	{
		// The explicit component sends the intent straight to Audio270107_PlaylistManager, and the
		// action string selects the save.
		Intent it = new Intent("com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.action.SAVE", null, this, Audio270107_PlaylistManager.class);
		it.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME", "Audio270107_playlist.json");

		Audio270107_PlaylistManager.setCurrentPlaylist(playlist);
		startService(it);
	}

	/**
	 * maxAge is in milliseconds. Callers pass 0 or DateUtils.DAY_IN_MILLIS, which is one day.
	 */
	final private void startPlaylistLoad(long maxAge)
	{
		// PlaylistManagerReceiver handles the outcome: PLAYLIST_LOADED installs the list, and
		// PLAYLIST_NOT_LOADED falls back to expandPlaylist.
		Intent it = new Intent("com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.action.LOAD", null, this, Audio270107_PlaylistManager.class);
		it.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME", "Audio270107_playlist.json");
		// Sent as a long extra. onCreate passes 0 after a restore or while track info is showing,
		// and onRestart passes one day.
		it.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(it);
	}

	/**
	 * Hands the manager an empty expander carrying the current modes, plus the track resource
	 * arrays by id, and turns on the refresh indicator. The outcome arrives as PLAYLIST_EXPANDED
	 * or ERROR in PlaylistManagerReceiver.
	 */
	final private void expandPlaylist()
	{
		// Set up for playlist expansion.
		Intent it = new Intent("com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio270107_PlaylistManager.class);
		// The expander is built without withResources, so the list placed in the manager carries
		// only the key, modes and class name. The resource arrays travel as ids in the extras
		// instead.
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		// The same key string is used by the synchronous build in onCreate, so both paths name the
		// list alike.
		pe.key = "Audio270107/playlist_753284_662530_270107";
		pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
		pe.shuffleMode = getShuffleMode();
		pe.repeatMode = getRepeatMode();
		pe.className = getClass().getName();
		Audio270107_PlaylistManager.setCurrentPlaylist(pe.build());

		it.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILES_RES_ID", R.array.Audio270107_track_files);
		it.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio270107_track_titles);
		it.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio270107_track_descriptions);
		it.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio270107_track_types);
		it.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME", "Audio270107_playlist.json");
		// The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
		// does not call savePlaylist.
		it.putExtra("com.mivorio.dev662530.app753284.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(it);

		showRefresh();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll position that savePrefs stored. Does nothing when there is no recycler.
	 */
	final private void refreshList()
	{
		if (recycler != null)
		{
			if (recycler.getAdapter() == null)
			{
				// The activity is passed three times, as context, as click listener and as context
				// menu listener, matching the interfaces it implements.
				recycler.setAdapter(new TrackAdapter(this, this, this, playlist, R.layout.audio_list_row_audio270107));
			}
			else
			{
				TrackAdapter ta = (TrackAdapter)recycler.getAdapter();
				if (ta != null)
				{
					ta.setPlaylist(playlist);
				}
			}

			// getPreferences uses a file private to this activity, separate from the shared
			// AudioActivity file that holds the repeat and shuffle modes.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				// Key and preference file must match savePrefs; with no stored value the list
				// scrolls to the top.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(listIndex);
			}
			// A pending play request is consumed here whether or not it starts anything, so it
			// fires at most once.
			if (pendingPlay && (playlist != null) && (service != null))
			{
				// Computed before playTrack switches the service to this list, so it still
				// describes the list the service had before.
				boolean playingList = playlist.isSameAs(service.getPlaylist());
				// Starts track 0 only if the service is stopped, or is paused on another list; it
				// never interrupts a track that is playing.
				if (service.isStopped() || (service.isPaused() && !playingList))
				{
					playTrack(0);
				}
				pendingPlay = false;
			}
		}
	}

	/**
	 * True only when the cache service is bound and a file exists at its cache path for uri. A
	 * null or empty uri gives false.
	 */
	final private static boolean isFileCached(Audio270107 activity, String uri)
	{
		boolean result = true;
		if ((activity.cacheService == null) || (uri == null) || (uri.length() == 0))
		{
			result = false;
		}
		else
		{
			// getPath maps the uri to its place in the cache. Only the file's existence is checked
			// here.
			File f = new File(activity.cacheService.getPath(uri));
			if (!f.exists())
			{
				result = false;
			}
		}
		return result;
	}

	/**
	 * The icons follow the stored modes, not the list's fields, so they agree with what
	 * onPrepareOptionsMenu checks.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The stored value wins. Because the default is OFF's name, the playlist and service fallbacks
	 * apply only if no preferences object is returned. valueOf throws IllegalArgumentException if
	 * the stored string is not a RepeatMode name.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		// The file name is fixed rather than taken from this activity, so every caller using this
		// name shares the same repeat and shuffle settings.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// For example, a stored "ALL_TRACKS" gives ALL_TRACKS. With nothing stored, the
			// default name gives OFF.
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(mode);
		}
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (service != null)
			{
				result = service.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Same rules as getRepeatMode, with SEQUENTIAL as the default and PLAYLIST_MODE as the key.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(mode);
		}
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (service != null)
			{
				result = service.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private boolean isPlayingCurrent()
	{
		// False with no service or no list. Otherwise it is true when the service's list isSameAs
		// this one, and most controls and the service receiver use it to decide whether this
		// screen drives playback.
		return (service != null) && (playlist != null) && playlist.isSameAs(service.getPlaylist());
	}

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts, and leaves out the brackets
	 * when all three are empty. For example, title "T", album "B" and year "Y" give "T (B, Y)".
	 * With no title the uri is used instead. The result is always wrapped in the listening_to
	 * string, even when item is null.
	 */
	private String nowPlayingText(AudioItem item)
	{
		String result = "";
		if (item != null)
		{
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				boolean hasArtist = (item.artist != null) && (item.artist.length() > 0);
				boolean hasAlbum = (item.album != null) && (item.album.length() > 0);
				boolean hasYear = (item.year != null) && (item.year.length() > 0);

				StringBuilder line = new StringBuilder();
				line.append(title);

				// Worked examples: artist "A" alone gives "T (A)", artist and year give "T (A,
				// Y)", and artist, album and year give "T (A, B, Y)".
				if (hasArtist || hasAlbum || hasYear)
					line.append(" (");

				if (hasArtist)
				{
					line.append(item.artist);
					if (hasAlbum)
					{
						line.append(", ");
						line.append(item.album);
					}
					if (hasYear)
					{
						line.append(", ");
						line.append(item.year);
					}
				}
				else if (hasAlbum)
				{
					line.append(item.album);
					if (hasYear)
					{
						line.append(", ");
						line.append(item.year);
					}
				}
				else if (hasYear)
				{
					line.append(item.year);
				}
				if (hasArtist || hasAlbum || hasYear)
					line.append(")");

				result = line.toString();
				// Items that show their uri get it appended after a space.
				if (item.isRemote())
				{
					if (result.length() > 0)
						result += " ";
					result += item.uri;
				}

			}
			else
			{
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					result = item.uri;
				}
			}
		}
		// A null item, or one with neither title nor uri, still goes through listening_to with an
		// empty argument.
		return getString(R.string.listening_to, result);
	}

	/**
	 * The fetch under way for pendingItem. It is set in onPrepareDialog(3), cancelled in onDestroy
	 * or when dialog 3 is cancelled, and cleared by showTrackInfoDialog.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is wanted. It is set before showDialog(3), read when dialog 3 is
	 * prepared, and saved under GettingTrackInfo so a recreated activity fetches again.
	 */
	AudioItem pendingItem;
	/**
	 * True while dialog 2 should be showing. It is saved across recreation and cleared by the
	 * dialog's OK button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * volatile so that a write from another thread is seen by isNewHtml on the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * The view inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of dialog 2's text. It is applied by a posted scrollTo in onPrepareDialog and
	 * saved only while the dialog is showing.
	 */
	int scrollY;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private CacheBinding cacheBinding;

	private static boolean sEnabled = true;
	int accentColor = -1;
	private int toolbarColor;
	private String statusText;
	/**
	 * Whether the tracks come from an expandable source. It decides between async loading and the
	 * synchronous build in onCreate, whether onRestart reloads, and whether onStop saves the list.
	 */
	private boolean playlistExpandable;
	/**
	 * Records a showRefresh call made before the refresh menu item existed. It is saved in the
	 * instance state so the indicator returns after recreation.
	 */
	private boolean startProgress;
	/**
	 * Whether the options menu keeps its refresh item. It is saved in the instance state.
	 */
	private boolean needRefresh;
	/**
	 * A request to start track 0 once both a list and a service exist. refreshList or
	 * onServiceConnected consumes it, and onCreate always resets it.
	 */
	private boolean pendingPlay;
	private boolean retaining;
	private Playlist playlist;

	/**
	 * -1 in either field means no action is waiting on a permission.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Created during construction on the main thread, so work posted to it runs on the UI thread
	 * where dialogs may be shown.
	 */
	private final Handler handler = new Handler();

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio270107_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Lower-cases the type name and appends a suffix, giving "audio_event".
	 */
	private static String analyticsEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onRestart()
	{
		// Runs only when coming back from a stop, not on first creation, so a list left stale
		// while the screen was hidden is refreshed.
		super.onRestart();

		// If the playlist was expandable, re-expand it if necessary.
		if (playlistExpandable)
		{
			// If the playlist is marked as being expanded, re-expand it.
			AdManager.resume();
			// EXPANDED re-runs expansion. SAVED reloads the file and accepts a copy up to one day
			// old. Any other status does nothing.
			PlaylistStatus ps = Audio270107_PlaylistManager.readStatus(this);
			if (ps == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (ps == PlaylistStatus.SAVED)
			{
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Display rotation read at creation, -1 until onCreate sets it.
	 */
	private int rotation = -1;
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audio270107_activity_title);

		// The stub is inflated first so the control lookups below can find views from its layout.
		// If inflation yields no view, the stub is hidden.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null)
		{
			musicControls.setLayoutResource(R.layout.music_controls);
			// View.NO_ID means the inflated view keeps the id from its own layout, which the
			// findViewById lookups below rely on.
			musicControls.setInflatedId(View.NO_ID);
			View view = musicControls.inflate();
			if (view == null)
			{
				musicControls.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields because updatePlayPause toggles their visibility.
		// The other buttons are only wired to onClick.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// There is no null check here, so the layout must contain R.id.recycler.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		boolean restored = false;
		if (bundle != null)
		{
			// Every key read here is written by onSaveInstanceState; a key absent from the bundle
			// gives null, false or the default passed.
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			// Keys read here must match those written in onSaveInstanceState, spelling included.
			lastBadHtml = bundle.getString("LastBad7Html");
			// A restored pending item means a track info fetch was under way; it starts again when
			// dialog 3 is prepared.
			pendingItem = bundle.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				restored = true;
			}

			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			scrollY = bundle.getInt("TrackInfoScrollY", 0);

			// The status line is shown again at once, before any service broadcast arrives.
			statusText = bundle.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			startProgress = bundle.getBoolean("StartProgressWhenActionReady");
			needRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		// A play request never survives recreation. It is reset before any list is built, so
		// refreshList below cannot start playback.
		pendingPlay = false;
		// When the manager reports a load or expansion already in progress, no new request is sent
		// and the list waits for that one's broadcast.
		if (!Audio270107_PlaylistManager.isLoadingOrExpanding(this))
		{
			// If there's no saved playlist, but the original playlist is expandable, defer
			// creating the playlist and list view until playlist expansion completes.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio270107_track_types, R.array.Audio270107_track_files);
			// An expandable source defers building the list until PLAYLIST_LOADED or
			// PLAYLIST_EXPANDED arrives, and the refresh action is enabled for it.
			if (playlistExpandable)
			{
				needRefresh = true;
				// After a restore, or while track info is showing, maxAge 0 is passed instead of
				// one day.
				startPlaylistLoad(showingTrackInfo || restored ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// A fixed list is built synchronously from the resource arrays and shown at once.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				pe.key = "Audio270107/playlist_753284_662530_270107";
				Playlist.PlaylistExpander resourced = pe.withResources(this, R.array.Audio270107_track_files, R.array.Audio270107_track_titles, R.array.Audio270107_track_descriptions, R.array.Audio270107_track_types);
				resourced.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourced.shuffleMode = getShuffleMode();
				resourced.repeatMode = getRepeatMode();
				resourced.className = getClass().getName();
				// The modes read from preferences are set before build, so the first list already
				// has the user's repeat and shuffle choice. refreshList then creates the adapter.
				playlist = resourced.build();
				refreshList();
			}
		}
		else
		{
			// If the bundle is null, and there's a saved playlist, this is the first time the
			// activity has been created. Initialize the playlist expandable flag from the
			// track resources.
			if (bundle == null)
			{
				// On first creation the flag is not in a bundle yet, so it comes from the
				// resources. After recreation the bundled value is kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio270107_track_types, R.array.Audio270107_track_files);
				// The refresh item is offered exactly when the source is expandable.
				needRefresh = playlistExpandable;
			}

			// A manager still expanding for an earlier instance keeps the indicator on.
			if (Audio270107_PlaylistManager.isExpanding(this))
			{
				showRefresh();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			// Only read when the window manager returns a display, otherwise it stays -1.
			rotation = display.getRotation();
		}

		// -1 means take the colors from the toolbar theme.
		applyColors(-1);
	}

	/**
	 * True for a non-null string that differs from lastBadHtml; a null lastBadHtml matches
	 * nothing.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null) && !html.equals(lastBadHtml);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancelled here as well as on dialog cancel, so a fetch never outlives the activity.
		if (trackInfoTask != null)
		{
			// The fetch is cancelled with interruption allowed, and pendingItem is cleared so
			// nothing restarts it.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;

		// Only the reference is dropped here. The binding itself is released in onStop.
		service = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Written only when set, so a recreated activity reads null and does not restart a fetch.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Needs both the flag and the inflated view. Otherwise the last scrollY is not saved, and
		// onCreate falls back to 0.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null)
			{
				// The scroll offset is stored only while the info dialog is showing. Otherwise the
				// key is absent and onCreate restores 0.
				scrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", scrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgress);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Restored in onCreate, which writes it back to the title view.
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set only on a configuration change and reset in onPause.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isParentReachable()
	{
		// The string "material" is passed through to the checker as given.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// shareInMenu decides whether share is shown as an always-visible action with its icon, or
		// removed from the menu.
		if (shareInMenu)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			// The refresh item is kept only when the list can be re-expanded. A showRefresh call
			// made before the menu existed left startProgress set, and it is replayed here.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgress)
			{
				showRefresh();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Select the current shuffle mode in the menu
		MenuItem mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null)
		{
			// The modes come from the preferences through the getters, so the checked entries
			// match the icons.
			SubMenu sm = mi.getSubMenu();
			if (sm != null)
			{
				// Any mode other than SEQUENTIAL checks the "on" entry.
				MenuItem mii = sm.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on
				);
				if (mii != null)
				{
					mii.setChecked(true);
				}
			}
		}

		// Select the current repeat mode in the menu
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null)
		{
			SubMenu sm = mi.getSubMenu();
			if (sm != null)
			{
				Playlist.RepeatMode rm = getRepeatMode();
				int id;
				// Any other RepeatMode falls back to the off entry.
				switch (rm)
				{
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
					break;
				}
				MenuItem mii = sm.findItem(id);
				if (mii != null)
					mii.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// Save the list position and expand the playlist.
				savePrefs();
				// The list position is saved first so refreshList can scroll back to the same row
				// once the expanded list arrives.
				expandPlaylist();
				analyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				// Always shows the no_current_track toast, whatever the service is playing.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop:
			{
				// Stop needs a bound service. Without one the item is still reported as handled
				// and nothing happens.
				if (service != null)
				{
					Intent it = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(it);
				}
				handled = true;
				break;
			}
			case R.id.repeat_mode_off:
			{
				// Repeat choices are reported unhandled, and passed on to super, while there is no
				// playlist.
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				handled = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off:
			{
				// Shuffle choices always take effect but report unhandled, so
				// super.onOptionsItemSelected also sees them.
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				handled = false;
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.share:
			{
				// If the player is active (i.e. it has a track) share the "listening to" line.
				// If there's a selected track indicated in the list, share information about that
				// track. If nothing is selected, share what the app is listening to.

				String listeningTo = "";
				// Share text priority: first the service's now playing line plus the uri for items
				// that show it; then the list's current item; then a line built by ColorResolver
				// from accentColor.
				if ((service != null) && service.hasCurrentTrack())
				{
					String nowPlayingText = service.getNowPlayingText();
					// The no_track text counts as empty and is never shared.
					if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
						!nowPlayingText.equals(getString(R.string.no_track)))
					{
						listeningTo = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem ai = service.getCurrentItem();
					if ((ai != null) && ai.isRemote())
					{
						if (listeningTo.length() > 0)
							listeningTo += " ";
						listeningTo += ai.uri;
					}
				}
				else
				{
					if ((playlist != null) && (playlist.getCurrentIndex() != -1))
					{
						// nowPlayingText already wraps its text in listening_to, so it is not
						// wrapped again here.
						listeningTo = nowPlayingText(playlist.getCurrentItem());
					}
				}
				if (listeningTo.length() == 0)
				{
					listeningTo = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
				}

				Intent it = new Intent(Intent.ACTION_SEND);
				it.setType("text/plain");
				it.putExtra(Intent.EXTRA_TEXT, listeningTo);
				startActivity(it);
				handled = true;
				break;
			}
			default:
				handled = false;
				break;
		}
		// Items reported unhandled, including the shuffle choices and any unknown id, fall through
		// to super.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Fills the fields that onPrepareDialog reads for dialog 2. Without media info only the item
	 * title is used. With it, the stream title follows after a blank line (for example "Title" +
	 * sep + sep + "On air"), and the online, listener and bitrate lines fill the shoutcast
	 * section. Artist, album and year are always cleared, so their rows stay hidden.
	 */
	private void setTrackInfo(AudioItem item, MediaInfo mediaInfo)
	{
		// If there's media information...
		if ((mediaInfo == null) || (mediaInfo == MediaInfo.empty()))
		{
			// MediaInfo.empty() is compared by identity, and item must not be null.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		else
		{
			// If there is information in the stream headers, include it.
			String line = System.getProperty("line.separator");
			// getTitle is used without a null check once mediaInfo is known to be real.
			if ((mediaInfo.getTitle().length() > 0))
			{
				trackInfoTitle = item.title + line + line + mediaInfo.getTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			// online is an int, and any non-zero value counts as online.
			String onlineStatus = (mediaInfo.online != 0)
				? getString(R.string.metadata_status_online)
				: getString(R.string.metadata_status_offline);
			// Five lines joined by the platform line separator. For example, 3 current and 2
			// unique listeners fill the second line's two placeholders with 3 and 2.
			trackInfoShoutcast = onlineStatus
				+ line + getString(R.string.metadata_current_listeners, mediaInfo.currentListeners, mediaInfo.uniqueListeners)
				+ line + getString(R.string.metadata_peak_listeners, mediaInfo.peakListeners)
				+ line + getString(R.string.metadata_max_listeners, mediaInfo.maxListeners)
				+ line + getString(R.string.metadata_bitrate, mediaInfo.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called from the lookup listener with the stream's metadata, null when it could not be had.
	 * The work is posted to the main handler, and progress dialog 3 is removed before dialog 2 or
	 * the failure toast is shown, so the two never appear together.
	 */
	static void showTrackInfoDialog(final Audio270107 audio, final AudioItem item, final MediaInfo mediaInfo)
	{
		// Cleared first so that preparing dialog 3 again does not start a second fetch.
		clearTrackInfoTask(audio);
		clearPendingItem(audio);

		if (audio.handler != null)
		{
			if (mediaInfo == null)
			{
				// A null mediaInfo goes to Audio270107ErrorRunnable instead of opening dialog 2.
				audio.handler.post(new Audio270107ErrorRunnable(audio));
			}
			else
			{
				audio.handler.post(new Runnable()
				{
					@SuppressWarnings("deprecation")
					public void run()
					{
						audio.removeDialog(3);

						audio.setTrackInfo(item, mediaInfo);
						resetTrackInfoScroll(audio);
						audio.showingTrackInfo = true;
						audio.showDialog(2);
						audio.isNewHtml(item.uri);
					}
				});
			}
		}
	}

	/**
	 * Drops the finished task.
	 */
	static void clearTrackInfoTask(Audio270107 audio)
	{
		audio.trackInfoTask = null;
	}

	/**
	 * No item is waiting for its info any more.
	 */
	static void clearPendingItem(Audio270107 audio)
	{
		audio.pendingItem = null;
	}

	/**
	 * The fields hold a fresh result, which always opens at the top; only a recreated dialog
	 * restores scrollY. onPrepareDialog(2) fills the views from the fields.
	 */
	static void resetTrackInfoScroll(Audio270107 audio)
	{
		audio.scrollY = 0;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The running cache sync, if any. onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Registered in onStart for the service broadcasts and unregistered in onStop.
	 */
	private AudioServiceReceiver serviceReceiver;
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's list, so a
			// player busy with another list does not drive these controls.
			if (isPlayingCurrent())
			{
				if ("com.mivorio.dev662530.app753284.broadcast.STATE_CHANGED".equals(action))
				{
					String stateText = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.STATE");
					intent.getIntExtra("com.mivorio.dev662530.app753284.extra.PLAYER_TYPE", 0);
					// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

					switch (state)
					{
						// updateControlsState also restarts the one-second progress loop while the
						// service is playing.
						case Playing:
							updateControlsState();
							updatePlayPause(true);
							stopBlink();
							break;
						// Preparing writes the service's now playing text and puts the bar and
						// time back to the start before playback begins.
						case Preparing:
							if (service != null)
							{
								setTitleText(service.getNowPlayingText());
							}
							updatePlayPause(true);
							stopBlink();
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// Pause keeps the seek bar where it is and makes the time blink.
						case Paused:
							updatePlayPause(false);
							startBlink();
							break;
						case Stopped:
						{
							resetSeekBar();
							updatePlayPause(false);
							stopBlink();
							// The status line is cleared on stop unless it already shows no_track.
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								setTitleText("");
							}
							break;
						}
						default:
							break;
					}

					// The rows are redrawn after every state change so their marks follow the
					// player.
					RecyclerView.Adapter ra = recycler.getAdapter();
					if (ra != null)
					{
						ra.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev662530.app753284.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int pos = intent.getIntExtra("com.mivorio.dev662530.app753284.extra.SEEK_POSITION", 0);
						// SEEK_POSITION is used directly as progress, in the same unit as the
						// setMax(getDuration()) call in updateControlsState, and formatted for the
						// label.
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
				}
				else if ("com.mivorio.dev662530.app753284.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.NOW_PLAYING_TEXT");
					// An empty text shows no_track. A non-empty one is blanked while the service
					// is stopped and the line already shows something other than no_track.
					if ((text == null) || (text.length() == 0))
					{
						text = getString(R.string.no_track);
					}
					else if (service != null)
					{
						if (service.getState() == AudioService.PlaybackState.Stopped)
						{
							if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
							{
								text = "";
							}
						}
					}
					// The chosen text also goes into statusText, so it survives recreation.
					setTitleText(text);
				}
				else if ("com.mivorio.dev662530.app753284.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev662530.app753284.broadcast.ERROR".equals(action))
				{
					String message = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.ERROR_MESSAGE");
					if (message != null)
					{
						// Service errors replace the status line and are otherwise not handled
						// here.
						setTitleText(message);
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (service != null)
				{
					// Play always switches the service to this list first, starting at the list's
					// current index, or at 0 when there is no list.
					service.setPlaylist(playlist);
					service.startIndex = 0;
					Intent it = new Intent(service.getPlayAction(), null, this, service.getClass());
					// getCurrentIndex can give -1 when the list has no current track, and that
					// value is sent as is.
					it.putExtra("com.mivorio.dev662530.app753284.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					it.putExtra("com.mivorio.dev662530.app753284.extra.PLAYER_TYPE", 0);
					startService(it);

					analyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				// Pause and stop are sent to the service even when it plays another list, unlike
				// prev and next.
				if (service != null)
				{
					Intent it = new Intent(service.getPauseAction(), null, this, service.getClass());
					startService(it);
				}
			}
			else if (id == R.id.stop)
			{
				if (service != null)
				{
					Intent it = new Intent(service.getStopAction(), null, this, service.getClass());
					startService(it);
				}
			}
			else if (id == R.id.prev)
			{
				// If this activity is playing the items in the playlist, pass the Previous command
				// to the playback service. If this activity is not controlling the playback service, we
				// directly access the playlist to determine the previous item.
				if (isPlayingCurrent())
				{
					Intent it = new Intent(service.getPreviousAction(), null, this, service.getClass());
					startService(it);
				}
				else if (playlist != null)
				{
					// When this screen does not control the service, prev and next only move the
					// list's own current index and redraw; nothing plays.
					playlist.previous();
					RecyclerView.Adapter ra = recycler.getAdapter();
					if (ra != null)
					{
						ra.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				// If this activity is playing the items in the playlist, pass the Next command
				// to the playback service. If this activity is not controlling the playback service, we
				// directly access the playlist to determine the next item.
				if (isPlayingCurrent())
				{
					Intent it = new Intent(service.getNextAction(), null, this, service.getClass());
					startService(it);
				}
				else if (playlist != null)
				{
					// MANUAL tells advance that the user asked for the next track.
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter ra = recycler.getAdapter();
					if (ra != null)
					{
						ra.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggle between sequential and shuffled playback.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Advance to the next repeat state.
				Playlist.RepeatMode rm = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (rm)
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

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;

		switch (id)
		{
		// Dialog 2 shows track info. Any button or a cancel clears showingTrackInfo so it is not
		// reopened after recreation.
		case 2:
			{
				// Inflated with a null parent because the AlertDialog supplies the container. The
				// field keeps it for onPrepareDialog and onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int button) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			}
			break;
		case 3:
			{
				// Dialog 3 is the progress shown during a fetch, and cancelling it stops the
				// fetch. The fetch itself starts in onPrepareDialog.
				ProgressDialog pd = new ProgressDialog(this);
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// With no task running, cancelling leaves the dialog to the framework's
						// cancel. Only an active fetch is stopped and the dialog removed.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				result = pd;
			}
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
		case 2:
			// The views are filled only while showingTrackInfo is set. Each section's heading,
			// divider and text are shown or hidden together, depending on whether its field is
			// empty.
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						// An empty or null title shows the track_has_no_title text instead of
						// hiding the row, unlike every section below.
						if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							tv.setText(trackInfoTitle);
						else
							tv.setText(getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, shoutcast and description follow one pattern: a
					// non-empty field shows heading, divider and text, and an empty or null one
					// hides all three with GONE.
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// The scroll is restored only when a description is present, since the
							// post sits inside that branch.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the saved offset is applied after the new text is laid
								// out.
								scrollView.post(new Runnable()
								{
									public void run()
									{
										// scrollY is read when the posted runnable runs, not when
										// it is posted.
										scrollView.scrollTo(0, scrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// Preparing dialog 3 starts a fetch for pendingItem every time, so pendingItem must be
			// set before showDialog(3).
			if (pendingItem != null)
			{
				final AudioItem item = pendingItem;
				if (item.type.isLive())
				{
					// A live stream's metadata is fetched only if its uri differs from
					// lastBadHtml; otherwise the dialog shows only the item's own fields.
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio270107LookupListener(this, item));
						trackInfoTask = metadataTask;
						// The item's uri is the task's only argument.
						metadataTask.execute(new String[] { item.uri });
					}
					else
					{
						// A uri equal to lastBadHtml skips the fetch, and the posted runnable
						// shows the dialog from the item's own fields.
						handler.post(new Audio270107ShowTrackInfoRunnable(this, item));
					}
				}
				else
				{
					pendingItem = item;
					// One callback serves both the asset task and the file task.
					final Audio270107TrackInfoCallback taskListener = new Audio270107TrackInfoCallback(this, item);
					if (item.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(taskListener);
						trackInfoTask = assetTask;
						try
						{
							String aName = item.uri;
							String sFolder = playlist.folder;
							// Asset names are relative to the playlist folder: folder "audio" with
							// uri "a.mp3" opens "audio/a.mp3".
							if ((sFolder != null) && !"".equals(sFolder))
							{
								aName = sFolder + "/" + aName;
							}
							// openFd throws IOException when the asset is missing or cannot be
							// opened as a file descriptor, such as a compressed asset.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(aName) });
						}
						catch (IOException e)
						{
							// If the asset can't be opened, the info dialog still appears, just
							// without media details.
							e.printStackTrace();
							trackInfoTask = null;
							pendingItem = null;

							if (handler != null)
							{
								handler.post(new Audio270107ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						// Any item that is neither live nor an asset goes to FileInfoTask with its
						// uri.
						FileInfoTask fileTask = new FileInfoTask(taskListener);
						trackInfoTask = fileTask;
						fileTask.execute(new String[] { item.uri });
					}
				}
			}
			else
			{
				// With no pending item there is nothing to fetch. The removal is posted so it runs
				// after this prepare call returns.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@SuppressWarnings("deprecation")
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Binding for the cache service. On disconnect it clears cacheBound and cacheBinding, while
	 * cacheService keeps its last value.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			// The binder holds a reference to the service object; cache state is then queued to
			// load from the named file.
			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).reference.get();
			cacheBound = true;
			// Each connection queues a load of the cache state file named after this screen.
			cacheService.queueLoad("Audio270107_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};

	private boolean cacheBound;

	/**
	 * Null until the cache service connects. The context menu falls back to startService intents,
	 * and CacheSyncTask skips its walk, while it is null.
	 */
	private AudioCacheService cacheService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * ARGB white with alpha 0xDF (223 of 255); used until applyColors replaces it.
	 */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Tint for shuffle and for repeat when off. It starts equal to activeColor until applyColors
	 * runs.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * The bound AudioService, null before the connection arrives and after onDestroy.
	 */
	private AudioService service;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Created on first use by showToast and reused afterwards.
	 */
	private Toast toast = null;

	/**
	 * Gives a new or reloaded list to the playback service while keeping its place. If the service
	 * is playing an unrelated list, it is left alone. If it is playing this screen's list, the new
	 * list takes over the service's current track, found first by index when the track there still
	 * matches, then by item, then by uri.
	 */
	private void applyPlaylist(Playlist newPlaylist)
	{
		if ((service != null) && (newPlaylist != null))
		{
			// The service's list is read before anything changes, so the comparisons below see the
			// old state.
			Playlist sp = service.getPlaylist();

			// If there's an existing playlist, get its current index.
			if (sp != null)
			{
				Playlist.clear();

				// If the active list is different from this activity's list, find the
				// current item of the active list in the new playlist.
				if (!sp.matches(playlist))
				{
					// If the active playlist is not the new playlist, leave the service alone.
					if (!sp.isSameAs(newPlaylist))
					{
						// The service plays neither the old list nor the new one, so it is not
						// touched.
						return;
					}

					// If the active playlist's current index is valid, and matches the
					// track currently being played, use it.
					int newIndex = sp.getCurrentIndex();
					// -1 means the service's list has no current index.
					if ((newIndex == -1) || !AudioItem.areSame(
						sp.getItem(newIndex), service.getCurrentItem()))
					{
						// If the currently playing track is not correctly matched with
						// the track at the current position, find it by looking through the
						// entire list.
						AudioItem current = service.getCurrentItem();
						if (current != null)
						{
							// indexOf(item) is tried first and indexOf(uri) second, so a track not
							// found as an item can still be matched by its uri.
							newIndex = newPlaylist.indexOf(current);
							if (newIndex == -1)
								newIndex = newPlaylist.indexOf(current.uri);
						}
						else
						{
							newIndex = -1;
						}
					}

					// If the current index is valid in the new playlist
					// use it.
					if (newPlaylist.isValidIndex(newIndex))
						newPlaylist.setCurrentIndex(newIndex);
				}

				// The service's state is copied so that savePrefs stores what the player is
				// actually doing.
				newPlaylist.playerState = service.getState();
			}

			// Also reached when the service had no list at all, which hands the new list over
			// directly.
			service.setPlaylist(newPlaylist);
			service.startIndex = 0;
		}
	}

	private void setTitleText(String text)
	{
		// statusText is written to the saved state, so the line survives recreation.
		statusText = text;
		// Looked up lazily and cached. onStop and playTrack clear it to force a fresh lookup.
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void setCurrentTime(String text)
	{
		// Cached on first lookup like titleView, and left null when the layout has no time_current
		// view.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Shows position 0 and "0:00". Used when playback stops.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String typeName(int type)
	{
		String result = "";
		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return result;
	}

	private boolean bindRequested = false;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop. It decides whether
	 * playTrack must bind.
	 */
	private boolean serviceBound = false;
	private void updateControlsState()
	{
		// Looked up afresh because onStop drops the cached view. The bar is enabled only while the
		// service is playing this list. A position or duration of -1 shows "0:00".
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((service == null) || !isPlayingCurrent())
			{
				seekBar.setEnabled(false);
			}
			else
			{
				seekBar.setEnabled(true);

				if (service.hasCurrentTrack())
				{
					// setMax uses the service's duration, the same unit as getPosition, so
					// progress and max compare directly.
					seekBar.setMax(service.getDuration());

					// The title is filled from the service only while no title view has been
					// looked up, which playTrack and onStop arrange by clearing it.
					if (titleView == null)
					{
						// If the title view hasn't been looked up yet, set the status text from the service.
						setTitleText(service.getNowPlayingText());
					}

					int pos = service.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = service.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					if (service.isPlaying())
					{
						// Starts the one-second progress loop; progressRunnable reposts itself for
						// as long as playback continues.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					// Bar enabled but no current track: the progress goes back to 0, and the
					// labels are left as they were.
					seekBar.setProgress(0);
				}

				// A new listener is set on every call, replacing the previous one.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only on this list; otherwise a drag changes
						// just the time label.
						if (fromUser && (service != null))
						{
							if (isPlayingCurrent())
							{
								service.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Only reached on the enabled path, so play and pause show the service's real
				// state.
				updatePlayPause(service.isPlaying());
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service is playing, and stops on its own once it is
	 * not.
	 */
	private Runnable progressRunnable = new Runnable()
	{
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
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						// A position of -1 is written to the bar as is, and only the label shows
						// "0:00".
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (service.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder iBinder)
		{
			// The binder carries a reference to the service, which is read once and kept in
			// service.
			service = (AudioService) ((ServiceBinder) iBinder).reference.get();
			serviceBound = true;

			// Controls are updated before the list handover below, and a paused service starts the
			// blinking time.
			updateControlsState();
			if (service.getState() == AudioService.PlaybackState.Paused)
			{
				startBlink();
			}

			if ((playlist != null) && (service != null))
			{
				Playlist sp = service.getPlaylist();
				// A service with no list, or an empty one, gets this list with autoplay off.
				if ((sp == null) || (sp.size() == 0))
				{
					service.setPlaylist(playlist);
					service.startIndex = 0;
					service.setAutoPlay(false);
				}
				else if (playlist.isSameAs(sp))
				{
					// When the service already holds the same list, the activity adopts the
					// service's object, so both share one current index and order, and the adapter
					// is pointed at it.
					playlist = sp;
					service.startIndex = 0;
					service.setAutoPlay(false);
					// The adapter is pointed at the same object as the service, so its rows follow
					// the service's current index.
					TrackAdapter ta = (TrackAdapter)recycler.getAdapter();
					if (ta != null)
					{
						ta.setPlaylist(sp);
					}
				}

				// If a play request is pending, start the first track now.
				if (pendingPlay)
				{
					playTrack(0);
					pendingPlay = false;
				}
			}
			// Icons are refreshed last, from the stored modes.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Each flag adds one context menu entry when true and lets onContextItemSelected act on that
	 * group.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareInMenu = false;

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem tr =  playlist.getItem(position);
			if (tr != null)
			{
				// The header uses the track's title, or the generic menu title when the position
				// holds no item.
				menu.setHeaderTitle(tr.title);
				// The item id carries the list position, which onContextItemSelected reads back;
				// the group id selects the action.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with a phone.
			if (ringtoneEnabled && hasPhone())
			{
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean hasPhone() {
		boolean result = false;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// PHONE_TYPE_NONE is the only answer treated as a device without telephony.
		if ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
		{
			result = true;
		}
		return result;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;
		// The item id is the list position set in onCreateTrackContextMenu, so it indexes the
		// playlist directly.
		int index = item.getItemId();
		AudioItem tr;

		// An item id of -1 belongs to some other menu and goes to super.
		if (index != -1)
		{
			// Groups 1 to 4 and 6 are added by onCreateTrackContextMenu. Groups 11 to 19 are also
			// handled here, and unknown groups go to super.
			switch (item.getGroupId())
			{
				case 1:
					// A disabled flag still reports the item as handled, without doing anything.
					if (ringtoneEnabled)
					{
						// Setting a sound needs the write settings access first, then storage
						// permission. The group id (1 to 3) is carried along as pendingType.
						if (canWriteSettings())
						{
							ensureWritePermission(1, index);
						}
						else
						{
							requestWriteSettings(1, index);
						}
					}
					handled = true;
					break;

				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							ensureWritePermission(2, index);
						}
						else
						{
							requestWriteSettings(2, index);
						}
					}
					handled = true;
					break;

				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							ensureWritePermission(3, index);
						}
						else
						{
							requestWriteSettings(3, index);
						}
					}
					handled = true;
					break;

				case 4:
					if (shareEnabled)
					{
						Intent intent = null;
						if (playlist != null)
						{
							tr = playlist.getItem(index);
							if (tr != null)
							{
								String listeningTo = nowPlayingText(tr);
								// nowPlayingText always wraps its text in listening_to, so the
								// ColorResolver line is used only when that result is empty.
								if (listeningTo.length() == 0)
								{
									listeningTo = getString(R.string.listening_to, ColorResolver.resolve(this, accentColor));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					handled = true;
					break;

				case 6:
					if (playlist != null)
					{
						tr = playlist.getItem(index);
						if (tr != null)
						{
							// Live and stored tracks both go through dialog 3; onPrepareDialog
							// chooses how to fetch.
							if (tr.type.isLive())
							{
								pendingItem = tr;
								showDialog(3);
							}
							else
							{
								pendingItem = tr;
								showDialog(3);
							}
						}
					}
					handled = true;
					break;
				case 11:
					if (playlist != null)
					{
						tr = playlist.getItem(index);
						// Downloads skip live streams and items that are not downloadable, and no
						// message is shown in that case.
						if ((tr != null) && tr.isDownloadable() && !tr.type.isLive())
						{
							if (cacheService != null)
							{
								// Group 11 asks for playback after download (AUTOPLAY true in the
								// fallback intent); group 12 does not.
								cacheService.download(tr.uri, false, true);
							}
							else
							{
								Intent it = new Intent("com.mivorio.dev662530.app753284.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								it.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", tr.uri);
								it.putExtra("com.mivorio.dev662530.app753284.extra.AUTOPLAY", true);
								startService(it);
							}

							analyticsEvent();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case 12:
					if (playlist != null)
					{
						tr = playlist.getItem(index);
						if ((tr != null) && tr.isDownloadable() && !tr.type.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(tr.uri, false, false);
							}
							else
							{
								Intent it = new Intent("com.mivorio.dev662530.app753284.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								it.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", tr.uri);
								it.putExtra("com.mivorio.dev662530.app753284.extra.AUTOPLAY", false);
								startService(it);
							}
						}
					}
					handled = true;
					break;
				case 13:
					if ((playlist != null) && (cacheService != null))
					{
						tr = playlist.getItem(index);
						if (tr != null)
						{
							// Cancel needs the bound cache service. Unlike download and delete,
							// there is no startService fallback.
							cacheService.cancelDownload(tr.uri);
						}
					}
					handled = true;
					break;
				case 14:
					// Groups 14 and 15 both play the chosen track and log the same analytics call.
					playTrack(index);
					analyticsEvent();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 15:
					playTrack(index);
					analyticsEvent();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case 16:
					if ((service != null) && (playlist != null))
					{
						boolean playingList = playlist.isSameAs(service.getPlaylist());
						if (playingList && playlist.isCurrentIndex(index))
						{
							// Pause and stop act only when the service is playing this list and
							// the chosen track can be played.
							service.startIndex = 0;
							service.setAutoPlay(false);
							Intent it = new Intent(service.getPauseAction(), null, this, service.getClass());
							startService(it);
						}
					}
					handled = true;
					break;
				case 17:
					if ((service != null) && (playlist != null))
					{
						boolean playingList = playlist.isSameAs(service.getPlaylist());
						if (playingList && playlist.isCurrentIndex(index))
						{
							service.startIndex = 0;
							service.setAutoPlay(false);
							Intent it = new Intent(service.getStopAction(), null, this, service.getClass());
							startService(it);
						}
					}
					handled = true;
					break;
				case 18:
					if ((service != null) && (playlist != null))
					{
						boolean playingList = playlist.isSameAs(service.getPlaylist());
						// Set when a saved progress was reset, so the rows are redrawn to show it.
						boolean refreshList = false;

						// If the playing list is the active list and the selected track can be
						// played, tell the playback service to start at the beginning of the
						// selected track.
						if (playingList && playlist.isCurrentIndex(index))
						{
							service.startIndex = 0;
							service.setAutoPlay(false);
							// On this list playback restarts from 0 and the saved progress is
							// reset. For another list only the saved progress is reset, and only
							// when the cache service is bound.
							service.seekTo(0);

							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);
							}
							refreshList = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(index), 0);
								refreshList = true;
							}
						}

						if (refreshList)
						{
							RecyclerView.Adapter ra = recycler.getAdapter();
							if (ra != null)
							{
								ra.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case 19:
					// If the selected index is valid, get the item.
					if (playlist != null)
					{
						tr = playlist.getItem(index);
						if (tr != null)
						{
							// If the cache service is active, access the exposed method.
							// If not, access it via startService.
							if (cacheService != null)
							{
								cacheService.deleteFile(tr.uri);
							}
							else
							{
								Intent it = new Intent("com.mivorio.dev662530.app753284.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								it.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", tr.uri);
								startService(it);
							}
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onTrackClick(int index)
	{
		// Negative positions are ignored, which covers RecyclerView.NO_POSITION (-1).
		if (!(index < 0))
		{
			playTrack(index);
			analyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	private void savePrefs()
	{
		// If there's a layout manager...
		if (layoutManager != null)
		{
			// Get the list position.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, so 0 is stored and refreshList scrolls to the top.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					// refreshList reads listIndex back. playerState and currentTrack are written
					// alongside it, and currentTrack may be -1.
					prefsEditor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						// If there's a playlist, save its player state and active position.
						prefsEditor.putString("playerState", playlist.playerState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saved on every pause, so the list position is stored before the activity can be stopped
		// or killed.
		savePrefs();

		retaining = false;
	}

	private void updatePlayPause(boolean isPlaying)
	{
		// Shows Play rather than Pause whenever the service is busy with another list.
		isPlaying = isPlaying && isPlayingCurrent();

		// If there's a play button...
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				// Exactly one of play and pause is visible at a time.
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * newValue -1 means use the primary color of the toolbar theme. Because -1 is also opaque
	 * white (0xFFFFFFFF), that color cannot be passed explicitly. The shuffle and repeat icons use
	 * the contrast color, which stays equal to the active color when there is no toolbar theme.
	 */
	private void applyColors(int newValue)
	{
		// Any value other than -1 is taken as the active color. With -1 and no toolbar theme, the
		// previous activeColor stays.
		if (newValue != -1)
		{
			activeColor = newValue;
		}
		else
		{
			int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (id != 0)
			{
				activeColor = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, id));
			}
		}

		inactiveColor = activeColor;
		int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (id != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.themedContext(this, id), activeColor);
		}

		// Play, pause, prev, next, title and both time labels use the active color. Only shuffle
		// and repeat use the inactive one until updateShuffleIcon or updateRepeatIcon changes
		// them.
		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}

		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.next);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null)
		{
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
		{
			tv.setTextColor(activeColor);
		}
	}

	/**
	 * Each tick flips the current time view between visible and invisible; stopBlink leaves it
	 * visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// blinkVisible starts false, so the first tick hides the time and the next shows
				// it. stopBlink does not reset the flag, so a restarted blink may begin either
				// way.
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;
	private void startBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void stopBlink()
	{
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int dominantSwatchRgb, int darkMutedRgb)
	{
		// -1 means no swatch, so the controls keep their background, and a darkMutedRgb of -1
		// makes applyColors fall back to the theme.
		if (dominantSwatchRgb != -1)
		{
			toolbarColor = dominantSwatchRgb;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(darkMutedRgb);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			// Any mode other than SHUFFLE gets the plain shuffle drawable and the inactive tint.
			switch (mode)
			{
			// SHUFFLE only changes the tint and keeps whatever drawable the button already has.
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			switch (mode)
			{
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				// ONE_TRACK gets the repeat-one drawable. ALL_TRACKS keeps the plain drawable with
				// the active tint, so only the color tells it from OFF.
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			// This list is reshuffled every time SHUFFLE is chosen. The service's list is
			// reshuffled only when its order differs from this one.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// The service's list gets the same mode even when it holds another list.
		Playlist sp = (service != null) ? service.getPlaylist() : null;
		if (sp != null)
		{
			sp.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if ((playlist == null) || !sp.sameTracks(playlist))
				{
					sp.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// The same shared file that getShuffleMode and getRepeatMode read.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				// Stored synchronously under the key that getShuffleMode reads.
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * Applies the mode to the service and to this list, updates the icon, stores it for
	 * getRepeatMode, and shows toastText when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		// The service gets the mode through its setter, while this list's field is set directly.
		if (service != null)
		{
			service.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app753284.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * With no menu item yet, startProgress records the request so onCreateOptionsMenu can replay
	 * it.
	 */
	private void showRefresh()
	{
		if (refreshItem != null)
		{
			// Expanding the action view shows the refresh progress in the toolbar.
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgress = false;
		}
		else
		{
			startProgress = true;
		}
	}

	private void hideRefresh()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Cleared even with no menu item, so a request recorded by showRefresh is dropped.
		startProgress = false;
	}

	/**
	 * The list's current index is set first. Nothing plays unless the adapter has an item at
	 * index. titleView is cleared so updateControlsState reads the title from the service again.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			// The list's index is set even when the adapter has no item there and nothing plays.
			playlist.setCurrentIndex(index);
		}

		TrackAdapter ta = (TrackAdapter) recycler.getAdapter();
		// The adapter decides whether index holds a playable item.
		AudioItem item = ta != null ? (AudioItem)ta.getItem(index) : null;
		if (item != null)
		{
			if (service != null)
			{
				// The service always takes this list before the play intent, so a track chosen
				// here never plays from another list.
				service.setPlaylist(playlist);
				service.startIndex = 0;
				service.setAutoPlay(false);

				Intent it = new Intent(service.getPlayAction(), null, this, service.getClass());
				it.putExtra("com.mivorio.dev662530.app753284.extra.TRACK_INDEX", index);
				startService(it);

				titleView = null;
				// Binds with the play intent if the connection was dropped; the controls then
				// update from onServiceConnected.
				if (!serviceBound)
				{
					bindRequested = true;
					// The play intent also serves as the bind intent.
					bindService(it, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateControlsState();
				}
			}
		}
	}

	/**
	 * One Toast is reused, so rapid toggles replace the message instead of queueing several.
	 */
	private void showToast(String msg)
	{
		if ((msg != null) && (msg.length() > 0))
		{
			if (toast == null)
			{
				// Created once with an empty text, and its text is replaced on each call.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * type (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code, so
	 * onRequestPermissionsResult can tell them apart. pendingIndex holds the list position. Both
	 * return to -1 once the request is handled or refused.
	 */
	private void ensureWritePermission(int type, int trackIndex)
	{
		// Stored first because the confirm dialog and the permission callback both finish the
		// request later through these fields.
		pendingType = type;
		pendingIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the request waits for the user to accept the confirm
			// dialog. Otherwise it is sent at once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType is read when the button is pressed, so it must still
								// hold the type set above.
								ActivityCompat.requestPermissions(Audio270107.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingType);
			}
		}
		else
		{
			// The permission is already granted, so the sound is set at once and the pending state
			// is cleared.
			switch (pendingType)
			{
				case 1:
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private boolean canWriteSettings()
	{
		boolean result = true;
		// There is no runtime check for write settings access before Android M (API 23), so this
		// is always true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private void requestWriteSettings(int type, int trackIndex)
	{
		// Stored before the dialog so onActivityResult can resume with the same type and index.
		pendingType = type;
		pendingIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The uri names this app's own package, so the settings screen opens on
						// this app's entry.
						intent.setData(Uri.parse("package:com.mivorio.dev662530.app753284"));
						// Request code 50 is matched in onActivityResult, which resumes the flow
						// if access was granted.
						startActivityForResult(intent, 50);
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons; it proceeds only on BUTTON_POSITIVE and treats any
		// other button as a refusal.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(prompt)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Requires mounted external storage. Live streams are refused, and so is a ringtone on a
	 * device without a phone. The work is done by SetRingtoneService, which receives the item, the
	 * playlist folder and the type.
	 */
	private void setRingtone(int index, int type)
	{
		// Every refusal below shows a long toast naming the sound type through typeName.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				// An invalid index gives null, which shows the could-not-get-item toast.
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.type.isLive())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// The service receives the item, the playlist folder and the
						// RingtoneManager type as extras.
						Intent it = new Intent(this, SetRingtoneService.class);
						it.putExtra("com.mivorio.dev662530.app753284.SetRingtoneService.AUDIO_ITEM", item);
						it.putExtra("com.mivorio.dev662530.app753284.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						it.putExtra("com.mivorio.dev662530.app753284.SetRingtoneService.RINGTONE_TYPE", type);
						startService(it);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// Empty grantResults means the request was interrupted, and it counts as refused.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// Other request codes go to super, and the pending state is still cleared below.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared whatever the outcome.
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
	{
		switch (requestCode)
		{
			case 50:
				// On return from the system settings screen, access is checked directly rather
				// than through resultCode.
				if (canWriteSettings())
				{
					if ((pendingType != -1) && (pendingIndex != -1))
					{
						// ensureWritePermission then checks the storage permission, so both grants
						// are needed before the sound is set.
						ensureWritePermission(pendingType, pendingIndex);
					}
				}
				else
				{
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}
		// super is called for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind before onServiceConnected runs; both flags are reset
		// in onStop.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// The START action and the player type travel on the bind intent, and BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent it = new Intent("com.mivorio.dev662530.app753284.audio.action.START", null, this, AudioService.class);
			it.putExtra("com.mivorio.dev662530.app753284.extra.PLAYER_TYPE", 0);
			bindService(it, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered at most once per start and unregistered in onStop.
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
			{
				registerReceiver(serviceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app753284.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev662530.app753284.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs even before binding completes; with no service yet, the seek bar is disabled.
		updateControlsState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Save an expandable playlist unless a save is already under way.
		if (playlistExpandable && !Audio270107_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			// Cancelled so the sync stops walking the list while the activity is stopped.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested)
		{
			// Also unbinds when a bind was requested but the connection had not arrived yet.
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// The time shows steadily while stopped; the next connection blinks it again for a paused
		// service.
		stopBlink();

		// Each receiver is unregistered only if onStart registered it, and then set back to null
		// so the next onStart registers it again.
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

		// Cached views are dropped so they are looked up again after a restart.
		titleView = null;
		// seekBar is dropped here. updateControlsState looks it up again, and progressRunnable and
		// the service receiver skip it while it is null.
		seekBar = null;
		hideRefresh();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
