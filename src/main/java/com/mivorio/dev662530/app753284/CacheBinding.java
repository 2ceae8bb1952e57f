/*
 * Describes the download cache as entries keyed by URL. Clients look entries up, change an entry's
 * status, progress, file path or downloaded flag, and register one CacheListener to hear of status
 * changes.
 */
package com.mivorio.dev662530.app753284;

/**
 * The download cache as its clients see it: one entry per URL, with its file, status and stored progress.
 */
public interface CacheBinding
{

	/** The entry for the URL, or an empty item if there is none. */
	CacheItem getItem(String url);

	/** The folder the cached files go in. */
	String getCacheDirPath();

	/**
	 * Registers the CacheListener that is told of entries' status changes.
	 */
	void setListener(CacheListener listener);

	void setProgress(String url, int progress);

	/**
	 * Sets the stored progress and the status of the URL's entry in one call.
	 */
	void setProgressStatus(String url, int progress, CacheItem.CacheStatus status);

	void setStatus(String url, CacheItem.CacheStatus status);

	void setFilePath(String url, String path);

	void setDownloaded(String url, boolean downloaded);

	boolean contains(String url);

	boolean isDownloaded(String url);

	/** NONE if the URL has no entry. */
	CacheItem.CacheStatus getStatus(String url);

	/** The cached file's path, "" if none. */
	String getPath(String url);

	/** The name the URL's file is cached under. */
	String getFileName(String url);

	/** A path for the URL's file inside the cache folder. */
	String createFilePath(String url);

}
