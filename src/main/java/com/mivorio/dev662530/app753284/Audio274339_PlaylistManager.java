/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, picking the job
 * from the intent's action and reporting each outcome by broadcast. Loading reads a file through
 * Playlist.PlaylistFile and keeps it only if its timestamp is within a maximum age. Expanding
 * takes the static current playlist and builds a new one from four string-array resources through
 * Playlist.PlaylistExpander, optionally saving it afterwards. Every status change goes through
 * setStatus, which also persists the status name in shared preferences so the static helpers can
 * read it from any context. Cancellation arrives through onStartCommand, and onHandleIntent checks
 * the resulting flags after each job returns.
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

public class Audio274339_PlaylistManager extends IntentService {
    private static final String NAME = "com.mivorio.dev662530.app753284.Audio274339.PlaylistManager";
    // Extras use a prefix without the audio component id
    private static final String EXTRA_PREFIX = "com.mivorio.dev662530.app753284.PlaylistManager";
    public static final String ACTION_LOAD = NAME + ".action.LOAD";
    public static final String ACTION_EXPAND = NAME + ".action.EXPAND";
    public static final String ACTION_SAVE = NAME + ".action.SAVE";
    /**
     * Used when a LOAD intent carries no max-age extra, so by default a file older than one day is
     * reported as stale.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    public static final String ACTION_CANCEL = NAME + ".action.CANCEL";

    /**
     * Outcome broadcasts; every one is sent with CATEGORY_DEFAULT, and all failures share
     * ACTION_ERROR with the status name in EXTRA_STATUS.
     */
    public static final String ACTION_PLAYLIST_LOADED = NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = NAME + ".broadcast.ERROR";

    public static final String PLAYLIST_MANAGER_PREFS_NAME = NAME;

    /**
     * Key inside the preferences file whose value is a PlaylistStatus constant name, written by
     * setStatus and read by getSavedStatus.
     */
    public static final String PLAYLIST_MANAGER_PREFS_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio274339_PlaylistManager() {
        super("Audio274339_PlaylistManager");
    }

    /**
     * Returns a playlist only when the load succeeds and the file is fresh; every other outcome
     * returns null and leaves the reason in status. For example, with the default one-day limit of
     * 86,400,000 ms, a file stamped 90,000,000 ms before now has a larger age and is marked STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A cancelled or failed load sets no status here, so it stays LOADING as set by
                // onHandleIntent.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                }
                else {
                    long age = now - playlistFile.timestamp;
                    // A max age of zero or less turns the age check off; a timestamp in the future
                    // gives a negative age and counts as stale.
                    if ((maxAgeMillisecs <= 0) ||
                            (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws if the stored string matches
     * no constant.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS)) {
            String statusName = prefs.getString(PLAYLIST_MANAGER_PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; otherwise, or when writing throws, it
     * ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // Returns early so the error handling below runs only for invalid input or an
                // IOException.
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field for this instance and mirrors it to preferences; commit writes
     * synchronously, so the stored value is updated before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_MANAGER_PREFS_NAME,
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell which stage failed; filename and id are
     * added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status rather than the field, so callers need no reference
     * to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getSavedStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getSavedStatus(contextWrapper);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getSavedStatus(contextWrapper);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A file being saved is left alone so the save is not marked cancelled, but an expander
        // still running is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null &&
                    (playlistFile.isPending() || playlistFile.isRunning())) {
                // State is set directly so a later isCancelled check in onHandleIntent sees the
                // cancellation.
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked after the load returns, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent intentPlaylistLoaded = new Intent();
                            intentPlaylistLoaded.setAction(ACTION_PLAYLIST_LOADED);
                            intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(intentPlaylistLoaded);
                        }
                    }
                    else {
                        // Status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                        // the file was cancelled or failed without an exception.
                        Intent intentPlaylistNotLoaded = new Intent();
                        intentPlaylistNotLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(intentPlaylistNotLoaded);
                    }
                }
                else {
                    // A null or empty filename skips loading entirely.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Copied to a local so the whole job works on one playlist even if the static
                // field is replaced meanwhile.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;

                    // Each extra must name a string-array resource, since the value, default 0
                    // included, is passed to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename that is not empty; a null filename
                    // passes this test and is then rejected by savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = !(("".equals(filename)))
                                    && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked before expanding so no work is done after a cancel.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.title);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlistToExpand.description;
                                expander.copyright = playlistToExpand.copyright;
                                expander.author = playlistToExpand.author;
                                expander.imageUrl = playlistToExpand.imageUrl;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent intentPlaylistExpanded = new Intent();
                            intentPlaylistExpanded.setAction(ACTION_PLAYLIST_EXPANDED);
                            intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting, so receivers reading getCurrentPlaylist see
                            // the expanded playlist.
                            currentPlaylist = playlist;
                            intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(intentPlaylistExpanded);
                        }
                        // Runs after the expanded broadcast, so status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist to expand, so the error carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a null playlist leads to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, so CANCEL can flag a job already running on
     * the worker thread. The intent is still passed to super and queued, and onHandleIntent then
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which repeats the cancellation for anything
            // still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
