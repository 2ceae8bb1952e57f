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
 * Handles background loading / saving of playlist files, and expanding playlists
 * @see android.app.IntentService
 */
public class Audio270104_PlaylistManager extends IntentService
{
	/**
	 * Used as the SharedPreferences file name for the status. Renaming it makes getStatus lose any
	 * status already stored.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev662530.app753284.Audio270104.PlaylistManager";
	
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.broadcast.ERROR";
	/**
	 * The stored value must be a PlaylistStatus constant name, because getStatus parses it with
	 * valueOf.
	 */
	private static final String PREF_STATUS = "STATUS";
	
	public static final String ACTION_LOAD = "com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev662530.app753284.Audio270104.PlaylistManager.action.SAVE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app753284.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.PLAYLIST_ID";

	/** Resource id of the String array defining playlist contents. Used by playlist expander. */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.FILES_RES_ID";
	/** Resource id of the String array defining playlist item titles. Used by playlist expander. */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.TITLES_RES_ID";
	/** Resource id of the String array defining playlist item descriptions. Used by playlist expander. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Resource id of the String array defining playlist audio track types. Used by playlist expander. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app753284.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev662530.app753284.PlaylistManager.extra.STATUS";
	
	// Members to keep across service instances
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Transient members
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/** Creates a Audio270104_PlaylistManager. */
    public Audio270104_PlaylistManager()
    {
        // Names the worker thread that runs onHandleIntent.
        super("Audio270104_PlaylistManager");
    }
    
