/*
 * Receives the result of a metadata lookup for one audio item: a completed lookup is passed to the
 * owner's showTrackInfo, and certain errors keep their message on the owner.
 */
package com.mivorio.dev662530.app753284;

final class LookupCallback implements MetadataFetchTask.LookupListener {
    final Audio270104 owner;
    final AudioItem item;

    LookupCallback(Audio270104 audio270104, AudioItem audioItem) {
        owner = audio270104;
        item = audioItem;
    }

    @Override
    public final void onLookupError(String message, int code) {
        // Only these error codes keep the message
        switch (code) {
            case MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE, MetadataFetchTask.ERROR_BAD_NUMBER:
                // Any other error code is dropped without changing the owner.
                owner.lastBadHtml = message;
                break;
        }
    }

    @Override
    public final void onLookupComplete(MediaInfo loadresult) {
        // The item captured at construction goes along with the result, so the owner knows which
        // item the lookup was for.
        owner.showTrackInfo(item, loadresult);
    }
}
