package com.dalvitix.dev27.drmylesmunroe;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. CANCEL is also seen
 * in onStartCommand on the main thread, so it can reach a task that is already running.
 */
public class Radio184720_PlaylistManager extends IntentService
{
	private static final String action_prefix = "com.sampledev.dev27.drmylesmunroe.Radio184720.PlaylistManager.";
	public static String getActionPrefix()
	{
		return action_prefix;
	}
	
	/** name of the shared preferences file that holds the last status */
	private static final String PREFS_NAME = "com.dalvitix.dev27.drmylesmunroe.Radio184720.PlaylistManager";
	
	/** prefix of the intent extras */
	private static final String extra_prefix = "com.sampledev.dev27.drmylesmunroe.PlaylistManager.";
	
	/**
	 * actions sent to this service
	 */
	private static final String ACTION_LOAD = action_prefix + "action.LOAD";
	private static final String ACTION_EXPAND = action_prefix + "action.EXPAND";
	private static final String ACTION_SAVE = action_prefix + "action.SAVE";
	private static final String ACTION_CANCEL = action_prefix + "action.CANCEL";
	
	/**
	 * broadcast events sent by this service
	 */
	private static final String ON_PLAYLIST_LOADED = action_prefix + "broadcast.PLAYLIST_LOADED";
	private static final String ON_PLAYLIST_EXPANDED = action_prefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String ON_PLAYLIST_SAVED = action_prefix + "broadcast.PLAYLIST_SAVED";
	private static final String ON_PLAYLIST_NOT_LOADED = action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ON_PLAYLIST_ERROR = action_prefix + "broadcast.ERROR";
	
	/**
	 * extras sent to this service
	 */
	private static final String EXTRA_FILENAME = extra_prefix+"extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = extra_prefix+"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = extra_prefix+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extra_prefix+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extra_prefix+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extra_prefix+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extra_prefix+"extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * extras sent by this service
	 */
	private static final String EXTRA_STATUS= extra_prefix+"extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = extra_prefix+"extra.PLAYLIST_ID";
	
	/**
	 * Set in onCreate. All result broadcasts go through it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/** tracks the loading/expanding/saving state of the current playlist */
	private volatile PlaylistState status = PlaylistState.UNKNOWN;
	
	/** set once ACTION_CANCEL has been received */
	private volatile boolean cancelled;
	
