package com.mivorio.dev662530.app753284;

// Referenced classes of package com.mivorio.dev662530.app753284:
//            Audio270099, AudioItem

final class Audio270099$18
    implements Runnable
{

    final Audio270099 audio;
    final AudioItem item;

    /**
     * Fallback with no lookup result. Only the item's title and description are shown, and every
     * other field is blanked.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio270099.access$5100(audio);
        Audio270099.access$5300(audio);
        audio.trackTitle = item.title;
        audio.trackAlbum = "";
        audio.trackArtist = "";
        audio.trackYear = "";
        audio.trackGenre = "";
        audio.trackDescription = item.description;
        // The flag is set even though no track info was fetched.
        Audio270099.access$4900(audio);
        audio.trackInfoRequested = true;
        audio.showDialog(2);
    }

    Audio270099$18(Audio270099 audio270099, AudioItem audioitem)
    {
        audio = audio270099;
        item = audioitem;
    }
}
