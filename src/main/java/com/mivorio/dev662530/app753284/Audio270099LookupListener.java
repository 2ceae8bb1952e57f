package com.mivorio.dev662530.app753284;

// Referenced classes of package com.mivorio.dev662530.app753284:
//            MetadataFetchTask, Audio270099, AudioItem, MediaInfo

final class Audio270099LookupListener
    implements MetadataFetchTask.LookupListener
{

    final Audio270099 audio;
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
        // Only codes -3 and -1 keep the message on the activity. Every other code returns without
        // recording anything.
        switch (code)
        {
        default:
            return;

        case -3: 
        case -1: 
            audio.lastBadHtml = message;
            break;
        }
    }

    Audio270099LookupListener(Audio270099 audio270099, AudioItem audioitem)
    {
        audio = audio270099;
        item = audioitem;
    }
}
