package com.mivorio.dev662530.app753284;

// Referenced classes of package com.mivorio.dev662530.app753284:
//            TrackInfoCallback, Audio270099, AudioItem, TrackInfo

final class Audio270099$17
    implements TrackInfoCallback
{

    final Audio270099 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio270099.access$5100(audio);
        audio.trackTitle = item.title;
        // A null result still opens dialog 2. Album, artist and year are blanked so values from an
        // earlier track do not carry over.
        if(trackinfo != null)
        {
            audio.trackAlbum = trackinfo.album;
            audio.trackArtist = trackinfo.artist;
            audio.trackYear = trackinfo.year;
        } else
        {
            audio.trackAlbum = "";
            audio.trackArtist = "";
            audio.trackYear = "";
        }
        // Genre is always cleared, even when track info arrived.
        audio.trackGenre = "";
        audio.trackDescription = item.description;
        Audio270099.access$4900(audio);
        // Set on both the success and the null path.
        audio.trackInfoRequested = true;
        Audio270099.access$5300(audio);
        audio.showDialog(2);
    }

    Audio270099$17(Audio270099 audio270099, AudioItem audioitem)
    {
        audio = audio270099;
        item = audioitem;
    }
}
