/*
 * Receives the result of a track info load for one captured AudioItem and shows it on the
 * Audio270099 activity. It closes progress dialog 3 and clears the task. Album, artist and year
 * are copied from the TrackInfo when one arrived, while title and description always come from the
 * item. It then opens dialog 2 at scroll offset 0.
 */
package com.mivorio.dev662530.app753284;

// Referenced classes of package com.mivorio.dev662530.app753284:
//            TrackInfoCallback, Audio270099, AudioItem, TrackInfo

final class Audio270099TrackInfoCallback
    implements TrackInfoCallback
{

    final Audio270099 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null result still opens dialog 2. Album, artist and year are blanked so values from an
        // earlier track do not carry over.
        if(trackinfo != null)
        {
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoAlbum = "";
            audio.trackInfoArtist = "";
            audio.trackInfoYear = "";
        }
        // The stream status text is always cleared, even when track info arrived.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set on both the success and the null path.
        audio.showingTrackInfo = true;
        // Cleared just before showDialog(2), so once the dialog is up no item is still waiting for
        // its info.
        audio.pendingItem = null;
        audio.showDialog(2);
    }

    Audio270099TrackInfoCallback(Audio270099 audio270099, AudioItem audioitem)
    {
        audio = audio270099;
        item = audioitem;
    }
}
