package com.mivorio.dev662530.app753284;

/**
 * Fills the activity's track info fields from a lookup result and then shows dialog 2.
 */
final class TrackInfoLoadCallback implements TrackInfoCallback {
    private final Audio270108 activity;
    private final AudioItem item;

    /**
     * Constructor
     *
     * @param mainActivity the main activity
     * @param trackItem the item whose info is shown
     */
    TrackInfoLoadCallback(final Audio270108 mainActivity, final AudioItem trackItem) {
        activity = mainActivity;
        item = trackItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo info) {
        // Dialog 3 is removed and the finished task is cleared before any field is touched.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.trackInfoTitle = item.title;
        // A null result still shows the item, with empty artist, album and year.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Fields are refreshed and the ready flag is set before showDialog, so the dialog opens
        // with this item's values.
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.clearPendingItem();
        activity.showDialog(2);
    }
}
