/*
 * Background service that loads, expands and saves one shared playlist, driven by intents that the
 * IntentService worker thread handles one at a time. Each action first records a PlaylistStatus,
 * both in a volatile field and in private SharedPreferences, so other components can query
 * progress through the static isLoading, isExpanding and isSaving helpers. It then reports the
 * outcome by broadcast. The playlist itself lives in a static field that getPlaylist and
 * setPlaylist expose and that outlives any one service instance. Cancel intents are intercepted in
 * onStartCommand on the main thread, which sets a flag and cancels the file task or expander in
 * flight.
 */
package com.mivorio.dev662530.app753284;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio270106_PlaylistManager extends IntentService
{
	/**
	 * Task objects of the current operation are written on the worker thread and read from
	 * onStartCommand and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and never reset on this instance, so once true, every later load or
	 * expand handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Shared across service instances; it is replaced only by a successful load, a successful
	 * expand or setPlaylist.
	 */
	private static Playlist playlist;
	/**
	 * Mirrors the last value setStatus wrote; broadcastError reads it, so the status must be set
	 * before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public final static String ACTION_LOAD = "com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.action.LOAD";
	public final static String ACTION_EXPAND = "com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.action.EXPAND";
	public final static String ACTION_CANCEL = "com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.action.CANCEL";
	public final static String ACTION_SAVE = "com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.action.SAVE";
	
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_STATUS = "com.mivorio.dev662530.app753284.PlaylistManager.extra.STATUS";
	public final static String EXTRA_FILENAME = "com.mivorio.dev662530.app753284.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app753284.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app753284.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app753284.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = "com.mivorio.dev662530.app753284.Audio270106.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Preference file and key where setStatus persists the status enum's name for readStatus to
	 * read back.
	 */
	public final static String PREFS_NAME = "com.mivorio.dev662530.app753284.Audio270106.PlaylistManager";
	private final static String PREF_STATUS = "STATUS";
	
	public Audio270106_PlaylistManager()
	{
		super("Audio270106_PlaylistManager");
	}
	
	static Playlist getPlaylist()
	{	return playlist;
	}
	
	/**
	 * Reads the file synchronously and returns a Playlist only when the load was neither cancelled
	 * nor failed and the data is fresh enough. Otherwise it returns null, leaving STALE, NOT_FOUND
	 * or ERROR_LOADING, or the caller's LOADING when the load was cancelled or failed without an
	 * exception.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try 
			{
				// Time is taken before the load, so a slow read does not add to the file's
				// measured age.
				long nowMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long ageMillis = nowMillis - playlistFile.timestamp;
					// A maxAgeMillis of zero or less disables the check; otherwise a future
					// timestamp, or one older than the limit, is stale. With the one-day default
					// of 86,400,000 ms, a file saved 90,000,000 ms ago has age 90,000,000 and is
					// rejected as STALE.
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis)))
					{	setStatus(PlaylistStatus.STALE);
					}
					else
					{
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} 
			catch (FileNotFoundException e) 
			{	setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{	
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns UNKNOWN when the key has never been written; otherwise it converts the stored name
	 * back with valueOf, which throws IllegalArgumentException for a name matching no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = cw.getSharedPreferences(Audio270106_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if ((settings != null) && settings.contains(Audio270106_PlaylistManager.PREF_STATUS))
		{
			String statusName = settings.getString(Audio270106_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		
		return result;
	}
	
	static void setPlaylist(Playlist value)
	{	playlist = value;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. Otherwise it writes
	 * the file and broadcasts BROADCAST_PLAYLIST_SAVED with the filename, or sets ERROR_SAVING and
	 * sends an error broadcast if the write throws IOException.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if ((playlistToSave == null) || (filename == null) || ("".equals(filename)))
		{	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlistToSave);
	        if (playlistFile != null)
	        {
	        	try 
	        	{
	        		playlistFile.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
		            Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		            sendBroadcast(broadcastIntent);
				} 
	        	catch (IOException e) 
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
	        }
		}
	}
	
	/**
	 * Updates the in-memory field and persists the name with a blocking commit, so readStatus in
	 * any component sees the new value.
	 */
	private void setStatus(PlaylistStatus value)
	{
	    status = value;
		
		SharedPreferences settings = getSharedPreferences(Audio270106_PlaylistManager.PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
		    SharedPreferences.Editor editor = settings.edit();
		    if (editor != null)
		    {
		    	editor.putString(PREF_STATUS, value.name());
		    	editor.commit();
		    }
		}
	}
	
	/**
	 * Error broadcast carries the current status name and, when they are non-null, the filename
	 * and playlist id, so receivers can tell which step failed.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio270106_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio270106_PlaylistManager.EXTRA_STATUS, status.name());
        
        if (filename != null)
        {	broadcastIntent.putExtra(Audio270106_PlaylistManager.EXTRA_FILENAME, filename);
        }
        
    	if (playlistID != null)
    	{	broadcastIntent.putExtra(Audio270106_PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
    	}
    	
        sendBroadcast(broadcastIntent);

	}
	
	static boolean isExpanding(ContextWrapper cw)
	{	return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus storedStatus = readStatus(cw);
		return ((storedStatus == PlaylistStatus.LOADING) || (storedStatus == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus storedStatus = readStatus(cw);
		return ((storedStatus == PlaylistStatus.SAVING) || (storedStatus == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() 
	{	super.onCreate();
	}
	
	/**
	 * An in-flight file task is marked cancelled unless a save is running, so saving is not
	 * interrupted; the expander is cancelled whatever the status.
	 */
	@Override
	public void onDestroy() 
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null)
			{
				if (playlistFile.isPending() || playlistFile.isRunning())
				{	playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}
		
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{	expander.cancel();
			}
		}
		
	    super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
        if (intent != null) 
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) 
            {
            	// LOADING is written before the filename is validated, so a missing filename moves
            	// the status straight on to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// defaults to one day
            	long maxAgeMillis = intent.getLongExtra(
            			EXTRA_MAX_AGE_MILLISECS, 
        				DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || ("".equals(filename)))
				{	
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{

					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result: a cancel that arrives during the load
					// discards the loaded playlist.
					if (cancelled || (((playlistFile != null) && playlistFile.isCancelled())) || ((expander != null) && expander.isCancelled()))
                	{	
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(filename, null);
                	}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
			            {
							Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // The shared playlist is replaced only on success; receivers fetch it
				            // through getPlaylist, since the broadcast carries only the filename.
				            playlist = loadedPlaylist;
				            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				            sendBroadcast(broadcastIntent);
			            }
					}
	            	else
	            	{
						// A null result without cancellation; EXTRA_STATUS lets receivers tell
						// whether the file was stale, missing or unreadable.
						Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			            sendBroadcast(broadcastIntent);
	            	}
				}
            }
            else if (ACTION_EXPAND.equals(action)) 
            {
            	// Expansion builds on whatever playlist is currently shared, so a load or
            	// setPlaylist must come first; with none, it ends in ERROR_EXPANDING with no id.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist basePlaylist = playlist;
            	if (basePlaylist != null)
            	{
        			String basePlaylistID = basePlaylist.id;
        			
                	Playlist expandedPlaylist = null;
        			int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        			int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        			int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        			int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
            		// An empty filename turns saving off, but a null one does not, and
            		// savePlaylist then reports ERROR_SAVING after the expand has succeeded.
            		boolean saveAfterExpanding = ("".equals(saveAfterExpandingFilename) ? false :
            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
            		
                    if (cancelled)
                    {	
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, basePlaylist.id);                    	
    					return;
                    }
                    else if (basePlaylist != null)
                    {
	            		Resources resources = getResources();
	                	if (resources != null)
	                	{
	                		// The expander gets the base id and title, and the author,
	                		// description, link and image URL are copied from the base playlist
	                		// below.
	                		expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
	                		if (expander != null)
	                		{		            			
		            			String[] files = resources.getStringArray(filesResourceID);
		            			String[] titles = resources.getStringArray(titlesResourceID);
		            			String[] descriptions = resources.getStringArray(descriptionsResourceID);
		            			String[] trackTypes = resources.getStringArray(trackTypesResourceID);
		            			
		            			expander.author = basePlaylist.author;
		            			expander.description = basePlaylist.description;
		            			expander.link = basePlaylist.link;
		            			expander.imageUrl = basePlaylist.imageUrl;
		            			
		            			expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	                		}
	                	}
                    }
                    
                	// A cancel during the expand is reported instead of any result.
                	if ((expander != null) && expander.isCancelled())
                	{	
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, basePlaylistID);
                	}
	            	else if (expandedPlaylist != null)
	            	{
	            		setStatus(PlaylistStatus.EXPANDED);
	            		
	            		if (expandedPlaylist != null)
			            {
							Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // The shared playlist is replaced before the broadcast, so a receiver
				            // that calls getPlaylist sees the expanded version.
				            playlist = expandedPlaylist;
				            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				            sendBroadcast(broadcastIntent);
			            }
	            		
	            		// Saving runs after the EXPANDED broadcast and overwrites the status with
	            		// SAVING, then SAVED or ERROR_SAVING.
	            		if (saveAfterExpanding)
	            		{	savePlaylist(expandedPlaylist, saveAfterExpandingFilename);
	            		}
	            	}
	            	else
	            	{	
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
    					broadcastError(null, basePlaylistID);
	            	}
            	}
            	else
            	{	
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
            	}
            }
            else if (ACTION_SAVE.equals(action)) 
            {
            	// Saves the shared playlist as it stands now; a null playlist or a missing
            	// filename ends in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlistToSave = playlist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// cancelling is handled in onStartCommand
            }
        }
        
        return;
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a task the worker
	 * thread is still running. The cancel intent is still passed to super and later handled as a
	 * no-op.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
		{
        	cancelled = true;
			if (playlistFile != null)
			{	playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			
			if (expander != null)
			{	expander.cancel();
			}
			
			// Stops the service; onDestroy then runs its own cancellation of any in-flight task.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
