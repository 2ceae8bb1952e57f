/*
 * Holds a list of AudioItem tracks with a current index (-1 for none). It walks them in a play
 * order that is either list order or a stored shuffled permutation, as chosen by the shuffleMode
 * and repeatMode it inherits from PlaylistInfo. PlaylistExpander builds a playlist from resource
 * arrays, replacing playlist entries with the tracks their .m3u files list; PlaylistFile writes
 * one to a private JSON file and reads it back. Both helpers keep a small state machine in which
 * CANCELLED is final.
 */
package com.mivorio.dev662530.app753284;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A module's tracks with the current track, the repeat mode and the play order (in list order or shuffled).
 * Built by {@link PlaylistExpander}, saved and loaded by {@link PlaylistFile}.
 */
public class Playlist extends PlaylistInfo
{

	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	/**
	 * Why the playlist moves on: the user asked for the next track, or the player finished one.
	 */
	public enum AdvanceReason
	{
		MANUAL, AUTOMATIC
	}

	public enum ExpandMode
	{
		AUTOMATIC
	}

	public String id;
	/** The module's asset folder: the id up to its last "/". */
	public String folder;
	/** The player's state as the screens last saw it; not saved. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;
	/** The shuffled play order (track indexes), drawn by shuffle(). */
	private int[] shuffledOrder;

	Playlist(String id, List<AudioItem> items)
	{
		this.id = id;
		folder = folderOf(id);
		this.items = items;
	}

	/**
	 * Takes the id up to its last slash: "music/jazz/list" gives "music/jazz". A null id, an id
	 * with no slash, or one whose only slash is its first character gives null.
	 */
	private static String folderOf(String id)
	{
		int slash = id != null ? id.lastIndexOf('/') : -1;
		return slash > 0 ? id.substring(0, slash) : null;
	}

