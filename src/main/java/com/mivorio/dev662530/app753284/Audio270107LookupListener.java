/*
 * Passes a finished metadata lookup for one item to Audio270107.showTrackInfoDialog. On error, it
 * keeps the bad HTML in audio.lastBadHtml only for the bad-number and not-a-status-page codes and
 * ignores every other code.
 */
package com.mivorio.dev662530.app753284;

final class Audio270107LookupListener implements MetadataFetchTask.LookupListener
{
	final Audio270107	audio;
	final AudioItem		item;
	
	Audio270107LookupListener(Audio270107 aAudio, AudioItem aItem)
	{	
		audio = aAudio;
		item = aItem;
	}

	@Override
	public final void onLookupComplete(MediaInfo result)
	{
		Audio270107.showTrackInfoDialog(audio, item, result);
	}

	@Override
	public final void onLookupError(String lastBadHtmlContent, int code)
	{
        switch (code)
        {
        case MetadataFetchTask.ERROR_BAD_NUMBER:
        case MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE:
        	audio.lastBadHtml = lastBadHtmlContent;
        	break;
        default:
        	break;
        }
	}
}
