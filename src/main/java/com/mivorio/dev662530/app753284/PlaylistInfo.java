/*
 * Holds the playlist-level fields that are not tracks and moves them three ways: copyInfo copies
 * them from another PlaylistInfo, writeInfo puts them into a JSONObject, and readInfo takes them
 * back out. The three methods list the same nineteen fields under the same keys. A field added to
 * one must be added to the other two, or it will be lost on a copy or a save.
 */
package com.mivorio.dev662530.app753284;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a playlist and the expander that builds it share besides the tracks: title, modes, owner and the metadata
 * that the playlist managers copy from one playlist to the next.
 */
abstract class PlaylistInfo
{

	public String title;
	public String className;
	/**
	 * The modes start at AUTOMATIC, SEQUENTIAL and OFF. writeInfo calls name() on each, so none
	 * may be null when writing.
	 */
	public Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
	public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public String copyright;
	public String language;
	public String version;
	public String flags;
	public String trackType;
	public String filesFolder;
	public String titlesFolder;
	public String descriptionsFolder;
	public String trackTypesFolder;
	public long createdAt;

	void copyInfo(PlaylistInfo from)
	{
		// Copies field by field; the strings are immutable, so sharing the references is enough.
		title = from.title;
		className = from.className;
		expandMode = from.expandMode;
		shuffleMode = from.shuffleMode;
		repeatMode = from.repeatMode;
		description = from.description;
		author = from.author;
		imageUrl = from.imageUrl;
		link = from.link;
		copyright = from.copyright;
		language = from.language;
		version = from.version;
		flags = from.flags;
		trackType = from.trackType;
		filesFolder = from.filesFolder;
		titlesFolder = from.titlesFolder;
		descriptionsFolder = from.descriptionsFolder;
		trackTypesFolder = from.trackTypesFolder;
		createdAt = from.createdAt;
	}

	void writeInfo(JSONObject json) throws JSONException
	{
		// org.json drops a key whose value is null, so unset string fields are absent from the
		// output, and readInfo's null defaults restore them as null.
		json.put("title", title);
		json.put("className", className);
		json.put("expandMode", expandMode.name());
		json.put("shuffleMode", shuffleMode.name());
		json.put("repeatMode", repeatMode.name());
		json.put("description", description);
		json.put("author", author);
		json.put("imageUrl", imageUrl);
		json.put("link", link);
		json.put("copyright", copyright);
		json.put("language", language);
		json.put("version", version);
		json.put("flags", flags);
		json.put("trackType", trackType);
		json.put("filesFolder", filesFolder);
		json.put("titlesFolder", titlesFolder);
		json.put("descriptionsFolder", descriptionsFolder);
		json.put("trackTypesFolder", trackTypesFolder);
		json.put("createdAt", createdAt);
	}

	/**
	 * Reads what {@link #writeInfo} wrote; an unknown mode name throws IllegalArgumentException.
	 */
	void readInfo(JSONObject json) throws JSONException
	{
		title = json.optString("title", null);
		className = json.optString("className", null);
		// The modes are read with getString, so a missing mode key throws JSONException, while a
		// missing string field just reads as null.
		expandMode = Playlist.ExpandMode.valueOf(json.getString("expandMode"));
		shuffleMode = Playlist.ShuffleMode.valueOf(json.getString("shuffleMode"));
		repeatMode = Playlist.RepeatMode.valueOf(json.getString("repeatMode"));
		description = json.optString("description", null);
		author = json.optString("author", null);
		imageUrl = json.optString("imageUrl", null);
		link = json.optString("link", null);
		copyright = json.optString("copyright", null);
		language = json.optString("language", null);
		version = json.optString("version", null);
		flags = json.optString("flags", null);
		trackType = json.optString("trackType", null);
		filesFolder = json.optString("filesFolder", null);
		titlesFolder = json.optString("titlesFolder", null);
		descriptionsFolder = json.optString("descriptionsFolder", null);
		trackTypesFolder = json.optString("trackTypesFolder", null);
		// optLong without a default yields 0 when createdAt is absent or not a number.
		createdAt = json.optLong("createdAt");
	}

}
