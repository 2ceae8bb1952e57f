/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev662530.app753284;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio270104 owner;

    TrackInfoErrorTask(Audio270104 audio270104) {
        owner = audio270104;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
