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
        audio.onTrackInfoLoaded(item, info);
    }

    @Override
    public final void onLookupError(String badHtml, int code) {
        // Only codes -3 and -1 keep the returned HTML. Every other code is ignored.
        switch (code) {
            case -3:
            case -1:
                audio.lastBadHtml = badHtml;
        }
    }
}
