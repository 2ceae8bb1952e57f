/*
 * Static settings for the download cache: init stores the path of an "audio" folder under the
 * app's cache directory, getCacheDir and isCacheAvailable read that path, and the two switches
 * always return true.
 */
package com.mivorio.dev662530.app753284;

import android.content.Context;

import java.io.File;

/**
 * The download cache's settings: where the cached files go, and the switches the screens read.
 */
public final class CachePreferences
{

	private static String cacheDir = "";

	private CachePreferences()
	{
	}

	/** Points the cache at the app's own cache folder. */
	static void init(Context context)
	{
		// Only the path is built here; the folder itself is not created.
		cacheDir = new File(context.getCacheDir(), "audio").getPath();
	}

	static String getCacheDir()
	{
		return cacheDir;
	}

	/** Whether there is a cache folder to download into. */
	public static boolean isCacheAvailable()
	{
		// True only once init has stored a folder path.
		return cacheDir.length() > 0;
	}

	/** Whether downloaded files are kept (and so count as downloaded). */
	public static boolean isCacheEnabled()
	{
		return true;
	}

	/** Whether queued downloads are started again. */
	public static boolean isAutoDownload()
	{
		return true;
	}

}
