/*
 * For each start intent it takes the map from the parcel extra, turns it into JSON text, encodes
 * that as UTF-8 and replaces the named private file with it, then broadcasts SAVED or ERROR with
 * the file name. The bytes are built before the file is opened, so a JSONException leaves the old
 * file as it was.
 */
package com.mivorio.dev662530.app753284;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the download cache's index (an AudioCacheMap) to a file in the app's private storage, and broadcasts SAVED,
 * or ERROR when it cannot, with the file's name.
 */
public class AudioCacheSaver extends IntentService
{

	static final String broadcastAction = "com.mivorio.dev662530.app753284.AudioCacheSaver.broadcast";
	static final String extraAudioCache = "com.mivorio.dev662530.app753284.extra.AUDIO_CACHE";
	static final String extraFileName = "com.mivorio.dev662530.app753284.extra.FILENAME";

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String fileName = intent.getStringExtra(extraFileName);
		AudioCacheMap cache = intent.getParcelableExtra(extraAudioCache);
		String result = ".SAVED";
		try
		{
			byte[] bytes = cache.toJson().toString().getBytes("UTF-8");
			OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
			try
			{
				out.write(bytes);
			}
			finally
			{
				// close runs even when write throws, and an IOException from close also turns the
				// result into ERROR.
				out.close();
			}
		}
		catch (IOException | JSONException e)
		{
			e.printStackTrace();
			result = ".ERROR";
		}
		Intent broadcast = new Intent(broadcastAction + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(extraFileName, fileName);
		sendBroadcast(broadcast);
	}

}
