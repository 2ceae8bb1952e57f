package com.mivorio.dev662530.app753284;

/**
 * Receives an asset's or a file's tags from a track-info task, on the main thread.
 */
public interface TrackInfoCallback
{

	/**
	 * @param info the tags, null when the source could not be read
	 */
	void onTrackInfoLoaded(TrackInfo info);

}
