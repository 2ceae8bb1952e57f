/*
 * Keeps an in-memory map of audio cache entries keyed by URL, delegates every CacheBinding call to
 * that map, and coordinates three helper services: a loader that reads a cache file into a map, a
 * saver that writes the map to a file, and a file downloader. The helpers are started with
 * explicit intents, and their results come back through three registered broadcast receivers.
 * Those receivers update the shared fields for the current, loading, saving and pending file names
 * and the store, then rebroadcast app-level AudioCache events. To switch cache files, queueLoad
 * saves the current file and records the target as pending, and the saver receiver starts the load
 * once the save ends. onCreate must run first to register the receivers; onDestroy unregisters
 * them, requests a final save and drops the store.
 */
package com.mivorio.dev662530.app753284;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev662530.app753284.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheBinding {

    /**
     * Each branch acts only when the broadcast's file name equals mLoadingFileName, so a late
     * reply for a load that is no longer current is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app753284.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.FILENAME");
                if (fileName != null && fileName.equals(mLoadingFileName)) {
                    mCacheFileName = fileName;
                    // The parcelled AudioCacheMap from the loader replaces the whole store, and
                    // the previous map and its listener are discarded.
                    mCacheStore = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev662530.app753284.extra.AUDIO_CACHE");
                    if (fileName.equals(mPendingFileName)) {
                        mPendingFileName = "";
                    }
                    // The listener set in onCreate belonged to the replaced map, so the new map
                    // needs its own; without it, status changes in the loaded entries would
                    // neither be broadcast nor reach mListener.
                    mCacheStore.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String fullFileName, CacheStatus status) {
                            broadcastStatusChange(fullFileName, status);
                            if (mListener != null) {
                                mListener.onStatusChanged(fullFileName, status);
                            }
                        }
                    });
                    broadcastLoaded(fileName);
                    mIsLoading = false;
                    mLoadingFileName = "";
                }
            } else if ("com.mivorio.dev662530.app753284.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.FILENAME");
                // A cancelled or failed load leaves mCacheFileName and the existing store
                // untouched; only the loading state is cleared.
                if (fileName != null && fileName.equals(mLoadingFileName)) {
                    broadcastCancelled(fileName);
                    mIsLoading = false;
                    mLoadingFileName = "";
                }
            } else if ("com.mivorio.dev662530.app753284.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.FILENAME");
                if (fileName != null && fileName.equals(mLoadingFileName)) {
                    broadcastError();
                    mIsLoading = false;
                    mLoadingFileName = "";
                }
            }
        }
    }

    /**
     * All three outcomes clear the saving state and then start any pending load, so a switch to
     * another cache file goes ahead even when the save of the current one was cancelled or failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app753284.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.FILENAME");
                if (fileName != null && fileName.equals(mSavingFileName)) {
                    broadcastSaved(fileName);
                    mIsSaving = false;
                    mSavingFileName = "";
                    // Example: the current file is "a.dat" and queueLoad("b.dat") sets pending to
                    // "b.dat" and saves "a.dat"; on SAVED for "a.dat", startLoad("b.dat") runs and
                    // pending is emptied.
                    if (mPendingFileName != null && mPendingFileName.length() > 0) {
                        startLoad(mPendingFileName);
                        // startLoad already empties pending when it starts that file; this also
                        // empties it when startLoad skipped the request because the same file was
                        // already loading.
                        mPendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev662530.app753284.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.FILENAME");
                if (fileName != null && fileName.equals(mSavingFileName)) {
                    broadcastCancelled(fileName);
                    mIsSaving = false;
                    mSavingFileName = "";
                    if (mPendingFileName != null && mPendingFileName.length() > 0) {
                        startLoad(mPendingFileName);
                        mPendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev662530.app753284.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.FILENAME");
                if (fileName != null && fileName.equals(mSavingFileName)) {
                    broadcastError();
                    mIsSaving = false;
                    mSavingFileName = "";
                    if (mPendingFileName != null && mPendingFileName.length() > 0) {
                        startLoad(mPendingFileName);
                        mPendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Outcomes are matched by source URL, and only entries already in the store are updated;
     * broadcasts for unknown URLs change nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
		public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app753284.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (mCacheStore.contains(url)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.TO_PATH");
                        mCacheStore.setStatus(url, CacheStatus.DOWNLOADING);
                        broadcastDownloading(url, toPath);
                    }
                }
            }
            // This is a separate if rather than an else-if, but an intent carries one action, so
            // at most one branch runs.
            if ("com.mivorio.dev662530.app753284.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (mCacheStore.contains(url)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.TO_PATH");
                        // Marking the entry downloaded lets a later download() without force
                        // answer from the cache, as long as the file still exists.
                        mCacheStore.setDownloaded(url, true);
                        mCacheStore.setStatus(url, CacheStatus.DOWNLOADED);
                        // The autoplay flag travels from the download request through the
                        // downloader and back into the DOWNLOADED broadcast.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev662530.app753284.extra.AUTOPLAY", false);
                        broadcastDownloaded(url, toPath, autoplay);
                    }
                }
            } else if ("com.mivorio.dev662530.app753284.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (mCacheStore.contains(url)) {
                        // A cancelled download only updates the entry's status; no dedicated
                        // AudioCache broadcast is sent for it.
                        mCacheStore.setStatus(url, CacheStatus.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev662530.app753284.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (mCacheStore.contains(url)) {
                        mCacheStore.setStatus(url, CacheStatus.ERROR);
                        String errorMsg = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.ERROR_MESSAGE");
                        // A non-empty message from the downloader is forwarded; otherwise the
                        // generic error broadcast is sent, which carries an empty FILE extra and
                        // no message.
                        if (errorMsg != null && errorMsg.length() > 0) {
                            broadcastError(errorMsg);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the cache file whose contents are in mCacheStore. It is set only by a LOADED
     * broadcast, and queueLoad treats empty as "nothing to save first".
     */
    private String mCacheFileName = "";
    private boolean mIsLoading;
    private boolean mIsSaving;
    /**
     * File name of the load in flight, which loader replies are compared against; it is empty when
     * idle and null until onCreate sets it.
     */
    private String mLoadingFileName;
    private CacheListener mListener;
    private AudioCacheLoaderReceiver mLoaderReceiver;
    /**
     * File to load once the running save finishes; empty means nothing is queued.
     */
    private String mPendingFileName = "";
    /**
     * Target of all delegated calls. It is replaced on each load and set to null in onDestroy,
     * which is why the delegating methods check it for null.
     */
    private CacheBinding mCacheStore = new AudioCacheMap();
    private final Handler mHandler = new Handler();
    private AudioCacheSaverReceiver mSaverReceiver;
    /**
     * File name of the save in flight, which saver replies are compared against; it is empty when
     * idle.
     */
    private String mSavingFileName;
    private FileDownloaderReceiver mDownloaderReceiver;

    
    /**
     * The whole store is sent to the saver as a parcel. The call is skipped for an empty name, a
     * null store, or a file already being saved, so repeated requests do not start a second save
     * of the same file.
     */
    private void startSave(String cacheFileName) {
        if (cacheFileName != null
                && cacheFileName.length() > 0
                && mCacheStore != null
                && !cacheFileName.equals(mSavingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The cast holds because every assignment to mCacheStore in this class is an
            // AudioCacheMap.
            intent.putExtra("com.mivorio.dev662530.app753284.extra.AUDIO_CACHE", (AudioCacheMap) mCacheStore);
            intent.putExtra("com.mivorio.dev662530.app753284.extra.FILENAME", cacheFileName);
            // The saving state is set before startService so that the saver's reply finds a
            // matching mSavingFileName.
            mIsSaving = true;
            mSavingFileName = cacheFileName;
            startService(intent);
        }
    }

    /**
     * The delegating getters return neutral values (an empty item, "", false, NONE) once onDestroy
     * has nulled the store.
     */
    @Override
    public final CacheItem getItem(String url) {
        return mCacheStore != null ? mCacheStore.getItem(url) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirPath() {
        return mCacheStore != null ? mCacheStore.getCacheDirPath() : "";
    }

    /**
     * A single listener, which is replaced on each call, receives every status change alongside
     * the STATUS_CHANGE broadcast.
     */
    @Override
    public final void setListener(CacheListener listener) {
        mListener = listener;
    }

    @Override
    public final void setProgress(String url, int progress) {
        if (mCacheStore != null) {
            mCacheStore.setProgress(url, progress);
        }
    }

    @Override
    public final void setProgressStatus(String fromUri, int progress, CacheStatus status) {
        if (mCacheStore != null) {
            mCacheStore.setProgressStatus(fromUri, progress, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheStatus status) {
        if (mCacheStore != null) {
            mCacheStore.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setFilePath(String url, String toPath) {
        if (mCacheStore != null) {
            mCacheStore.setFilePath(url, toPath);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean isDownloaded) {
        if (mCacheStore != null) {
            mCacheStore.setDownloaded(fromUri, isDownloaded);
        }
    }

    /**
     * Returns true when the file is already cached or a download was dispatched. It returns false
     * for a null store, an empty URL, or when CachePreferences reports the cache unavailable.
     * Example: with force false, isDownloaded true and the file on disk, the status becomes READY
     * and ALREADY_IN_CACHE is sent; if the file was removed from disk, the code falls through and
     * downloads it again.
     */
    public final boolean download(String url, boolean force, boolean autoplay) {
        if (mCacheStore != null
                && url != null
                && url.length() > 0) {
            if (!force && mCacheStore.isDownloaded(url)) {
                // Check if the file has already been downloaded
                // If so, report it as already in the cache instead of downloading it again.
                String toPath = mCacheStore.getPath(url);
                if (new File(toPath).exists()) {
                    mCacheStore.setStatus(url, CacheStatus.READY);
                    broadcastAlreadyInCache(url, toPath, autoplay);
                    return true;
                }
            }
            // Otherwise, start the download
            if (CachePreferences.isCacheAvailable()) {
                // An entry stays QUEUED until the downloader broadcasts DOWNLOADING;
                // cancelDownload does not act on QUEUED entries.
                mCacheStore.setStatus(url, CacheStatus.QUEUED);
                // Creates the cache directory, including its parents, before the downloader writes
                // there; the boolean result is not used.
                new File(mCacheStore.getCacheDirPath()).mkdirs();
                // A fresh target path is generated and stored on the entry, and TO_PATH is then
                // read back from the store.
                String path = mCacheStore.createFilePath(url);
                mCacheStore.setFilePath(url, path);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev662530.app753284.extra.TO_PATH", mCacheStore.getPath(url));
                intent.putExtra("com.mivorio.dev662530.app753284.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev662530.app753284.extra.AUTOPLAY", autoplay);
                // force only decides whether the cache check above runs; the downloader is always
                // told not to overwrite.
                intent.putExtra("com.mivorio.dev662530.app753284.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev662530.app753284.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * The generic error carries an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app753284.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev662530.app753284.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so receivers can turn it back with CacheStatus.valueOf.
     */
    final void broadcastStatusChange(String url, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app753284.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev662530.app753284.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev662530.app753284.extra.FILE", url);
        sendBroadcast(intent);
    }

    @Override
	public final boolean contains(String url) {
        return mCacheStore != null ? mCacheStore.contains(url) : false;
    }

    @Override
	public final boolean isDownloaded(String url) {
        return mCacheStore != null ? mCacheStore.isDownloaded(url) : false;
    }

    @Override
	public final CacheStatus getStatus(String url) {
        return mCacheStore != null ? mCacheStore.getStatus(url) : CacheStatus.NONE;
    }

    @Override
	public final String getPath(String url) {
        return mCacheStore != null ? mCacheStore.getPath(url) : "";
    }

    @Override
	public final String getFileName(String fromUrl) {
        return mCacheStore != null ? mCacheStore.getFileName(fromUrl) : "";
    }

    @Override
	public final String createFilePath(String fromUrl) {
        return mCacheStore != null ? mCacheStore.createFilePath(fromUrl) : "";
    }
    
    /**
     * Skipped for an empty name, a null store, or a file that is already loading. The loading
     * state is set before startService so that the loader's reply matches.
     */
    final void startLoad(String cacheFileName) {
        if (cacheFileName != null
                && cacheFileName.length() > 0
                && mCacheStore != null
                && !cacheFileName.equals(mLoadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev662530.app753284.extra.FILENAME", cacheFileName);
            mIsLoading = true;
            mLoadingFileName = cacheFileName;
            startService(intent);
            if (cacheFileName.equals(mPendingFileName)) {
                mPendingFileName = "";
            }
        }
    }

    /**
     * The caller must pass a non-null name; an empty one is ignored. Example: with no current
     * file, "b.dat" loads directly. With current "a.dat", "b.dat" becomes pending and "a.dat" is
     * saved first. Requesting "a.dat" again just drops any pending file.
     */
    public final void queueLoad(String cacheFileName) {
        if (cacheFileName.length() > 0) {
            if (mCacheFileName == null || mCacheFileName.length() == 0) {
                startLoad(cacheFileName);
            } else if (!cacheFileName.equals(mCacheFileName)){
                mPendingFileName = cacheFileName;
                // If "a.dat" is already being saved, startSave does nothing, and that save's reply
                // still starts the pending load.
                startSave(mCacheFileName);
            } else {
                mPendingFileName = "";
            }
        }
    }
    
    /**
     * Only a DOWNLOADING entry gets a cancel request. Its status changes later, when the
     * downloader's CANCELLED broadcast sets it to CANCELLED; entries in other states are left
     * unchanged.
     */
    public final void cancelDownload(String url) {
        if (mCacheStore != null
                && url != null
                && url.length() > 0) {
            CacheStatus currentStatus = mCacheStore.getStatus(url);
            if (currentStatus == CacheStatus.QUEUED) {
                // A queued download is left as it is.
            } else if (currentStatus == CacheStatus.DOWNLOADING) {
                // An explicit intent with the CANCEL action addresses FileDownloader, and the URL
                // identifies which download to stop.
                Intent intent = new Intent("com.mivorio.dev662530.app753284.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", url);
                startService(intent);
            }
        }
    }
    
    /**
     * Returns true whenever the preconditions hold, even when the path is empty or the deletion
     * later fails; the outcome arrives as a DELETED or ERROR broadcast. A file already missing
     * from disk only resets the entry, with no broadcast.
     */
    public final boolean deleteFile(final String url) {
        if (mCacheStore != null
                && url != null
                && url.length() > 0
                && CachePreferences.isCacheAvailable()
                && mCacheStore.isDownloaded(url)) {
            final String path = mCacheStore.getPath(url);
            // Does the file actually exist?
            if (path != null && path.length() > 0) {
                // The URL and path are held in final locals so the callback can use them.
                final String uri = url;
                if (new File(path).exists()) {
                    // The result reaches this service only through onComplete. On success the
                    // entry returns to READY with its downloaded flag cleared, so it can be
                    // downloaded again.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean result) {
                            if (result) {
                                // onDestroy may have cleared the store while the file was deleted.
                                if (mCacheStore != null) {
                                    mCacheStore.setDownloaded(uri, false);
                                    mCacheStore.setStatus(uri, CacheStatus.READY);
                                }
                                broadcastDeleted(uri, path);
                            } else {
                                // The error message is built from a string resource with the path
                                // filled in, and it is sent with the URL as FILE.
                                String message = getString(R.string.unable_to_delete_file, path);
                                broadcastError(uri, message);
                            }
                        }
                    }).execute(path);
                } else {
                    mCacheStore.setDownloaded(url, false);
                    mCacheStore.setStatus(url, CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * Used for both loader and saver cancellations; only the FILENAME extra tells them apart.
     */
    final void broadcastCancelled(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app753284.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev662530.app753284.extra.FILENAME", cacheFileName);
        sendBroadcast(intent);
    }

    /**
     * Reuses the downloader's FROM_URI, TO_PATH and AUTOPLAY extra keys, so listeners read both
     * kinds of event the same way.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app753284.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev662530.app753284.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev662530.app753284.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app753284.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev662530.app753284.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app753284.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev662530.app753284.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev662530.app753284.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastError(String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app753284.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev662530.app753284.extra.ERROR_MESSAGE", errorMsg);
        sendBroadcast(intent);
    }

    /**
     * Unlike the one-argument form, this error names the affected URL in FILE.
     */
    private void broadcastError(String file, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app753284.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev662530.app753284.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("com.mivorio.dev662530.app753284.extra.FILE", file);
        sendBroadcast(intent);
    }

    private void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app753284.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev662530.app753284.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev662530.app753284.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private void broadcastLoaded(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app753284.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev662530.app753284.extra.FILENAME", cacheFileName);
        sendBroadcast(intent);
    }

    private void broadcastSaved(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev662530.app753284.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev662530.app753284.extra.FILENAME", cacheFileName);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
    	// Bound clients receive a binder wrapping this instance, through which they can call its
    	// methods directly.
    	return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * From Android 13, runtime receivers can take an export flag, and RECEIVER_NOT_EXPORTED keeps
     * broadcasts from other apps from reaching them. Older versions use the two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onCreate() {
        // Initialised first because download and deleteFile query CachePreferences.
        CachePreferences.init(this);
        // The store is compared by identity with the shared EMPTY instance, so that instance is
        // never used as the live store.
        if (mCacheStore == null || mCacheStore == AudioCacheMap.EMPTY) {
            mCacheStore = new AudioCacheMap();
        }
        // Status changes from the store go both to a STATUS_CHANGE broadcast and to the optional
        // external listener.
        mCacheStore.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String fullFileName, CacheStatus status) {
                broadcastStatusChange(fullFileName, status);
                if (mListener != null) {
                    mListener.onStatusChanged(fullFileName, status);
                }
            }
        });
        // Each receiver is created and registered only when its field is null, so a receiver is
        // registered at most once per lifetime.
        if (mDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app753284.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev662530.app753284.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev662530.app753284.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev662530.app753284.FileDownloader.broadcast.ERROR");
            // Every category on an incoming intent must appear in the filter, so adding
            // CATEGORY_DEFAULT lets broadcasts that carry it still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mDownloaderReceiver = new FileDownloaderReceiver();
            if (mDownloaderReceiver != null) {
                registerAppReceiver(mDownloaderReceiver, filter);
            }
        }
        if (mSaverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app753284.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev662530.app753284.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev662530.app753284.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSaverReceiver = new AudioCacheSaverReceiver();
            if (mSaverReceiver != null) {
                registerAppReceiver(mSaverReceiver, filter);
                // The saving and loading state is reset on registration, since replies for
                // operations from before this point would not be routed here.
                mIsSaving = false;
                mSavingFileName = "";
            }
        }
        if (mLoaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app753284.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev662530.app753284.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev662530.app753284.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mLoaderReceiver = new AudioCacheLoaderReceiver();
            if (mLoaderReceiver != null) {
                registerAppReceiver(mLoaderReceiver, filter);
                mIsLoading = false;
                mLoadingFileName = "";
            }
        }
    }

    /**
     * The receivers are unregistered first, so the final save's reply is not handled here.
     */
    @Override
    public void onDestroy() {
        if (mDownloaderReceiver != null) {
            unregisterReceiver(mDownloaderReceiver);
            mDownloaderReceiver = null;
        }
        if (mSaverReceiver != null) {
            unregisterReceiver(mSaverReceiver);
            mSaverReceiver = null;
            mIsSaving = false;
            mSavingFileName = "";
        }
        if (mLoaderReceiver != null) {
            unregisterReceiver(mLoaderReceiver);
            mLoaderReceiver = null;
            mIsLoading = false;
            mLoadingFileName = "";
        }
        // mSavingFileName was just emptied, so startSave's duplicate check cannot block this save,
        // and the store is still set at this point. If no file was ever loaded, mCacheFileName is
        // empty and nothing is saved.
        startSave(mCacheFileName);
        if (mCacheStore != null) {
            // Detaching the listener stops the dropped map from calling back into this service.
            mCacheStore.setListener(null);
        }
        mCacheStore = null;
    }

    /**
     * Dispatches on the intent action. A missing or empty FILENAME for a save or load falls back
     * to a fixed default file name.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev662530.app753284.AudioCache.action.START")) {
            // Starting the service needs no further work.
        } else if (action.equals("com.mivorio.dev662530.app753284.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.FILENAME");
            if (cacheFileName == null || cacheFileName.length() == 0) {
                cacheFileName = "com.mivorio.dev662530.app753284_cache.dat";
            }
            startSave(cacheFileName);
        } else if (action.equals("com.mivorio.dev662530.app753284.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.FILENAME");
            if (cacheFileName == null || cacheFileName.length() == 0) {
                cacheFileName = "com.mivorio.dev662530.app753284_cache.dat";
            }
            startLoad(cacheFileName);
        } else if (action.equals("com.mivorio.dev662530.app753284.AudioCache.action.SET_ITEM")) {
            // Setting an item is not handled here.
        } else if (action.equals("com.mivorio.dev662530.app753284.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.FROM_URI");
            // The OVERWRITE extra becomes download's force argument.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev662530.app753284.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev662530.app753284.extra.AUTOPLAY", false);
            download(url, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev662530.app753284.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.FROM_URI");
            deleteFile(url);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all of them have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    
}
