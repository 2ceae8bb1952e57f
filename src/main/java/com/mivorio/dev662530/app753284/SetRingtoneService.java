/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, folder and
 * type extras, copies the track's bytes into a public folder picked by type, inserts a media-store
 * row flagged for that type, and makes the row's URI the system default. Any IOException or
 * RuntimeException along the way, including a missing item extra, ends in the ERROR broadcast
 * instead.
 */
package com.mivorio.dev662530.app753284;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies it to the matching public folder,
 * adds it to the media store and makes it the default sound of its type. Reports RINGTONE_SET or
 * ERROR by broadcast.
 */
public class SetRingtoneService extends IntentService
{
	private static final String NAME = "com.mivorio.dev662530.app753284.SetRingtoneService";
	public static final String EXTRA_AUDIO_ITEM = NAME + ".AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = NAME + ".AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = NAME + ".RINGTONE_TYPE";
	public static final String ACTION_RINGTONE_SET = NAME + ".RINGTONE_SET";
	public static final String ACTION_ERROR = NAME + ".ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without the extra the type is TYPE_RINGTONE; any value other than TYPE_ALARM or
		// TYPE_NOTIFICATION also lands in the ringtones folder.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		try
		{
			// The file name is everything after the last '/': "a/b/tone.wav" gives "tone.wav". A
			// uri with no slash gives lastIndexOf -1, so the whole uri is kept.
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
			// The result of mkdirs is not checked; if the folder cannot be made, the
			// FileOutputStream below fails and the catch reports ERROR.
			dir.mkdirs();
			File file = new File(dir, name);
			try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				// read returns -1 at the end of the stream, which stops the loop; both streams
				// close before the media-store insert runs.
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			sendBroadcast(new Intent(ACTION_RINGTONE_SET).addCategory(Intent.CATEGORY_DEFAULT));
		}
		catch (IOException | RuntimeException e)
		{
			sendBroadcast(new Intent(ACTION_ERROR).addCategory(Intent.CATEGORY_DEFAULT));
		}
	}

	/** The track's bytes: an asset in the playlist's folder, a URL or a file. */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		if (item.isRemote())
			return new URL(item.uri).openStream();
		return new FileInputStream(item.uri);
	}
}
