/*
 * Shows dialog 2 for one item using only its title and description. It first removes dialog 3,
 * clears the task and pending item, blanks the other info fields and resets scroll.
 */
package com.mivorio.dev662530.app753284;

final class Audio274339ShowTrackInfoRunnable implements Runnable {
    final Audio274339 audio;
    final AudioItem item;

    Audio274339ShowTrackInfoRunnable(Audio274339 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
