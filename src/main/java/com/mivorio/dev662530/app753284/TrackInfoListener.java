package com.mivorio.dev662530.app753284;

/**
 * Receives a track-info task's result as MediaInfo, on the main thread.
 */
public interface TrackInfoListener
{

	/**
	 * @param info the stream's metadata, MediaInfo.empty() when the source has none, null when it could not be had
	 */
	void onTrackInfoLoaded(MediaInfo info);

}
