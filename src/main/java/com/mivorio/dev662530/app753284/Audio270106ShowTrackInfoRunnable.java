/*
 * Runnable posted to show the track info dialog for one AudioItem of Audio270106 when no metadata
 * is used. It closes progress dialog 3 and calls the owner's helpers for the pending state and the
 * info dialog. It then fills the info fields from the item, resets the scroll through the owner's
 * helper and opens dialog 2.
 */
package com.mivorio.dev662530.app753284;

final class Audio270106ShowTrackInfoRunnable implements Runnable {
    final Audio270106 owner;
    final AudioItem item;
    
    Audio270106ShowTrackInfoRunnable(Audio270106 audio, AudioItem item) {
        owner = audio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Fills the same fields with only the item's title and description, with artist, album,
        // year and shoutcast left blank.
        owner.removeDialog(3);
        Audio270106.clearPendingTrackInfo(owner);
        Audio270106.removeTrackInfoDialog(owner);
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        Audio270106.resetTrackInfoScroll(owner);
        // Set before dialog 2 is shown, matching the path that has track info.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
