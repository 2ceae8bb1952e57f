/*
 * Holds one download-cache entry as plain public fields that callers read and change directly; a
 * new item starts with no file path, not downloaded, with NONE status and zero progress.
 */
package com.mivorio.dev662530.app753284;

/**
 * One entry of the download cache: a URL, the file it is cached in, and what is happening to it.
 */
public class CacheItem
{

	/** Where an entry stands: its download, and its playback as the screens report it. */
	public enum CacheStatus
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, STREAMING, PLAYING, PAUSED
	}

	public String url;
	public String path = "";
	public boolean downloaded;
	public CacheStatus status = CacheStatus.NONE;
	/** The stored playback position. */
	public int progress;

	public CacheItem(String url)
	{
		this.url = url;
	}

	/** An item that stands for no entry. */
	public static CacheItem empty()
	{
		return new CacheItem("");
	}

}
