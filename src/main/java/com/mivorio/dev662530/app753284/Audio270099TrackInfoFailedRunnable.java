/*
 * Runnable that ends a failed track info fetch on Audio270099: it closes progress dialog 3 and
 * shows a long toast saying the track info could not be had.
 */
package com.mivorio.dev662530.app753284;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev662530.app753284:
//            Audio270099

final class Audio270099TrackInfoFailedRunnable
    implements Runnable
{

    final Audio270099 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio270099TrackInfoFailedRunnable(Audio270099 audio270099)
    {
        audio = audio270099;
    }
}
