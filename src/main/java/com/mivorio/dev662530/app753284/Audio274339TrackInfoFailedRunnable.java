/*
 * Runs when track info could not be fetched, and tells the user with a long toast showing
 * unable_to_get_track_info.
 */
package com.mivorio.dev662530.app753284;

import android.widget.Toast;

final class Audio274339TrackInfoFailedRunnable implements Runnable {
    final Audio274339 audio;

    Audio274339TrackInfoFailedRunnable(Audio274339 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
