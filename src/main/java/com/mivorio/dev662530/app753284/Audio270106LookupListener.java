/*
 * Binds a MetadataFetchTask lookup to the Audio270106 owner and the AudioItem it was started for.
 * Both are fixed at construction, so the completion callback can pass the item back with the
 * MediaInfo, and the error callback records on that same owner.
 */
package com.mivorio.dev662530.app753284;

/**
 * Forwards metadata lookup results for one item to its owner.
 */
final class Audio270106LookupListener implements MetadataFetchTask.LookupListener {
    final Audio270106 owner;
    final AudioItem item;
    
    Audio270106LookupListener(Audio270106 audio, AudioItem item) {
	owner = audio;
	this.item = item;
    }
    
    @Override
    public final void onLookupComplete(MediaInfo mediaInfo) {
	owner.showTrackInfo(item, mediaInfo);
    }
    
    @Override
    public final void onLookupError(String message, int code) {
	switch (code) {
	// For these two error codes only, the message is kept in lastBadHtml. Other codes are ignored.
	case MetadataFetchTask.ERROR_BAD_NUMBER:
	case MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE:
	    owner.lastBadHtml = message;
	    break;
	default:
	    break;
	}
    }
}
