/*
 * Runnable that reports a failed track info fetch on Audio270106: it closes progress dialog 3 and
 * shows a long toast.
 */
package com.mivorio.dev662530.app753284;

import android.widget.Toast;

final class Audio270106TrackInfoFailedRunnable implements Runnable {
    final Audio270106 owner;
    
    Audio270106TrackInfoFailedRunnable(Audio270106 audio) {
	owner = audio;
    }
    
    @Override
    public final void run() {
	// Dialog 3 is removed before the toast appears.
	owner.removeDialog(3);
	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
