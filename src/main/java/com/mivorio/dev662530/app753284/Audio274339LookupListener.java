/*
 * Passes a metadata lookup result for one AudioItem back to its Audio274339. On two specific error
 * codes it also keeps the returned HTML in lastBadHtml.
 */
package com.mivorio.dev662530.app753284;

final class Audio274339LookupListener implements MetadataFetchTask.LookupListener {
    final Audio274339 audio;
    final AudioItem item;

    Audio274339LookupListener(Audio274339 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLookupComplete(MediaInfo info) {
        // The stored item is handed back with the result, so the activity knows which track the
        // info belongs to.
        audio.onTrackInfoLoaded(item, info);
    }

    @Override
    public final void onLookupError(String badHtml, int code) {
        // Only these two codes keep the returned HTML. Every other code is ignored.
        switch (code) {
            case MetadataFetchTask.ERROR_BAD_NUMBER:
            case MetadataFetchTask.ERROR_NOT_A_STATUS_PAGE:
                audio.lastBadHtml = badHtml;
        }
    }
}
