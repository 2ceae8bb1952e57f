/*
 * Runs the retriever on the background thread and hands the result, on the main thread, to
 * whichever receiver the constructor set.
 */
package com.mivorio.dev662530.app753284;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads a track's tags through MediaMetadataRetriever, from whatever source a subclass sets: the
 * common part of AssetTrackInfoTask and FileInfoTask.
 */
abstract class TrackTagsTask<Params> extends TrackInfoTask<Params, TrackInfo>
{

	/**
	 * Exactly one of callback and listener is set, depending on which constructor was used.
	 */
	private final TrackInfoCallback callback;
	private final TrackInfoListener listener;

	TrackTagsTask(TrackInfoCallback callback)
	{
		this.callback = callback;
		listener = null;
	}

	/**
	 * The listener gets MediaInfo.empty() once the track was read (a file has no stream status),
	 * null when it could not be.
	 */
	TrackTagsTask(TrackInfoListener listener)
	{
		callback = null;
		this.listener = listener;
	}

	/** Points the retriever at the track. */
	abstract void setDataSource(MediaMetadataRetriever retriever, Params source);

	@Override
	protected TrackInfo doInBackground(Params... sources)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// Only the first argument passed to execute is read.
			setDataSource(retriever, sources[0]);
			return new TrackInfo(retriever);
		}
		catch (RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				// Runs in finally, so the retriever is released whether or not the tags were read.
				retriever.release();
			}
			catch (IOException e)
			{
				// Nothing more to free.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		if (callback != null)
		{
			callback.onTrackInfoLoaded(info);
		}
		else if (listener != null)
		{
			listener.onTrackInfoLoaded(info != null ? MediaInfo.empty() : null);
		}
	}

}
