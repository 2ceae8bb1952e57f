/*
 * Runnable that opens the track info dialog for one captured AudioItem of Audio270099 with no
 * fetched metadata. When run, it closes progress dialog 3 and clears the activity's task and
 * pending item, so no fetch is still counted as running. It then fills the info fields from the
 * item alone and shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev662530.app753284;

// Referenced classes of package com.mivorio.dev662530.app753284:
//            Audio270099, AudioItem

final class Audio270099ShowTrackInfoRunnable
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
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoAlbum = "";
        audio.trackInfoArtist = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The flag is set even though no track info was fetched.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio270099ShowTrackInfoRunnable(Audio270099 audio270099, AudioItem audioitem)
    {
        audio = audio270099;
        item = audioitem;
    }
}
