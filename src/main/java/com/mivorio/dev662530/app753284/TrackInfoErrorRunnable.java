package com.mivorio.dev662530.app753284;

import android.widget.Toast;

/**
 * A runnable that shows a message that the track info could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
    private final Audio270108 activity;

    /**
     * Constructor
     *
     * @param mainActivity the main activity
     */
    TrackInfoErrorRunnable(final Audio270108 mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void run() {
        // Unlike the other two outcomes, dialog 2 is not shown and the info fields keep their
        // previous values.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
