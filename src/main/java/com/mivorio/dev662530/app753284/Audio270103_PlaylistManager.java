/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and writes each phase to a status entry in SharedPreferences that other components read through
 * readStatus and the is... helpers. A load reads a playlist file and rejects it if it is older
 * than a maximum age; on success it stores the result in the static currentPlaylist. An expand
 * builds a new playlist from four resource string arrays plus the current playlist's metadata,
 * replaces currentPlaylist with it and can then save it. A save writes currentPlaylist to a file.
 * Cancel requests arrive through onStartCommand, which sets flags on the shared playlistFile and
 * expander fields; the worker checks those flags afterwards, and every outcome is announced with a
 * broadcast.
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

// Loads a playlist from a file, expands a playlist from resource arrays and saves a playlist.
// Results are reported through broadcasts and a committed status in SharedPreferences.
public class Audio270103_PlaylistManager extends IntentService {
    // Intent actions
    private static final String ACTION_LOAD =
            "com.mivorio.dev662530.app753284.Audio270103.PlaylistManager.action.LOAD";
    /**
     * Unlike the other actions, CANCEL is acted on in onStartCommand rather than onHandleIntent,
     * so it can take effect while an earlier request is still being handled.
     */
    private static final String ACTION_CANCEL =
            "com.mivorio.dev662530.app753284.Audio270103.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND =
    "com.mivorio.dev662530.app753284.Audio270103.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev662530.app753284.Audio270103.PlaylistManager.action.SAVE";
    // Committed status
    private static final String
            SHARED_PREFS_STATUS = "com.mivorio.dev662530.app753284.Audio270103.PlaylistManager", SHARED_PREF_STATUS = "STATUS";
    // Current status (loading, etc)
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Current or last-used playlist
    private static Playlist currentPlaylist = null;
    // Set to true if a cancellation request has been received
    private volatile boolean cancelled = false;
    // Playlist file being loaded or saved
    private volatile Playlist.PlaylistFile playlistFile;
    // Playlist expander
    private volatile Playlist.PlaylistExpander expander;

    /**
     * IntentService uses the name passed to its constructor to name its worker thread.
     */
    public Audio270103_PlaylistManager() {
        super("Audio270103_PlaylistManager");
    }

