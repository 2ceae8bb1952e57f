/*
 * Clears and refills the owner's track info fields from one audio item and shows dialog 2; any
 * earlier lookup state and dialogs are removed first.
 */
package com.mivorio.dev662530.app753284;

final class ShowTrackDialogTask implements Runnable {
    final Audio270104 owner;
    final AudioItem item;

    ShowTrackDialogTask(Audio270104 audio270104, AudioItem audioItem) {
        owner = audio270104;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio270104.resetTrackInfoLookup(owner);
        Audio270104.removeTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast text are set to empty strings so values from a
        // previous track do not appear.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll is reset before showDialog(2), so the new track's info starts at the top.
        Audio270104.resetTrackInfoScroll(owner);
        // The flag is set before showDialog, so code that runs while the dialog is created already
        // sees it as true.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
