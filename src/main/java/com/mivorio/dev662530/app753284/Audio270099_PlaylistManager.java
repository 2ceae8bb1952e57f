/*
 * A background service that loads, expands and saves a playlist on its worker thread and reports
 * each outcome by broadcast. onHandleIntent dispatches on the action: LOAD reads a file through
 * Playlist.PlaylistFile and checks its age, EXPAND rebuilds the current playlist from four
 * string-array resources through Playlist.PlaylistExpander, and SAVE writes the current playlist
 * to a file. The result is kept in a static field that other code reads through getPlaylist. The
 * status is mirrored into shared preferences so getStatus and the is... helpers can read it from
 * any context. CANCEL is acted on in onStartCommand rather than waiting in the worker queue.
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

public class Audio270099_PlaylistManager extends IntentService
{
    // Shared preferences name and prefix of the actions and broadcasts
    private static final String NAME = "com.mivorio.dev662530.app753284.Audio270099.PlaylistManager";
    // Prefix of the intent extras
    private static final String EXTRA = "com.mivorio.dev662530.app753284.PlaylistManager.extra";
    /**
     * Volatile because the worker thread writes it while onDestroy, onStartCommand and
     * sendErrorBroadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy can flag the file or expander in use as
     * cancelled while onHandleIntent is still working with it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
     * expanding.
     */
    private volatile boolean cancelled;

    public Audio270099_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio270099_PlaylistManager");
    }

    /**
     * Static, so a loaded or expanded playlist stays readable after the service stops itself
     * between requests.
     */
    private static Playlist currentPlaylist;

    /**
     * Returns a playlist only when the load is neither cancelled nor failed and the file is fresh
     * enough, otherwise null. A cancelled or failed load that throws nothing leaves the status as
     * the caller set it. A maxAgeMillis of zero or less turns the age check off.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null)
        {
            try
            {
                // Taken before loading, so time spent reading the file does not count toward its
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    long age = now - playlistFile.timestamp;
                    // A timestamp in the future also counts as stale. For example, with a maximum
                    // of one day (86,400,000 ms) and a file saved 25 hours ago, age is 90,000,000
                    // ms and the file is rejected.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            }
            catch (FileNotFoundException filenotfoundexception)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextwrapper)
    {
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        // Enum.valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
        // constant name.
        return sharedpreferences != null && sharedpreferences.contains("STATUS")
                ? PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN;
    }

    /**
     * Updates the in-memory status first, so a following sendErrorBroadcast reports it. It then
     * commits the name synchronously, so other components calling getStatus see the new value.
     */
    private void setStatus(PlaylistStatus playliststatus)
    {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty name, or an IOException all end with ERROR_SAVING and an
     * error broadcast carrying the file name. Success sets SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null)
            {
                return;
            }
            try
            {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(NAME + ".broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA + ".FILENAME", fileName);
                sendBroadcast(intent);
                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;
            }
            catch (IOException ioexception)
            {
                ioexception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    /**
     * The broadcast carries the current status field, so callers must call setStatus before this
     * method.
     */
    private void sendErrorBroadcast(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(NAME + ".broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA + ".STATUS", status.name());
        if (fileName != null)
        {
            intent.putExtra(EXTRA + ".FILENAME", fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA + ".PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other helpers, reads only the persisted status, not the live field, so it works
     * from any ContextWrapper without a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // A running load is flagged as cancelled, but one in use by a save is left alone while the
        // status is SAVING.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
        {
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Set to 1 only when the EXPAND intent asks for a save afterwards.
        int saveAfterExpanding = 0;
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if ((NAME + ".action.LOAD").equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(EXTRA + ".FILENAME");
            // Without the extra, a file older than one day is treated as stale.
            long maxAgeMillis = intent.getLongExtra(EXTRA + ".MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
            // Checked after the load returns, so a CANCEL that arrived during loading turns the
            // result into CANCELLED_LOADING even if a playlist was read.
            if (cancelled || playlistFile != null && playlistFile.isCancelled()
                    || playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(fileName, null);
                return;
            }
            // On success, the playlist becomes the shared current playlist before PLAYLIST_LOADED
            // goes out. Otherwise PLAYLIST_NOT_LOADED carries the reason, such as STALE or
            // NOT_FOUND.
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent intent1 = new Intent();
                    intent1.setAction(NAME + ".broadcast.PLAYLIST_LOADED");
                    intent1.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    intent1.putExtra(EXTRA + ".FILENAME", fileName);
                    sendBroadcast(intent1);
                }
            } else
            {
                Intent intent2 = new Intent();
                intent2.setAction(NAME + ".broadcast.PLAYLIST_NOT_LOADED");
                intent2.addCategory("android.intent.category.DEFAULT");
                intent2.putExtra(EXTRA + ".STATUS", status.name());
                intent2.putExtra(EXTRA + ".FILENAME", fileName);
                sendBroadcast(intent2);
            }
        } else if ((NAME + ".action.EXPAND").equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist left by a previous LOAD or setPlaylist call; without
            // one it reports ERROR_EXPANDING.
            Playlist source = currentPlaylist;
            if (source == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            String playlistId = source.id;
            // Each ID defaults to 0, which is never a valid resource, so getStringArray below
            // throws unless the caller supplies all four.
            int filesResId = intent.getIntExtra(EXTRA + ".FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(EXTRA + ".TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(EXTRA + ".DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra(EXTRA + ".TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra(EXTRA + ".FILENAME");
            // A missing file name makes this test pass, because "".equals(null) is false; the
            // later save then fails with ERROR_SAVING. Only an empty name skips saving here.
            if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA + ".SAVE_AFTER_EXPANDING", false))
            {
                saveAfterExpanding = 1;
            }
            Playlist expanded;
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, source.id);
                return;
            } else if (source != null)
            {
                Resources resources = getResources();
                if (resources != null)
                {
                    // The expander takes the source's id and title, and the metadata fields are
                    // copied before expand so the built playlist keeps them.
                    playlistExpander = new Playlist.PlaylistExpander(source.id, source.title);
                    if (playlistExpander != null)
                    {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.description = source.description;
                        playlistExpander.imageUrl = source.imageUrl;
                        playlistExpander.author = source.author;
                        playlistExpander.link = source.link;
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
            } else
            {
                expanded = null;
            }
            // Cancellation during expansion wins over a non-null result, so a cancelled expansion
            // never replaces the current playlist.
            if (playlistExpander != null && playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            } else if (expanded != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                if (expanded != null)
                {
                    Intent intent3 = new Intent();
                    intent3.setAction(NAME + ".broadcast.PLAYLIST_EXPANDED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = expanded;
                    intent3.putExtra(EXTRA + ".PLAYLIST_ID", expanded.id);
                    sendBroadcast(intent3);
                }
                // Saving comes after the expanded broadcast, so a failed save is reported by its
                // own error broadcast without undoing the expansion.
                if (saveAfterExpanding != 0)
                {
                    savePlaylist(expanded, fileName);
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistId);
            }
        } else if ((NAME + ".action.SAVE").equals(action))
        {
            // savePlaylist sets SAVING again; a null current playlist or a missing file name ends
            // in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA + ".FILENAME"));
        } else if ((NAME + ".action.CANCEL").equals(action))
        {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Handled here because onHandleIntent would see the CANCEL only after the queued work
        // ahead of it had finished.
        if (intent != null && (NAME + ".action.CANCEL").equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null)
            {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // The intent is still passed to super below and queued, where onHandleIntent does
            // nothing for it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
