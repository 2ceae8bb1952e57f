package com.mivorio.dev662530.app753284;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev662530.app753284:
//            Audio270103

final class Audio270103TrackInfoFailedRunnable
    implements Runnable
{

    final Audio270103 audio;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        // Dialog 3 is removed before the toast. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    Audio270103TrackInfoFailedRunnable(Audio270103 audio270103)
    {
        audio = audio270103;
    }
}