    /**
     * Gets the currently loaded or generated playlist.
     * May return null if no playlist has been loaded or generated yet.
     * @return the currently loaded or generated playlist.
     */
    static Playlist getCurrentPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * Loads a playlist from a file.
     * @param filename  The name of the file.
     * @param maxAgeMillis  The maximum age of the file; 0 or less means no limit.
     * @return The loaded playlist. May return null if unable to load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	Playlist playlist = null;
    	playlistFile = new Playlist.PlaylistFile();
    	if (playlistFile != null)
    	{
    		try 
    		{
				// Taken before the read so that time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
	    		// On a cancelled or failed read this returns null and leaves the status as the
	    		// caller set it, normally LOADING.
	    		final boolean failedToLoad = playlistFile.isCancelled() || playlistFile.hasFailed();
	    		if (!failedToLoad)
	    		{
	    			long ageOfPlaylist = now - playlistFile.timestamp;
	    			// With a limit set, a timestamp in the future counts as stale. With
	    			// maxAgeMillis 86400000 and a file 90000000 ms old, the status is STALE and
	    			// null is returned without converting the file.
	    			if (maxAgeMillis > 0L && (ageOfPlaylist < 0 || ageOfPlaylist > maxAgeMillis))
	    			{
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    			else
	    			{
	    				playlist = playlistFile.toPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    			}
	    		}
			}
			catch (FileNotFoundException e) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlist;
    }
    
    /**
     * Gets the current playlist status.
     * Retrieves from shared prefs so this method can be called from any module.
     * @return The current playlist status.
     */
	static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_STATUS))
    	{
    		// valueOf throws IllegalArgumentException if the stored string is not a constant name.
    		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
	
    static void setCurrentPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }

    /**
     * Saves a playlist to a file.
     * @param filename  The name of the file.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	boolean savedSuccessfully = false;
    	// A null playlist, null filename or empty filename skips writing and falls through to
    	// ERROR_SAVING.
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
    		setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null)
			{
				try 
				{	
					playlistFile.save(this, filename);
					// Reached only when write returned without throwing.
					savedSuccessfully = true;
					// Status is stored before the broadcast, so receivers that call getStatus see
					// SAVED.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			} 
    	}
    	if (!savedSuccessfully)
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    }
    
    /**
     * Sets and persists the current playlist status.
     * Stored in shared prefs so this method can be called from any module.
     * @param status The new status value.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null)
    	{
    		SharedPreferences.Editor prefsEditor = prefs.edit();
	    	if (prefsEditor != null)
	    	{
		    	prefsEditor.putString(PREF_STATUS, status.name());
		    	// commit writes synchronously, so other modules reading getStatus after a
		    	// following broadcast see this value.
		    	prefsEditor.commit();
	    	}
    	}
    }
    
    /**
     * Broadcasts an intent indicating there was an error.
     * @param playlistFilename The playlist file name, or null.
     * @param playlistId The playlist id, or null.
     */
    private void broadcastError(String playlistFilename, String playlistId)
    {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status field, so callers must call setStatus before this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
		{
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
    }

	/*
	 * Static "check if" methods
	 */    
    
    /**
     * Checks if a playlist is currently being expanded.
     * @return True if a playlist is being expanded; false otherwise.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks if a playlist is currently being loaded or expanded.
     * @return True if a playlist is being loaded or expanded; false otherwise.
     */
    static boolean isLoading(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Checks if a playlist is currently being saved or expanded.
     * @return True if a playlist is being saved or expanded; false otherwise.
     */
    static boolean isSaving(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING counts as saving because an expand may end by saving the result.
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /*
     * Service lifecycle methods 
     */
    
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
        // A write in progress while SAVING is not marked cancelled. Other active reads or writes
        // are.
        if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null)
			{
				final boolean reading = playlistFile.isRunning();
				final boolean writing = playlistFile.isRunning();
				if (reading || writing)
				{
					playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
        }
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{			
	        	playlistExpander.cancel();
			}
		}
    	super.onDestroy();
	}
	
	/*
	 * IntentService methods
	 */
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) 
	{
        // Cancel is handled here on the main thread because onHandleIntent runs queued intents one
        // at a time. There it would wait behind the load or expand it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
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
        	// Stopping triggers onDestroy, which also cancels any active file or expander work.
        	stopSelf();
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
	
	/**
     * Handles the intent.
     * @param intent The intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	if (intent != null)
    	{
        	final String action = intent.getAction();
        	if (ACTION_LOAD.equals(action)) // Load a playlist from a file
    		{
        		setStatus(PlaylistStatus.LOADING);
        		Playlist playlist = null;
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Defaults to one day
        		final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        		if (filename != null && !"".equals(filename))
        		{
        			playlist = loadPlaylist(filename, maxAgeMillis);
        		
	        		// Create an Intent for broadcasting the loaded playlist (unless the load was cancelled)
	        		if (!cancelled 
	        				&& (playlistFile == null || !playlistFile.isCancelled())
	                		&& (playlistExpander == null || !playlistExpander.isCancelled()))
	        		{
	        			// Broadcast intent with playlist result
	        			if (playlist != null)
	        			{
	        				// Success
	        				if (playlist != null)
	        				{
		        				Intent loadIntent = new Intent();
		        				loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		            			loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            			// Assigned before the broadcast so receivers calling
		            			// getCurrentPlaylist get the new playlist.
		            			currentPlaylist = playlist;
		            			loadIntent.putExtra(EXTRA_FILENAME, filename);
		            			sendBroadcast(loadIntent);
	        				}
	        			}
	        			else
	        			{
	        				// Load failed
		    				Intent loadIntent = new Intent();
		    				loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		        			loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
		        			// or LOADING when the read failed without an exception.
		        			loadIntent.putExtra(EXTRA_STATUS, status.name());
		        			loadIntent.putExtra(EXTRA_FILENAME, filename);
		        			sendBroadcast(loadIntent);
	        			}
	        		}
	        		else
	        		{
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		}
        		}
        		else
        		{
        			// No file name given
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		}
    		}
    		else if (ACTION_EXPAND.equals(action)) // Expand the current playlist
    		{
    			setStatus(PlaylistStatus.EXPANDING);
    			// This local shadows the static field of the same name.
    			Playlist currentPlaylist = getCurrentPlaylist();
    			Playlist expandedPlaylist = null;
    			boolean saveAfterExpanding = false;
    			String playlistId = null;
    			if (currentPlaylist != null)
    			{
    				playlistId = currentPlaylist.id;
	    			// Resource ids default to 0 when the extra is absent.
	    			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag set and a filename other than "".
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
	        			return;
					}
	    			else if (currentPlaylist != null)
	    			{
	    				Resources resources = getResources();
	    				if (resources != null)
	    				{
		    				playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
		    				if (playlistExpander != null) // paranoia
		    				{
		    					String[] filenames = resources.getStringArray(filesResId);
		    					String[] titles = resources.getStringArray(titlesResId);
		    					String[] descriptions = resources.getStringArray(descriptionsResId);
		    					String[] trackTypes = resources.getStringArray(trackTypesResId);
		    					playlistExpander.author = currentPlaylist.author;
		    					playlistExpander.description = currentPlaylist.description;
		    					playlistExpander.link = currentPlaylist.link;
		    					playlistExpander.imageUrl = currentPlaylist.imageUrl;
			    				expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
		    				}
	    				}
	    			}
					// Cancellation is checked before success, so a cancelled expand never replaces
					// the current playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// Successfully expanded
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
	        				Intent expandedIntent = new Intent();
	        				expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        				expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				// Replaced before the broadcast so receivers fetching the current
	        				// playlist get the expanded one.
	        				Audio270104_PlaylistManager.currentPlaylist = expandedPlaylist;
	        				expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	        				sendBroadcast(expandedIntent);
						}
						// Saves only after the expanded broadcast, under the same filename.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						// Failed to expand
						setStatus(PlaylistStatus.ERROR_EXPANDING);
	        			broadcastError(null, playlistId);
					}
    			}
    			else
    			{
    				// No current playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
    			}
    		}
    		else if (ACTION_SAVE.equals(action)) // Save the current playlist
    		{
    			setStatus(PlaylistStatus.SAVING);
        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// Saves the static playlist. If none is loaded, savePlaylist reports ERROR_SAVING.
        		savePlaylist(currentPlaylist, filename);
    		}
    		else if (ACTION_CANCEL.equals(action)) // Cancel
    		{
    			// Handled as Service intent in onStartCommand
    		}
    	}
    }
}
