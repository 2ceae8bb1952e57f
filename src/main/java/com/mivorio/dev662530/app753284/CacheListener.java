/*
 * Callback through which the cache reports each entry's new status, by URL.
 */
package com.mivorio.dev662530.app753284;

/**
 * Told of every status change of an entry in the download cache.
 */
public interface CacheListener
{

	void onStatusChanged(String url, CacheItem.CacheStatus status);

}
