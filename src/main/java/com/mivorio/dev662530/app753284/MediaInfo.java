/*
 * Immutable value holding the seven fields of one status-page line; MetadataFetchTask builds it
 * from the parsed numbers and title.
 */
package com.mivorio.dev662530.app753284;

/**
 * A live stream's status as its server's SHOUTcast-style status page (7.html) gives it: listeners,
 * stream status, bitrate and the song now playing.
 */
public class MediaInfo
{

	/**
	 * The shared "no metadata" instance has all numbers zero and no title text; since callers
	 * compare by identity, a parsed all-zero result is still a different object.
	 */
	private static final MediaInfo EMPTY = new MediaInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** The stream status: 0 when no source feeds the server. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String title;

	public MediaInfo(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners,
			int bitrate, String title)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	/**
	 * The one instance that stands for "no metadata"; callers compare it by identity.
	 */
	public static MediaInfo empty()
	{
		return EMPTY;
	}

	/**
	 * The song now playing, "" if the server names none.
	 */
	public String getTitle()
	{
		return title;
	}

}
