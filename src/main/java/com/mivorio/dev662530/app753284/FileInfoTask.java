package com.mivorio.dev662530.app753284;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads a file's tags through MediaMetadataRetriever: a path, or a file: or http(s) URL.
 */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo>
{

	private final TrackInfoCallback callback;
	private final TrackInfoListener listener;

	public FileInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
		listener = null;
	}

	/**
	 * The listener gets MediaInfo.empty() once the file was read (a file has no stream status),
	 * null when it could not be.
	 */
	public FileInfoTask(TrackInfoListener listener)
	{
		callback = null;
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(urls[0]);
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
