/*
 * When track info arrives, removes dialog 3, clears the track-info task and fills the audio
 * object's track-info fields. Title and description come from the item and artist, album and year
 * from trackInfo, while the Shoutcast field is always emptied. It then resets the scroll, marks
 * track info as showing, clears the pending item and shows dialog 2.
 */
package com.mivorio.dev662530.app753284;

final class Audio270107TrackInfoCallback implements TrackInfoCallback
{
	final Audio270107	audio;
	final AudioItem		item;
	
	Audio270107TrackInfoCallback(Audio270107 aAudio, AudioItem aItem)
	{	
		audio = aAudio;
		item = aItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
        audio.removeDialog(3);
		Audio270107.clearTrackInfoTask(audio);
		
		audio.trackInfoTitle = item.title;
		// Null trackInfo gives empty strings instead of nulls, so these fields are never null.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio270107.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		Audio270107.clearPendingItem(audio);
		audio.showDialog(2);
	}
}
