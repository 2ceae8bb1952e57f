/*
 * A value object passed between the screens and the service as a Parcel. The constructor sets four
 * fields; artist, album and year are set afterwards, and the parcel carries all seven.
 */
package com.mivorio.dev662530.app753284;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is (an asset, a file, a URL or a live stream) and what it is called.
 */
public class AudioItem implements Parcelable
{

	/**
	 * Where a track comes from; named in lower case by the modules' track type arrays.
	 */
	public enum Type
	{
		ASSET, FILE, URL, STREAM, PLAYLIST;

		/**
		 * Only STREAM counts as live; URL tracks are remote but not live.
		 */
		public boolean isLive()
		{
			return this == STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, Type.FILE, null, null);

	public String uri;
	public Type type;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, Type type, String title, String description)
	{
		this.uri = uri;
		this.type = type;
		this.title = title;
		this.description = description;
	}

	/**
	 * The item that stands for no track: it is the same as no real item.
	 */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// Two nulls count as the same; a null and an item never do.
		if (a == null)
			return b == null;
		return a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other)
	{
		// Identity is uri plus type, and titles and tags are ignored; an item with a null uri,
		// such as empty(), is the same as nothing, not even itself.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	public boolean isAsset()
	{
		return type == Type.ASSET;
	}

	public boolean isRemote()
	{
		// Both URL and STREAM load over the network, while isDownloadable accepts only URL.
		return type == Type.URL || type == Type.STREAM;
	}

	public boolean isDownloadable()
	{
		return type == Type.URL;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		// The type is written as its name and read back with valueOf, so it must not be null and
		// both sides need the same constant.
		out.writeString(type.name());
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Java evaluates arguments from left to right, so these four reads line up with the
			// first four writes.
			AudioItem item = new AudioItem(in.readString(), Type.valueOf(in.readString()), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};

}
