/*
 * Handles a finished track info load for one captured AudioItem on Audio270106. Title and
 * description always come from the item, and artist, album and year come from the TrackInfo when
 * one arrived. The owner's removeTrackInfoDialog helper is called right before showDialog(2),
 * after every field has been filled.
 */
package com.mivorio.dev662530.app753284;

final class Audio270106TrackInfoCallback implements TrackInfoCallback {
    final Audio270106 owner;
    final AudioItem item;
    
    Audio270106TrackInfoCallback(Audio270106 audio, AudioItem item) {
	owner = audio;
	this.item = item;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
	// Dialog 3 is removed and pending track info cleared before the fields are filled.
	owner.removeDialog(3);
	Audio270106.clearPendingTrackInfo(owner);
	owner.trackInfoTitle = this.item.title;
	// With no track info, artist, album and year are blanked so stale values are not shown.
	if (trackInfo != null) {
	    owner.trackInfoArtist = trackInfo.artist;
	    owner.trackInfoAlbum = trackInfo.album;
	    owner.trackInfoYear = trackInfo.year;
	} else {
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	}
	// Always blank on this path.
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = this.item.description;
	// The scroll is reset before the flag is set and dialog 2 is shown.
	Audio270106.resetTrackInfoScroll(owner);
	owner.showingTrackInfo = true;
	Audio270106.removeTrackInfoDialog(owner);
	owner.showDialog(2);
    }
}
