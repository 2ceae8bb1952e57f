/*
 * Adapts TrackTagsTask to app assets. The base doInBackground calls setDataSource to point the
 * retriever at the asset and then reads its tags. This override wraps that call so the descriptor
 * handed over by the screen is closed in every case, after success or after an exception.
 */
package com.mivorio.dev662530.app753284;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads an asset's tags through MediaMetadataRetriever, from the descriptor the screen opened, and
 * closes that descriptor once read.
 */
public class AssetTrackInfoTask extends TrackTagsTask<AssetFileDescriptor>
{

	public AssetTrackInfoTask(TrackInfoCallback callback)
	{
		super(callback);
	}

	public AssetTrackInfoTask(TrackInfoListener listener)
	{
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file)
	{
		// An asset descriptor can point into a larger file, so the start offset and length limit
		// the retriever to this asset's bytes.
		retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files)
	{
		try
		{
			return super.doInBackground(files);
		}
		finally
		{
			try
			{
				// Only the first descriptor is closed, so each run takes exactly one. A failing
				// close is ignored because the tags are already read or have already failed.
				files[0].close();
			}
			catch (IOException e)
			{
				// Nothing more to free.
			}
		}
	}

}
