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
    public final void onLookupError(String string, int i) {
	switch (i) {
	// For error codes -3 and -1 only, the string is kept in lastBadHtml. Other codes are ignored.
	case -3:
	case -1:
	    owner.lastBadHtml = string;
	    break;
	default:
	    break;
	}
    }
}
