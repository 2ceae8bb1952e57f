package com.mivorio.dev662530.app753284;

/**
 * Shows only the item's own title and description, with no lookup data.
 */
final class Audio270107ShowTrackInfoRunnable implements Runnable
{
	final Audio270107	audio;
	final AudioItem		item;
	
	Audio270107ShowTrackInfoRunnable(Audio270107 aAudio, AudioItem aItem)
	{	
		audio = aAudio;
		item = aItem;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		
		Audio270107.clearTrackInfoTask(audio);
		// Here clearPendingItem comes before the fields are filled. In Audio270107TrackInfoCallback it
		// comes after showingTrackInfo is set.
		Audio270107.clearPendingItem(audio);
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio270107.resetTrackInfoScroll(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
