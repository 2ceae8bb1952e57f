package com.mivorio.dev662530.app753284;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads an asset's tags through MediaMetadataRetriever, from the descriptor the screen opened.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{

	private final TrackInfoCallback callback;
	private final TrackInfoListener listener;

	public AssetTrackInfoTask(TrackInfoCallback callback)
	{
		this.callback = callback;
		listener = null;
	}

	/**
	 * The listener gets MediaInfo.empty() once the asset was read (a file has no stream status),
	 * null when it could not be.
	 */
	public AssetTrackInfoTask(TrackInfoListener listener)
	{
		callback = null;
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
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
