/*
 * Handles a track info result: it fills the owner's fields from the result and the item, resets
 * the lookup and scroll state, and shows dialog 2.
 */
package com.mivorio.dev662530.app753284;

final class TrackResultHandler implements TrackInfoCallback {
    final Audio270104 owner;
    final AudioItem item;

    TrackResultHandler(Audio270104 audio270104, AudioItem audioItem) {
        this.owner = audio270104;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Audio270104.resetTrackInfoLookup(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // and only the title and description filled.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared here, whatever the result holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll is reset before showDialog(2), so this track's info starts at the top.
        Audio270104.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // The old track info dialog is removed only after the fields are filled, just before
        // dialog 2 is shown.
        Audio270104.removeTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
