package com.mivorio.dev662530.app753284;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background worker that loads, expands and saves the shared playlist. Requests run one at a time
 * on the IntentService worker thread. Cancel is the exception and acts at once in onStartCommand
 * on the main thread. Each step's status is persisted so other components can poll it.
 */
public class Audio270107_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers through the static accessors. It is replaced only
     * after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio270107_PlaylistManager() {
        super("Audio270107_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than queued, since a queued cancel would only run
            // after the work it is meant to stop. The flag stays set for the rest of this
            // instance's life.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day. Zero or a negative value turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // broadcastError sends the status held at that moment, so setStatus always comes
                // before it.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns, since the load may have been
                    // cut short midway. Any of the three sources counts.
                    if (this.cancelled || (this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // The load ended without cancellation. Status holds the last value set,
                        // such as NOT_FOUND, STALE or ERROR_LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local copy, since setCurrentPlaylist can replace the static field from another
                // thread during the expansion.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four IDs default to 0, which names no resource, so getStringArray would
                    // throw. Callers must supply each one.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off. A null name passes this check and is then
                    // rejected in savePlaylist with an error broadcast.
                    final boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                final String[] tracks = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistExpander expander = this.playlistExpander;
                                expander.createdAt = playlist.createdAt;
                                expander.trackType = playlist.trackType;
                                expander.description = playlist.description;
                                expander.flags = playlist.flags;
                                expandedPlaylist = expander.expand(tracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked again because a cancel may arrive during expand or build.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // Runs after the expanded broadcast, so the persisted status then moves
                        // from EXPANDED on to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a null or empty name ends in ERROR_SAVING and an
                // error broadcast.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the stored playlist is found, not cancelled or failed, and young enough.
     * A successful load leaves status at FRESH.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist loadedPlaylist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // Age is measured from when loading started, so a slow read does not push a file
                // past its limit. Example: a start at 10,000 ms and a file timestamp of 4,000 give
                // an age of 6,000, which is kept when maxAge is at least 6,000.
                final long loadingTime = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = loadingTime - this.playlistFile.timestamp;
                    // A timestamp later than the loading time gives a negative age, which counts
                    // as stale.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        loadedPlaylist = this.playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Every path that does not reach SAVED reports ERROR_SAVING. That includes a null playlist, a
     * null or empty name, and an I/O error.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the storage object so that cancel and onDestroy act on this save rather
            // than on an earlier load.
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(intent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so readStatus sees the new value as soon as this returns. The
     * in-memory copy feeds the broadcasts.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app753284.Audio270107.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Each extra is added only when non-null, so receivers must allow either one to be absent.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // A storage operation is left alone while status is SAVING, so a save in progress is
        // allowed to finish.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
            this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the currently loaded playlist.
     *
     * @return the currently loaded playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the currently loaded playlist.
     *
     * @param playlist the currently loaded playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Retrieves the current PlaylistManager status directly from storage.
     *
     * @param context the context
     * @return the current status
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev662530.app753284.Audio270107.PlaylistManager", MODE_PRIVATE);
        // The stored name must match a constant, since valueOf throws for any other string.
        // Without the key the result is UNKNOWN.
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Checks if the audio tracks are being expanded.
     *
     * @param context the context
     * @return true if the audio tracks are being expanded
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the audio tracks are being loaded or expanded.
     *
     * @param context the context
     * @return true if the audio tracks are being loaded or expanded
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the audio tracks are being saved or expanded.
     *
     * @param context the context
     * @return true if the audio tracks are being saved or expanded
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Action to perform when loading a playlist.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.action.LOAD";

    /**
     * Action to perform when expanding the audio tracks of the current playlist.
     */
    private static final String ACTION_EXPAND = "com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.action.EXPAND";

    /**
     * Action to perform when saving the current playlist.
     */
    private static final String ACTION_SAVE = "com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.action.SAVE";

    /**
     * Action to perform when attempting to cancel loading, expanding or saving.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.action.CANCEL";

    /**
     * Intent extra for the maximum age (in milliseconds) of a playlist in local storage - older playlists are not loaded.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app753284.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Intent extra for the resource ID of an array of tracks for the current playlist.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Intent extra for the resource ID of an array of track titles for the current playlist.
     */
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Intent extra for the resource ID of an array of descriptions for the current playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Intent extra for the resource ID of an array of track types for the current playlist.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Intent extra for the name of a playlist to load from local storage or to save to local storage.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME";

    /**
     * Intent extra for the current PlaylistManager status.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev662530.app753284.PlaylistManager.extra.STATUS";

    /**
     * Intent extra for the ID of a playlist.
     */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent extra that specifies if the current playlist should be saved after expanding the audio
     * tracks.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app753284.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast intent that is used to signal that a playlist was successfully loaded.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast intent that is used to signal that a playlist was not loaded because it was not found, was too old or had an error.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast intent that is used to signal that a playlist was successfully expanded.
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast intent that is used to signal that a playlist was successfully saved.
     */
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast intent that is used to signal that something went wrong while attempting to load, expand or save a playlist.
     */
    static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev662530.app753284.Audio270107.PlaylistManager.broadcast.ERROR";

}
