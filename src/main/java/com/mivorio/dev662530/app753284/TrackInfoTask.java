package com.mivorio.dev662530.app753284;

import android.os.AsyncTask;

/**
 * The cancellable fetch of one track's info that a screen keeps while it waits: the supertype of
 * MetadataFetchTask, AssetTrackInfoTask and FileInfoTask. Results arrive on the main thread; a task
 * cancelled before it finishes delivers nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
