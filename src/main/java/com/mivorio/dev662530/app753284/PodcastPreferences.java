/*
 * Reads the chosen player type from the default shared preferences by its stored name.
 */
package com.mivorio.dev662530.app753284;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's playback settings, read from the app's default preferences.
 */
public class PodcastPreferences
{

	static final String PLAYER_TYPE = "PLAYER_TYPE";

	public static PlayerType getPlayerType(Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to STREAM when nothing is stored; a stored string that names no PlayerType
		// makes valueOf throw IllegalArgumentException.
		return PlayerType.valueOf(preferences.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
	}

}