	/**
	 * True if one of the module's entries is a playlist file that expanding reads into tracks.
	 */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrayRes);
		String[] files = resources.getStringArray(filesArrayRes);
		// Only positions present in both arrays are checked; typeOf throws
		// IllegalArgumentException for a name that is not an AudioItem.Type.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (PlaylistExpander.typeOf(types[i]) == AudioItem.Type.PLAYLIST)
				return true;
		return false;
	}

	/**
	 * Playlist keeps no static state, so there is nothing to clear.
	 */
	public static void clear()
	{
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// Any index outside the list, including one left stale after a change, becomes -1, meaning
		// no current track.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * Compares by identity, not equality, so an equal but separate AudioItem gives -1.
	 */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i) == item)
				return i;
		return -1;
	}

	/**
	 * URIs are compared with equals, and tracks without a uri are skipped, so a null uri is never
	 * found.
	 */
	public int indexOf(String uri)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	public boolean isSameAs(Playlist other)
	{
		// Same playlist means the same object or an equal non-null id; playlists with null ids
		// match only if they are the same object.
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	public boolean matches(Playlist other)
	{
		return isSameAs(other) && sameTracks(other);
	}

	/**
	 * Compares position by position with AudioItem.areSame, so the same tracks in another order do
	 * not match.
	 */
	public boolean sameTracks(Playlist other)
	{
		if (other == this)
			return true;
		if (other == null || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!AudioItem.areSame(items.get(i), other.items.get(i)))
				return false;
		return true;
	}

	/**
	 * Draws a new play order for SHUFFLE: the current track first, then the others at random. The tracks keep
	 * their indexes.
	 */
	public void shuffle()
	{
		// With five tracks and track 2 current, tracks 0, 1, 3 and 4 are shuffled (say to 3, 0, 4,
		// 1) and 2 is put in front, giving 2, 3, 0, 4, 1; with no current track, every index is
		// shuffled.
		List<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			if (i != currentIndex)
				order.add(i);
		Collections.shuffle(order);
		if (isValidIndex(currentIndex))
			order.add(0, currentIndex);
		shuffledOrder = new int[order.size()];
		for (int i = 0; i < shuffledOrder.length; i++)
			shuffledOrder[i] = order.get(i);
	}

	private int[] playOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			// The order is redrawn when none was drawn or the track count changed, so it always
			// holds every index once.
			if (shuffledOrder == null || shuffledOrder.length != items.size())
				shuffle();
			return shuffledOrder;
		}
		// Sequential order is rebuilt on each call as 0 to size-1.
		int[] order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
		return order;
	}

	private static int positionOf(int[] order, int index)
	{
		for (int i = 0; i < order.length; i++)
			if (order[i] == index)
				return i;
		return -1;
	}

	/**
	 * Moves to the next track of the play order. Repeating one track, the player's advance stays on it; at the
	 * end only ALL_TRACKS starts over. With no current track it moves to the first one.
	 *
	 * @return false if there is no next track (the current one stays), true otherwise
	 */
	public boolean advance(AdvanceReason reason)
	{
		if (items.isEmpty())
			return false;
		// The order is fetched first because it may draw a shuffle; with no current track, the
		// first of the order is taken, which under SHUFFLE is a random track.
		int[] order = playOrder();
		if (!isValidIndex(currentIndex))
		{
			currentIndex = order[0];
			return true;
		}
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC)
			return true;
		int position = positionOf(order, currentIndex);
		// For example, order 3, 0, 4, 1, 2 with track 4 current is at position 2, so track 1 comes
		// next; from track 2 at the end, ALL_TRACKS goes back to 3, and other modes return false.
		if (position + 1 < order.length)
			currentIndex = order[position + 1];
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = order[0];
		else
			return false;
		return true;
	}

	/**
	 * Moves to the previous track of the play order; at the start only ALL_TRACKS goes round to the last one.
	 * With no current track it moves to the first one.
	 *
	 * @return false if there is no previous track (the current one stays), true otherwise
	 */
	public boolean previous()
	{
		if (items.isEmpty())
			return false;
		int[] order = playOrder();
		if (!isValidIndex(currentIndex))
		{
			currentIndex = order[0];
			return true;
		}
		int position = positionOf(order, currentIndex);
		// ONE_TRACK does not hold previous in place; only advance checks that mode.
		if (position > 0)
			currentIndex = order[position - 1];
		else if (repeatMode == RepeatMode.ALL_TRACKS)
			currentIndex = order[order.length - 1];
		else
			return false;
		return true;
	}

	/**
	 * Builds a playlist from a module's four parallel string arrays (files, titles, descriptions, types), reading
	 * each "playlist" entry (an .m3u in the module's asset folder or at a URL) into the tracks it lists.
	 */
	public static class PlaylistExpander extends PlaylistInfo
	{

		private enum State
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/** Opens asset playlist files for the managers' expanders, which get no Context. */
		private static Context appContext;

		/** The id of the playlist it builds. */
		public String key;

		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private State state = State.PENDING;

		public PlaylistExpander(Context context)
		{
			// The application context is kept rather than the given one, so this static field does
			// not hold on to a screen.
			appContext = context.getApplicationContext();
		}

		public PlaylistExpander(String id, String title)
		{
			key = id;
			this.title = title;
		}

		static AudioItem.Type typeOf(String typeName)
		{
			// Names are trimmed and matched without regard to case, so " playlist " gives
			// PLAYLIST; an unknown name throws IllegalArgumentException.
			return AudioItem.Type.valueOf(typeName.trim().toUpperCase(Locale.ROOT));
		}

		public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * Adds a track for each entry; a playlist entry is read (blocking) and replaced by its tracks.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// A cancelled expander returns itself without reading anything.
			if (!setState(State.RUNNING))
				return this;
			try
			{
				// The four arrays are parallel and must each be at least as long as files. A
				// cancel between entries stops the loop, and setState(DONE) then fails, so the
				// state stays CANCELLED.
				for (int i = 0; i < files.length && !isCancelled(); i++)
				{
					AudioItem.Type type = typeOf(types[i]);
					if (type == AudioItem.Type.PLAYLIST)
						tracks.addAll(readPlaylistFile(files[i], descriptions[i]));
					else
						tracks.add(new AudioItem(files[i], type, titles[i], descriptions[i]));
				}
				setState(State.DONE);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// One unreadable playlist file fails the whole expansion and makes build return
				// null; tracks added before it stay in the list.
				setState(State.FAILED);
			}
			return this;
		}

		/**
		 * @return the playlist, or null if expanding failed or was cancelled
		 */
		public Playlist build()
		{
			// PENDING, RUNNING and DONE all build; an expander that never expanded gives an empty
			// playlist.
			if (state == State.FAILED || state == State.CANCELLED)
				return null;
			// The tracks are copied so the playlist does not share the expander's list; the
			// PlaylistInfo settings are copied before the mode is read, so SHUFFLE gets its order
			// drawn here, with no current track yet.
			Playlist playlist = new Playlist(key, new ArrayList<AudioItem>(tracks));
			playlist.copyInfo(this);
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		/** Moves to a new state unless cancelled; false if cancelled. */
		private synchronized boolean setState(State newState)
		{
			// CANCELLED is final: neither the start nor the end of expand can move out of it.
			if (state == State.CANCELLED)
				return false;
			state = newState;
			return true;
		}

		public synchronized void cancel()
		{
			state = State.CANCELLED;
		}

		public synchronized boolean isCancelled()
		{
			return state == State.CANCELLED;
		}

		public synchronized boolean isPending()
		{
			return state == State.PENDING;
		}

		public synchronized boolean isRunning()
		{
			return state == State.RUNNING;
		}

		private List<AudioItem> readPlaylistFile(String file, String description) throws IOException
		{
			// http(s) files are fetched with 15 s timeouts; anything else is opened as an asset
			// under the folder taken from key.
			boolean remote = file.startsWith("http://") || file.startsWith("https://");
			InputStream in;
			if (remote)
			{
				HttpURLConnection connection = (HttpURLConnection)new URL(file).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				in = connection.getInputStream();
			}
			else
				in = appContext.getAssets().open(folderOf(key) + "/" + file);
			List<AudioItem> entries = new ArrayList<AudioItem>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
			try
			{
				// The playlist file's own folder with its trailing slash: "lists/radio.m3u" gives
				// "lists/", and a bare name gives no prefix.
				String directory = file.substring(0, file.lastIndexOf('/') + 1);
				String title = null;
				boolean live = false;
				String line;
				while ((line = reader.readLine()) != null)
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
					{
						// "#EXTINF:<seconds>,<title>"; -1 seconds marks a live stream.
						int comma = line.indexOf(',');
						// After the 8-character "#EXTINF:" prefix, a duration starting with "-"
						// marks a live stream: "#EXTINF:-1,Radio One" sets live and the title
						// "Radio One".
						live = line.substring(8).trim().startsWith("-");
						title = comma < 0 ? null : line.substring(comma + 1).trim();
						continue;
					}
					// Blank lines and other # directives are skipped without clearing a pending
					// #EXTINF title.
					if (line.length() == 0 || line.startsWith("#"))
						continue;
					String uri = line;
					AudioItem.Type type;
					// Absolute http(s) lines become STREAM when marked live and URL otherwise;
					// lines starting with "/" or file: become FILE.
					if (line.startsWith("http://") || line.startsWith("https://"))
						type = live ? AudioItem.Type.STREAM : AudioItem.Type.URL;
					else if (line.startsWith("/") || line.startsWith("file:"))
						type = AudioItem.Type.FILE;
					else if (remote)
					{
						uri = new URL(new URL(file), line).toString();
						type = live ? AudioItem.Type.STREAM : AudioItem.Type.URL;
					}
					else
					{
						// In an asset playlist, a relative line is joined to the playlist's folder
						// and played as an asset.
						uri = directory + line;
						type = AudioItem.Type.ASSET;
					}
					if (title == null || title.length() == 0)
						title = line.substring(line.lastIndexOf('/') + 1);
					entries.add(new AudioItem(uri, type, title, description));
					// The title and live flag apply only to the next entry, so they are reset
					// after each one.
					title = null;
					live = false;
				}
			}
			finally
			{
				reader.close();
			}
			return entries;
		}

	}

	/**
	 * Saves a playlist as JSON in the app's private files and loads it again.
	 */
	public static class PlaylistFile
	{

		public enum LoadState
		{
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/** Set to CANCELLED to cancel. */
		public volatile LoadState state = LoadState.PENDING;
		/** When the file was saved, in ms since the epoch. */
		public long timestamp;

		private Playlist playlist;

		public PlaylistFile()
		{
		}

		public PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isPending()
		{
			return state == LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoadState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}

		private synchronized boolean setState(LoadState newState)
		{
			if (state == LoadState.CANCELLED)
				return false;
			state = newState;
			return true;
		}

		/**
		 * Reads the named file.
		 *
		 * @throws java.io.FileNotFoundException if there is no such file
		 * @throws IOException if it can't be read or holds no playlist
		 */
		public void load(Context context, String filename) throws IOException
		{
			// A cancelled file neither loads nor throws; it returns with nothing read.
			if (!setState(LoadState.RUNNING))
				return;
			try
			{
				JSONObject json = new JSONObject(AppUtils.readText(context.openFileInput(filename)));
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject(i);
					// A missing uri, title or description becomes null; an unknown type name
					// throws IllegalArgumentException, which is reported as "Not a playlist".
					AudioItem item = new AudioItem(track.optString("uri", null), AudioItem.Type.valueOf(track.getString("type")),
							track.optString("title", null), track.optString("description", null));
					item.artist = track.optString("artist", null);
					item.album = track.optString("album", null);
					item.year = track.optString("year", null);
					items.add(item);
				}
				Playlist loaded = new Playlist(json.optString("id", null), items);
				loaded.readInfo(json);
				// currentIndex is required; a value outside the loaded tracks becomes -1.
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				timestamp = json.getLong("timestamp");
				// The playlist is replaced only after every field has parsed; after a failure
				// toPlaylist returns null anyway, because the state is FAILED.
				playlist = loaded;
				setState(LoadState.DONE);
			}
			catch (JSONException | IllegalArgumentException e)
			{
				setState(LoadState.FAILED);
				throw new IOException("Not a playlist: " + filename, e);
			}
			catch (IOException e)
			{
				setState(LoadState.FAILED);
				throw e;
			}
		}

		/**
		 * @return the playlist that load read, or null if none was read
		 */
		public Playlist toPlaylist(Context context)
		{
			// The context is not used. Returns the playlist only in DONE, which a successful save
			// also reaches, so after a save this returns the saved playlist.
			return state == LoadState.DONE ? playlist : null;
		}

		/**
		 * Writes the playlist to the named file and stamps the time.
		 */
		public void save(Context context, String filename) throws IOException
		{
			if (!setState(LoadState.RUNNING))
				return;
			try
			{
				long now = System.currentTimeMillis();
				JSONObject json = new JSONObject();
				json.put("timestamp", now);
				json.put("id", playlist.id);
				// The raw index is saved, so -1 round-trips, and load turns any out-of-range value
				// into -1.
				json.put("currentIndex", playlist.currentIndex);
				playlist.writeInfo(json);
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					JSONObject track = new JSONObject();
					// JSONObject.put with a null value removes the key, so null fields are left
					// out of the file, and load's optString with a null default brings them back
					// as null.
					track.put("uri", item.uri);
					track.put("type", item.type.name());
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					tracks.put(track);
				}
				json.put("tracks", tracks);
				OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(json.toString().getBytes(StandardCharsets.UTF_8));
				}
				finally
				{
					out.close();
				}
				// The timestamp field changes only after the file has been written and closed.
				timestamp = now;
				setState(LoadState.DONE);
			}
			catch (JSONException e)
			{
				setState(LoadState.FAILED);
				throw new IOException(e);
			}
			catch (IOException e)
			{
				setState(LoadState.FAILED);
				throw e;
			}
		}

	}

}
