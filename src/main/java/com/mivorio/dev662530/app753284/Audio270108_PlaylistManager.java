/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. Each step records a PlaylistStatus in a volatile field
 * and also in private SharedPreferences. Other components can therefore poll it through the static
 * readStatus and is* helpers without binding to the service. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which EXPAND takes as input and SAVE writes out. CANCEL is
 * handled in onStartCommand on the main thread, ahead of queued work, and flags the running
 * PlaylistFile or PlaylistExpander so onHandleIntent reports a cancelled status.
 */
package com.mivorio.dev662530.app753284;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio270108_PlaylistManager extends IntentService {

    /**
     * Intent actions handled by onHandleIntent; CANCEL is acted on in onStartCommand instead.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev662530.app753284.Audio270108.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev662530.app753284.Audio270108.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev662530.app753284.Audio270108.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev662530.app753284.Audio270108.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions, each sent with CATEGORY_DEFAULT; receivers tell requests apart by the
     * filename or playlist id extras.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app753284.Audio270108.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app753284.Audio270108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app753284.Audio270108.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app753284.Audio270108.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev662530.app753284.Audio270108.PlaylistManager.broadcast.ERROR";

    /**
     * Preference file and key under which setStatus stores the status name for readStatus to read
     * back.
     */
    private static final String PREFS_NAME = "com.mivorio.dev662530.app753284.Audio270108.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * The load, expand-save and save filename keys share one string, so a receiver reads the
     * filename from any of these broadcasts with the same key.
     */
    private static final String EXTRA_LOAD_FILENAME = "com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_EXPAND_FILES_RES_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_EXPAND_TITLES_RES_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_EXPAND_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_EXPAND_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_EXPAND_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app753284.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_EXPAND_SAVE_FILENAME = "com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_FILENAME = "com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME";
    /**
     * When this extra is absent, LOAD uses one day as the maximum age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app753284.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev662530.app753284.PlaylistManager.extra.STATUS";

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL request and never cleared, so once set, every later LOAD and EXPAND
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * The file and expander in current use, kept so that CANCEL and onDestroy on the main thread
     * can stop them mid-run.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so the playlist outlives this service instance and is shared with any caller in the
     * process; EXPAND reads it, and LOAD and EXPAND replace it on success.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so they answer for callers
     * outside the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusRead = readStatus(context);
        return (statusRead == PlaylistStatus.LOADING) ||
                (statusRead == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus statusRead = readStatus(context);
        return (statusRead == PlaylistStatus.SAVING) ||
                (statusRead == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREFS_STATUS))) {
            String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            statusRead = PlaylistStatus.valueOf(statusName);
        }

        return statusRead;
    }

    public Audio270108_PlaylistManager() {
        super("Audio270108_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests take effect immediately instead of waiting in the work queue.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels anything still running.
                stopSelf();
            }
        }

        // The cancel intent still goes to super, so it is queued and later reaches onHandleIntent,
        // where no branch matches it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a running load is cancelled here.
        if (status != PlaylistStatus.SAVING) {
            if ((playlistFile != null) &&
                    playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if ((playlistExpander != null) &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_LOAD_FILENAME);
                // Example: with the default of one day, a file written two hours ago is FRESH and
                // one written 25 hours ago is STALE.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so even a playlist that did load
                    // is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || ((playlistFile != null) && (playlistFile.isCancelled())) ||
                            ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_LOAD_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Reached for STALE, NOT_FOUND and ERROR_LOADING; a load that was
                        // cancelled or failed without throwing leaves status at LOADING, which
                        // this extra then carries.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_LOAD_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as ERROR_LOADING without opening any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist != null) {
                    Playlist playlist = null;
                    final String originalPlaylistId = originalPlaylist.id;

                    // Each id must name a string-array resource; 0 is the fallback when the extra
                    // is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_EXPAND_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_EXPAND_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_EXPAND_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_EXPAND_TRACK_TYPES_RES_ID, 0);
                    final String expandToFilename = intent.getStringExtra(EXTRA_EXPAND_SAVE_FILENAME);
                    // A null filename passes the empty check; savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    final boolean saveAfterExpand =
                            (!"".equals(expandToFilename)) &&
                                    (intent.getBooleanExtra(EXTRA_EXPAND_SAVE_AFTER_EXPANDING, false));

                    Resources resources;
                    // A cancel that arrived before this point returns early, before any expander
                    // is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if ((resources = getResources()) != null) {

                        playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                originalPlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // The new expander inherits the folder settings of the playlist being
                            // expanded.
                            playlistExpander.filesFolder = originalPlaylist.filesFolder;
                            playlistExpander.trackTypesFolder = originalPlaylist.trackTypesFolder;
                            playlistExpander.titlesFolder = originalPlaylist.titlesFolder;
                            playlistExpander.descriptionsFolder = originalPlaylist.descriptionsFolder;

                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).
                                    build();
                        }
                    }

                    // The original id is used here because a cancelled or failed expand has no new
                    // playlist.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // read it see the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // Saving moves the status from EXPANDED to SAVING, and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpand) {
                            savePlaylist(playlist, expandToFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                } else {
                    // There is no playlist to expand, so the error broadcast carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_SAVE_FILENAME);
                // A null currentPlaylist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
     * enough. The status becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING when
     * the load ends cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward its age.
                final long timeRightNow = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if ((!playlistFile.isCancelled()) && (!playlistFile.hasFailed())) {
                    // A non-positive max age accepts a playlist file of any age.
                    long playlistFileAge = timeRightNow - playlistFile.timestamp;
                    // A timestamp later than now gives a negative age, which counts as STALE
                    // unless the max age is non-positive.
                    if ((maxAgeMillisecs <= 0) || (
                            (playlistFileAge >= 0) && (playlistFileAge <= maxAgeMillisecs))) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // is reported as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success, saves and broadcasts PLAYLIST_SAVED, then returns early. A null playlist, a null
     * or empty filename, or an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the shared field, where onStartCommand can flag it on CANCEL.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_SAVE_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is stored before any later readStatus call
     * reads it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so setStatus must run before this call; filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_LOAD_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