	/** holds active cancellable tasks for this IntentService */
	/** for ACTION_LOAD and ACTION_SAVE ...  */
	private volatile Playlist.PlaylistFile fileTask;
	/** for ACTION_EXPAND ... */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * the latest playlist, from whatever action or combination(s) of actions
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * currentPlaylist is static, so it outlives this service instance and is shared with every
	 * caller in the process.
	 */
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	public Radio184720_PlaylistManager()
	{
		super("Radio184720_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// unless a save is in progress, mark the current fileTask as cancelled
		if(status != PlaylistState.SAVING)
		{
			// A load or save still running is marked cancelled, so later checks discard its result.
			// A save that the status marks as SAVING is left to complete.
			if(fileTask != null && (fileTask.isLoading() || fileTask.isSaving()))
				fileTask.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
		}
		
		// cancel the expander if it is still at work
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here because onHandleIntent takes intents in order. A cancel queued behind a
			// long load would otherwise be seen only after that load ends. The flag is never
			// reset, so every later LOAD or EXPAND in this instance reports cancelled.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				// cancel the active tasks and stop the service
				if(fileTask != null)
					fileTask.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Load the playlist from the given file and broadcast the result
				setStatus(PlaylistState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default age limit is one day. createLoadIntent passes 0, which turns the age
				// check off.
				final long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename gives ERROR_LOADING. The error broadcast then has no
				// filename extra.
				if (filename != null && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result. A playlist loaded just before a
					// cancel is dropped and currentPlaylist stays unchanged.
					if (cancelled || (fileTask != null && fileTask.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						// the service was stopped or a task was cancelled during the load operation
						setStatus(PlaylistState.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						// Notify listeners that the playlist was loaded
						Intent playlistLoaded = new Intent();
						playlistLoaded.setAction(ON_PLAYLIST_LOADED);
						playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						playlistLoaded.putExtra(EXTRA_FILENAME,filename);
						playlistLoaded.putExtra(EXTRA_PLAYLIST_ID,loadedPlaylist.id);
						broadcastManager.sendBroadcast(playlistLoaded);
					}
					else
					{
						// Carries the status left by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent playlistNotLoaded = new Intent();
						playlistNotLoaded.setAction(ON_PLAYLIST_NOT_LOADED);
						playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoaded.putExtra(EXTRA_FILENAME,filename);
						broadcastManager.sendBroadcast(playlistNotLoaded);
					}
				}
				else
				{
					setStatus(PlaylistState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Expand the current playlist with the tracks given as string array resources
				setStatus(PlaylistState.EXPANDING);
				// Reads the shared playlist once, so the rest of the expansion works on one
				// playlist even if it is replaced meanwhile.
				final Playlist commonPlaylist = currentPlaylist;
				
				if (commonPlaylist != null)
				{
					Playlist expandedPlaylist = null;
					final String playlistId = commonPlaylist.id;
					final int files, titles, descriptions, track_types;
					// Each resource id defaults to 0 when its extra is absent. getStringArray(0)
					// throws Resources.NotFoundException, so callers must supply all four.
					files = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					titles = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					track_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
					
					// save only when explicitly requested and the filename is not empty
					final boolean saveExpandedPlaylist =
						saveAfterExpandingFilename != null && !"".equals(saveAfterExpandingFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false);
					if (cancelled)
					{
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, commonPlaylist.id);
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expanded playlist keeps the current id and title, so PLAYLIST_ID
							// is the same before and after expanding.
							expander = new Playlist.PlaylistBuilder(commonPlaylist.id,commonPlaylist.title);
							if(expander != null)
							{
								String[] titleArray,fileArray,descriptionArray,trackTypeArray;
								titleArray=resources.getStringArray(titles);
								fileArray=resources.getStringArray(files); // array of urls
								descriptionArray=resources.getStringArray(descriptions);
								trackTypeArray=resources.getStringArray(track_types);
								Playlist.PlaylistBuilder builder = expander;
								builder.description = commonPlaylist.description;
								builder.image = commonPlaylist.image;
								builder.creator = commonPlaylist.creator;
								builder.info = commonPlaylist.info;
								expandedPlaylist = builder
									.addTracks(fileArray,titleArray,descriptionArray,trackTypeArray)
									.build();
							}
						}
					}
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistState.EXPANDED);
						
						// AudioService receives the expanded playlist. currentPlaylist is
						// replaced only below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Notify listeners that the playlist was expanded
						Intent playlistExpanded = new Intent();
						playlistExpanded.setAction(ON_PLAYLIST_EXPANDED);
						playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						playlistExpanded.putExtra(EXTRA_PLAYLIST_ID,expandedPlaylist.id);
						broadcastManager.sendBroadcast(playlistExpanded);
						// Saving runs after the EXPANDED broadcast. The status then moves to
						// SAVING and ends at SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist)
						{
							// Save the current playlist
							savePlaylist(expandedPlaylist,saveAfterExpandingFilename);
						}
					}
					else
					{
						setStatus(PlaylistState.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Save the current playlist
				setStatus(PlaylistState.SAVING);
				// Saves whatever playlist is current. If there is none, the result is
				// ERROR_SAVING.
				final Playlist p = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist p = null;
		fileTask = new Playlist.PlaylistFile();
		if(fileTask != null)
			try
			{
				// The time is taken before loading, so a slow load does not make the file look
				// older.
				long now = System.currentTimeMillis();
				
				// load the playlist file
				fileTask.load(this,filename);
				
				// If the task was cancelled, no result status is set here and null is returned. An
				// error it reported without throwing is ERROR_LOADING.
				if( ! fileTask.isCancelled()
					&& ! fileTask.hasError())
				{
					// Example: maxAge 86,400,000 ms and a file modified 2 h earlier give an age of
					// 7,200,000, which is FRESH. A modification time in the future gives a
					// negative age, which is STALE.
					long playlistAge = now - fileTask.timestamp;
					if(maxAgeMillis <= 0
						|| (playlistAge >= 0 && playlistAge <= maxAgeMillis))
					{
						p = fileTask.buildPlaylist(this);
						// playlist loaded!
						setStatus(PlaylistState.FRESH);
						
						AudioService.onPlaylistLoaded(p);
					}
					else
						setStatus(PlaylistState.STALE);
				}
				else if (fileTask.hasError())
					setStatus(PlaylistState.ERROR_LOADING);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistState.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistState.ERROR_LOADING);
			}
		return p;
	}
	
	/**
	 * Every path ends in either a SAVED broadcast or ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// playlist and filename are valid
			setStatus(PlaylistState.SAVING);
			fileTask = new Playlist.PlaylistFile(playlist);
			if(fileTask == null)
				return;
			try
			{
				fileTask.save(this, filename);
				setStatus(PlaylistState.SAVED);
				
				Intent playlistSaved = new Intent();
				playlistSaved.setAction(ON_PLAYLIST_SAVED);
				playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSaved.putExtra(EXTRA_FILENAME,filename);
				broadcastManager.sendBroadcast(playlistSaved);
				
				return;
			}
			catch (IOException e)
			{
				// logged here, reported below as an error broadcast
				e.printStackTrace();
			}
		}
		setStatus(PlaylistState.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Stored with commit(), a synchronous write, so getStatus in other components sees the new
	 * value at once.
	 */
	private void setStatus(PlaylistState status)
	{
		this.status = status;
		SharedPreferences p = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (p != null)
		{
			SharedPreferences.Editor ed = p.edit();
			if (ed != null)
			{
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * Reads the stored value, so it works without a running service. valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistState constant.
	 */
	static PlaylistState getStatus(ContextWrapper context)
	{
		PlaylistState status = PlaylistState.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (p != null)
		{
			if (p.contains("STATUS"))
			{
				status = PlaylistState.valueOf(p.getString("STATUS",PlaylistState.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistState.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistState status = getStatus(context);
		return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistState status = getStatus(context);
		return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
	}
	
	/**
	 * A max age of 0 skips the staleness check, so any existing file is loaded.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null,
			context, Radio184720_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Sends the current status field, so setStatus must come first. Null arguments are left out of
	 * the intent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent playlistError = new Intent();
		playlistError.setAction(ON_PLAYLIST_ERROR);
		playlistError.addCategory(Intent.CATEGORY_DEFAULT);
		playlistError.putExtra(EXTRA_STATUS,status.name());
		if(filename != null)
			playlistError.putExtra(EXTRA_FILENAME,filename);
		if(playlistId != null)
			playlistError.putExtra(EXTRA_PLAYLIST_ID,playlistId);
		broadcastManager.sendBroadcast(playlistError);
	}
}
