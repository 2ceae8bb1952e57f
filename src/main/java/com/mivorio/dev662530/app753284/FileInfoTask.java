/*
 * Gives TrackTagsTask its retriever source: the string is passed to
 * MediaMetadataRetriever.setDataSource unchanged, and the constructors only forward the callback
 * or listener.
 */
package com.mivorio.dev662530.app753284;

import android.media.MediaMetadataRetriever;

/**
 * Reads a file's tags through MediaMetadataRetriever: a path, or a file: or http(s) URL.
 */
public class FileInfoTask extends TrackTagsTask<String>
{

	public FileInfoTask(TrackInfoCallback callback)
	{
		super(callback);
	}

	public FileInfoTask(TrackInfoListener listener)
	{
		super(listener);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String url)
	{
		retriever.setDataSource(url);
	}

}
