/*
 * Ties one Audio270103 activity and one AudioItem to a MetadataFetchTask lookup. Both are fixed
 * when the listener is built, so a completed lookup hands back the exact item it was started for
 * together with the MediaInfo. The error path records the message on that same activity for two of
 * the error codes and drops all others.
 */
package com.mivorio.dev662530.app753284;

// Referenced classes of package com.mivorio.dev662530.app753284:
//            MetadataFetchTask, Audio270103, AudioItem, MediaInfo

final class Audio270103LookupListener
    implements MetadataFetchTask.LookupListener
{

    /**
     * Never reassigned, so every callback from this listener acts on the activity that created it.
     */
    final Audio270103 audio;
    final AudioItem item;

    @Override
    public final void onLookupComplete(MediaInfo mediainfo)
    {
        // The captured item is passed along with the result, so the lookup result stays tied to
        // the item that requested it.
        audio.showTrackInfo(item, mediainfo);
    }

    @Override
    public final void onLookupError(String message, int code)
    {
        // Only ERROR_BAD_NUMBER and ERROR_NOT_A_STATUS_PAGE keep the message on the activity. Every
        // other code returns without recording anything.
        switch (code)
        {
        default:
            return;

        case MetadataFetchTask.ERROR_BAD_NUMBER: 
        case MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE: 
            audio.lastBadHtml = message;
            break;
        }
    }

    Audio270103LookupListener(Audio270103 audio270103, AudioItem audioitem)
    {
        audio = audio270103;
        item = audioitem;
    }
}
