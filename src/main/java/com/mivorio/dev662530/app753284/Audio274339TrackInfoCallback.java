/*
 * Receives fetched track info for one item and opens dialog 2 with it. Before that, it removes
 * dialog 3, clears the task and pending item, and resets scroll to the top.
 */
package com.mivorio.dev662530.app753284;

final class Audio274339TrackInfoCallback implements TrackInfoCallback {
    final Audio274339 audio;
    final AudioItem item;

    Audio274339TrackInfoCallback(Audio274339 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoTitle = item.title;
        // A null trackInfo is not treated as an error: dialog 2 still opens, with blank artist,
        // album and year.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}
