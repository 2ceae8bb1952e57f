package com.mivorio.dev662530.app753284;

/**
 * A runnable that shows the track info dialog without looked-up details.
 */
final class TrackInfoFallbackRunnable implements Runnable {
    private final Audio270108 activity;
    private final AudioItem item;

    /**
     * Constructor
     *
     * @param mainActivity the main activity
     * @param item the item to display
     */
    TrackInfoFallbackRunnable(final Audio270108 mainActivity, final AudioItem item) {
        activity = mainActivity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Reaches the same end state as a lookup with a null result.
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.clearPendingItem();
        // Only the title and description come from the item. All looked-up fields are left empty.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Fields and the ready flag are set before the dialog is shown, so it opens with this
        // item's values.
        activity.updateTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
