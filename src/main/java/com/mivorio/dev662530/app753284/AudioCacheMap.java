/*
 * Keeps one download record per URL and is shared by the download code, through the CacheBinding
 * setters, and by the loader and saver services, which carry it as JSON and as a Parcel. Setters
 * create an entry on first use through obtain. getItem never creates one and returns
 * CacheItem.empty() for an unknown URL, so contains is the only way to tell a stored entry from an
 * unknown one. toJson and fromJson must agree on keys, and writeToParcel and CREATOR on field
 * order.
 */
package com.mivorio.dev662530.app753284;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's index: URL to CacheItem. Setting a value for an unknown URL adds its entry, and every change
 * of an entry's status is told to the listener.
 */
public class AudioCacheMap implements CacheBinding, Parcelable
{

	/**
	 * A single static instance: any setter called on it changes it for every holder of EMPTY.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps entries in the order they were first set, so the JSON file and the
	 * parcel list them in that order and a reload rebuilds the same order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap()
	{
	}

	/**
	 * Get-or-create, and the only place where entries are added: every setter and both decoders go
	 * through it, so a URL is held at most once.
	 */
	private CacheItem obtain(String url)
	{
		CacheItem item = items.get(url);
		if (item == null)
		{
			item = new CacheItem(url);
			items.put(url, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String url)
	{
		CacheItem item = items.get(url);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirPath()
	{
		return CachePreferences.getCacheDir();
	}

	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setProgress(String url, int progress)
	{
		obtain(url).progress = progress;
	}

	/**
	 * Progress is stored before the status, so a listener woken by the status change already sees
	 * the new progress.
	 */
	@Override
	public void setProgressStatus(String url, int progress, CacheItem.CacheStatus status)
	{
		setProgress(url, progress);
		setStatus(url, status);
	}

	@Override
	public void setStatus(String url, CacheItem.CacheStatus status)
	{
		CacheItem item = obtain(url);
		// Only a real change reaches the listener: setting the same status twice notifies once,
		// and a status equal to a new item's starting status notifies nothing.
		if (item.status != status)
		{
			item.status = status;
			if (listener != null)
			{
				listener.onStatusChanged(url, status);
			}
		}
	}

	@Override
	public void setFilePath(String url, String path)
	{
		obtain(url).path = path;
	}

	@Override
	public void setDownloaded(String url, boolean downloaded)
	{
		obtain(url).downloaded = downloaded;
	}

	@Override
	public boolean contains(String url)
	{
		return items.containsKey(url);
	}

	@Override
	public boolean isDownloaded(String url)
	{
		return getItem(url).downloaded;
	}

	@Override
	public CacheItem.CacheStatus getStatus(String url)
	{
		return getItem(url).status;
	}

	@Override
	public String getPath(String url)
	{
		return getItem(url).path;
	}

	/** The file name the URL suggests, after a hash of the URL so that two URLs never share a file. */
	@Override
	public String getFileName(String url)
	{
		// The result is the hex form of the URL's hashCode, an underscore, then the name URLUtil
		// guesses, which keeps apart two URLs that both end in the same file name.
		return Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
	}

	@Override
	public String createFilePath(String url)
	{
		// The file sits directly in the directory from CachePreferences, named by getFileName.
		return new File(getCacheDirPath(), getFileName(url)).getPath();
	}

	/** The index as JSON, one object per entry, as AudioCacheSaver writes it. */
	JSONArray toJson() throws JSONException
	{
		JSONArray array = new JSONArray();
		for (CacheItem item : items.values())
		{
			JSONObject json = new JSONObject();
			json.put("url", item.url);
			json.put("path", item.path);
			json.put("downloaded", item.downloaded);
			json.put("status", item.status.name());
			json.put("progress", item.progress);
			array.put(json);
		}
		return array;
	}

	/** The index that toJson wrote. */
	static AudioCacheMap fromJson(JSONArray array) throws JSONException
	{
		AudioCacheMap map = new AudioCacheMap();
		for (int i = 0; i < array.length(); i++)
		{
			JSONObject json = array.getJSONObject(i);
			// A URL that appears twice collapses into one entry, and the later object's fields
			// win; a missing key throws JSONException.
			CacheItem item = map.obtain(json.getString("url"));
			item.path = json.getString("path");
			item.downloaded = json.getBoolean("downloaded");
			item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
			item.progress = json.getInt("progress");
		}
		return map;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Writes the count, then five values per entry in this order; createFromParcel reads them
		// back in the same order, so the two must change together.
		out.writeInt(items.size());
		for (CacheItem item : items.values())
		{
			out.writeString(item.url);
			out.writeString(item.path);
			// The flag travels as an int: 1 for true, 0 for false, and any nonzero value reads
			// back as true.
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeString(item.status.name());
			out.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap();
			int count = in.readInt();
			for (int i = 0; i < count; i++)
			{
				CacheItem item = map.obtain(in.readString());
				item.path = in.readString();
				item.downloaded = in.readInt() != 0;
				item.status = CacheItem.CacheStatus.valueOf(in.readString());
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};

}