    // Returns true if the current playlist is being expanded, false otherwise
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the committed value rather than the volatile status field, so callers that have no
        // reference to the running service can still check it.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Returns true if the current playlist is being loaded or expanded, false otherwise
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // A single read is used for both comparisons, so the answer comes from one snapshot of the
        // stored status.
        PlaylistStatus committedStatus = readStatus(contextWrapper);
        return committedStatus == PlaylistStatus.LOADING
                || committedStatus == PlaylistStatus.EXPANDING;
    }

    // Returns true if the current playlist is being saved or expanded, false otherwise
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus committedStatus = readStatus(contextWrapper);
        return committedStatus == PlaylistStatus.SAVING
                || committedStatus == PlaylistStatus.EXPANDING;
    }

    // Reads the committed status (which is stored in the current SharedPreferences) and returns it
    static PlaylistStatus
            readStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been committed, for example before the first
        // request.
        PlaylistStatus committedStatus =
                PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(SHARED_PREFS_STATUS, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREF_STATUS)) {
            String s = sharedPreferences.getString(
                    SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored string comes from updateStatus via name(), so valueOf maps it back to the
            // same enum constant.
            committedStatus = PlaylistStatus.valueOf(s);
        }
        return committedStatus;
    }

    // Sets the current playlist
    static void setCurrentPlaylist(Playlist playlist) {
        // The field is static, so it is shared by every service instance and every caller in the
        // process, with no synchronization around it.
        currentPlaylist = playlist;
    }

    /**
     * Returns null until a playlist has been set, loaded or expanded.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Loads the playlist from the specified file
    // If maxAgeMillis > 0 and the playlist is older than maxAgeMillis, it is not returned (null is)
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Stays null on cancellation, load failure, a stale file, a missing file or an IO error;
        // only the FRESH path assigns it.
        Playlist result = null;
        // The new PlaylistFile goes into the field before loading starts, so onStartCommand and
        // onDestroy can mark it cancelled in the middle of a load.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            // Current time, used to compute the age of the playlist file
            long currentMillisecs = System.currentTimeMillis();
            try {
                // Try to load the file if it exists
                playlistFile.load(this, fileName);
                // Loaded ok. If not cancelled or not interrupted, try to parse it.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Not cancelled/interrupted
                    long ageMillis = currentMillisecs - playlistFile.timestamp;
                    // maxAgeMillis <= 0 disables the age check.
                    if (maxAgeMillis <= 0
                            || (ageMillis >= 0
                            && ageMillis <=
                            maxAgeMillis)) {
                        // Example with a one-day limit of 86,400,000 ms: a file stamped 3,600,000
                        // ms ago passes and gives FRESH, while one stamped 90,000,000 ms ago gives
                        // STALE and null; a future timestamp makes ageMillis negative and also
                        // counts as STALE unless the check is disabled.
                        result = playlistFile.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    } else {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND separately from other read errors.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // If the load was cancelled or failed without throwing, no status is committed here, so
        // the committed value is still the LOADING set by the caller.
        return result;
    }

    // Saves the given playlist to the specified file
    private void savePlaylist(Playlist playlist, String fileName) {
        // Check we have a valid playlist and filename
        if (playlist == null
                || fileName == null
                || "".equals(fileName)) {
            // Invalid input is reported as ERROR_SAVING, and the error broadcast may carry a null
            // file name; broadcastError then leaves the file name extra out.
            updateStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast error
            broadcastError(fileName, null);
            return;
        }
        // Cannot be cancelled, so update status to saving
        updateStatus(PlaylistStatus.SAVING);
        // Reuses the playlistFile field. onDestroy does not cancel it while the status is SAVING.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile != null) {
            try {
                // Try to save the file
                playlistFile.save(this, fileName);
                // SAVED is committed only after save returns without throwing, so an exception
                // leaves the status at SAVING until the catch block replaces it.
                updateStatus(PlaylistStatus.SAVED);
                // Broadcast playlist saved
                Intent saveBroadcastIntent = new Intent();
                saveBroadcastIntent.setAction(
                        "com.mivorio.dev662530.app753284.Audio270103."
                                + "PlaylistManager.broadcast"
                                + ".PLAYLIST_SAVED");
                saveBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveBroadcastIntent.putExtra(
                        "com.mivorio.dev662530.app753284."
                                + "PlaylistManager.extra.FILENAME", fileName);
                // The saved file name goes into the broadcast so receivers can tell which file was
                // written.
                sendBroadcast(saveBroadcastIntent);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                // A failed write is both committed as ERROR_SAVING and broadcast, the same way
                // invalid input is reported.
                updateStatus(PlaylistStatus.ERROR_SAVING);
                // Broadcast error
                broadcastError(fileName, null);
            }
        }
    }

    // Updates and commits the current status for other components
    private void updateStatus(PlaylistStatus newStatus) {
        // commit() writes synchronously, so the value is stored before any broadcast that follows.
        status = newStatus;
        // The volatile field is updated as well as the preference, so broadcastError and the load
        // path can read the status without reading preferences back.
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_STATUS, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS, newStatus.name());
                // The boolean result of commit is ignored, so a failed write leaves the previous
                // stored status while the field already holds the new one.
                editor.commit();
            }
        }
    }

    // Broadcasts an error
    private void broadcastError(String fileName, String playlistId) {
        // The STATUS extra carries the most recently set status, which tells receivers which phase
        // failed, for example CANCELLED_LOADING versus ERROR_EXPANDING.
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.mivorio.dev662530.app753284.Audio270103."
                        + "PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                "com.mivorio.dev662530.app753284.PlaylistManager.extra.STATUS",
                status.name());
        // Only non-null identifiers are attached, so receivers must treat each identifying extra
        // as optional.
        if (fileName != null) {
            errorIntent.putExtra(
                    "com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME",
                    fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(
                    "com.mivorio.dev662530.app753284.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel playlistFile/expander if necessary
        if (status != PlaylistStatus.SAVING
                && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            // Cancellation only sets the state flag on the file object; whether a load stops
            // depends on Playlist.PlaylistFile checking it.
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // The expander is cancelled whenever it is pending or running, whatever the status,
            // unlike the save exemption above.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    // Handles the intent which signifies that a playlist should be loaded, expanded or saved
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time in arrival order; a null intent or an unknown action
        // does nothing.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is committed before the file name is checked, so a missing name moves
                // the status from LOADING to ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(
                        "com.mivorio.dev662530.app753284.PlaylistManager."
                                + "extra.FILENAME");
                // Defaults to one day when the extra is absent; a sender passes 0 or a negative
                // value to turn the age check off.
                long maxAgeMillis = intent.getLongExtra(
                        "com.mivorio.dev662530."
                                + "app753284.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast error
                    broadcastError(fileName, null);
                } else {
                    // If a cancellation arrived while loading, an error is broadcast instead of
                    // the loaded/not loaded result.
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled()
                            || expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Loading was cancelled
                        // Broadcast error
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // Broadcast playlist not loaded
                        Intent loadBroadcastIntent = new Intent();
                        // The status extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
                        // apart, since they all reach this branch with a null playlist.
                        loadBroadcastIntent.setAction(
                                "com.mivorio.dev662530.app753284.Audio270103."
                                        + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadBroadcastIntent.putExtra(
                                "com.mivorio.dev662530.app753284.PlaylistManager.extra.STATUS",
                                status.name());
                        loadBroadcastIntent.putExtra(
                                "com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME",
                                fileName);
                        sendBroadcast(loadBroadcastIntent);
                    } else {
                        if (playlist != null) {
                            Intent loadBroadcastIntent = new Intent();
                            loadBroadcastIntent.setAction(
                                    "com.mivorio.dev662530.app753284.Audio270103."
                                            + "PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // No status is committed here because loadPlaylist already committed
                            // FRESH; currentPlaylist is set before the broadcast so receivers
                            // calling getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            loadBroadcastIntent.putExtra(
                                    "com.mivorio.dev662530.app753284.PlaylistManager.extra"
                                            + ".FILENAME", fileName);
                            sendBroadcast(loadBroadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                String origPlaylistId = null;
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // The original id is kept for error broadcasts, so receivers can link a
                    // failure to the playlist that was being expanded.
                    origPlaylistId = playlist.id;

                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResourceId = intent.getIntExtra(
                            "com.mivorio.dev662530.app753284.PlaylistManager.extra.FILES_RES_ID",
                            0);
                    int titlesResourceId = intent.getIntExtra(
                            "com.mivorio.dev662530.app753284.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    int descriptionsResourceId = intent.getIntExtra(
                            "com.mivorio.dev662530.app753284."
                                    + "PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResourceId = intent.getIntExtra(
                            "com.mivorio.dev662530.app753284."
                                    + "PlaylistManager.extra.TRACK_TYPES_RES_ID",
                            0);
                    String fileName = intent.getStringExtra(
                            "com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME");
                    // Saving needs SAVE_AFTER_EXPANDING set and a file name that is not empty; a
                    // null name passes this test and is later rejected by savePlaylist as
                    // ERROR_SAVING.
                    boolean save = !"".equals(fileName)
                            && intent.getBooleanExtra(
                            "com.mivorio.dev662530.app753284."
                                    + "PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);

                    // The cancel flag is checked once before expanding; this early return skips
                    // the expander and any save.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Expanding was cancelled
                        // Broadcast error, send the original playlist id
                        broadcastError(null, origPlaylistId);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander goes into the field before expand runs, so a cancel
                                // arriving through onStartCommand or onDestroy can reach it.
                                expander = new Playlist.PlaylistExpander(
                                        playlist.id, playlist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResourceId);
                                    String[] titles =
                                            res.getStringArray(titlesResourceId);
                                    String[] descriptions =
                                            res.getStringArray(descriptionsResourceId);
                                    String[] trackTypes =
                                            res.getStringArray(trackTypesResourceId);
                                    // The id and title go into the constructor, and the other
                                    // metadata is copied here, so the expanded playlist keeps the
                                    // original's descriptive fields.
                                    expander.description = playlist.description;
                                    expander.language = playlist.language;
                                    expander.author = playlist.author;
                                    expander.version = playlist.version;

                                    expandedPlaylist =
                                            expander.expand(files, titles, descriptions,
                                                    trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancelled expander takes priority over a null result, so a cancel reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Expanding was cancelled
                        // Broadcast error, send the original playlist id
                        broadcastError(null, origPlaylistId);
                    } else if (expandedPlaylist == null) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        // Broadcast error, send the original playlist id
                        broadcastError(null, origPlaylistId);
                    } else {
                        // When save is requested, savePlaylist then moves the status on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        updateStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent expandBroadcastIntent = new Intent();
                            expandBroadcastIntent.setAction(
                                    "com.mivorio.dev662530.app753284.Audio270103."
                                            + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // look it up get the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            expandBroadcastIntent.putExtra(
                                    "com.mivorio.dev662530.app"
                                            + "753284.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            sendBroadcast(expandBroadcastIntent);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                } else {
                    // With no current playlist, origPlaylistId is still null, so the error
                    // broadcast carries neither an id nor a file name.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast error
                    broadcastError(null, origPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is committed before any checks; savePlaylist commits it again or replaces
                // it with ERROR_SAVING for invalid input.
                updateStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(
                        "com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME");
                // Saves whatever currentPlaylist holds when this request runs, which may be a
                // playlist expanded by an earlier request; null is reported as ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a request the worker is already handling.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service, which triggers onDestroy and its cancellation
                // checks.
                stopSelf();
            }
        }
        // The cancel intent is still passed to the superclass, so it is also queued and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
