/*
 * Runs each start intent on the IntentService worker thread: it reads the file named by the file
 * name extra, parses its text as a JSON array into an AudioCacheMap and broadcasts that map with
 * the LOADED action. The file name is always sent back with the result, so a receiver can tell
 * which load finished.
 */
package com.mivorio.dev662530.app753284;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the download cache's index from a file in the app's private storage, and broadcasts LOADED with it (an empty
 * index if there is no file yet), or ERROR when the file cannot be read, with the file's name.
 */
public class AudioCacheLoader extends IntentService
{

	static final String broadcastAction = "com.mivorio.dev662530.app753284.AudioCacheLoader.broadcast";
	static final String extraAudioCache = "com.mivorio.dev662530.app753284.extra.AUDIO_CACHE";
	static final String extraFileName = "com.mivorio.dev662530.app753284.extra.FILENAME";

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(extraFileName);
		// The intent starts as LOADED and the catch switches it to ERROR, so one intent serves
		// both outcomes; an ERROR broadcast carries no map.
		Intent broadcast = new Intent(broadcastAction + ".LOADED");
		try
		{
			broadcast.putExtra(extraAudioCache, read(fileName));
		}
		catch (IOException | JSONException e)
		{
			e.printStackTrace();
			broadcast.setAction(broadcastAction + ".ERROR");
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(extraFileName, fileName);
		sendBroadcast(broadcast);
	}

	private AudioCacheMap read(String fileName) throws IOException, JSONException
	{
		InputStream in;
		try
		{
			in = openFileInput(fileName);
		}
		catch (FileNotFoundException e)
		{
			// Nothing saved yet: the cache starts empty.
			return new AudioCacheMap();
		}
		// The missing-file case returns early above; unreadable text, bad JSON or a missing key
		// throws here and ends as ERROR.
		return AudioCacheMap.fromJson(new JSONArray(AppUtils.readText(in)));
	}

}
