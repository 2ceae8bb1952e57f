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
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
