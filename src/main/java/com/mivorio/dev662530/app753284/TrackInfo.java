/*
 * Copies four tags out of a MediaMetadataRetriever at construction; the retriever must already
 * have a data source.
 */
package com.mivorio.dev662530.app753284;

import android.media.MediaMetadataRetriever;

/**
 * An audio file's tags; a field is null where the file has no such tag.
 */
public class TrackInfo
{

	public String title;
	public String artist;
	public String album;
	public String year;

	/**
	 * Reads the tags of the source the retriever has been set to.
	 */
	TrackInfo(MediaMetadataRetriever retriever)
	{
		// extractMetadata returns null for a tag the source lacks, which is where the null fields
		// come from.
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

}
