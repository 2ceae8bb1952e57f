/*
 * Removes dialog 3 from the held Audio270107 and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev662530.app753284;

import android.widget.Toast;

final class Audio270107ErrorRunnable implements Runnable
{
	final Audio270107	audio;
	
	Audio270107ErrorRunnable(Audio270107 aAudio)
	{	audio = aAudio;
	}
	
	@Override
	public final void run()
	{
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
