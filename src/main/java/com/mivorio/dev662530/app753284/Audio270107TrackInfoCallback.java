package com.mivorio.dev662530.app753284;

/**
 * Fills the track info fields for this item from trackInfo and shows dialog 2.
 */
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
		Audio270107.clearTrackInfo(audio);
		
		audio.trackInfoTitle = item.title;
		// Null trackInfo gives empty strings instead of nulls, so refreshTrackInfoText never gets
		// null for these fields.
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
		
		// Must follow all the assignments and precede showDialog, so the dialog shows the current
		// values.
		Audio270107.refreshTrackInfoText(audio);
		audio.showingTrackInfo = true;
		Audio270107.resetTrackInfoState(audio);
		audio.showDialog(2);
	}
}
