package com.mivorio.dev662530.app753284;

/**
 * Forwards lookup events for one item to the activity.
 */
final class TrackLookupListener implements MetadataFetchTask.LookupListener {

    private final Audio270108 activity;
    private final AudioItem item;

    /**
     * Constructor
     *
     * @param activity the activity
     * @param item the item being looked up
     */
    TrackLookupListener(final Audio270108 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLookupComplete(MediaInfo result) {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onLookupError(String message, int code) {
        // Only these two codes are kept, each overwriting any earlier message. All other codes are
        // dropped.
        switch (code) {
            case MetadataFetchTask.ERROR_BAD_NUMBER:
            case MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE:
                activity.lastBadHtml = message;
                break;
        }
    }
}
