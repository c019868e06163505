/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. CANCEL is caught in onStartCommand on the main
 * thread, so it can reach work that is already running through the volatile playlistFile and
 * playlistBuilder fields. The static currentPlaylist links the actions: LOAD and EXPAND replace it
 * on success, and EXPAND and SAVE read it, so one of them must have set it first. setStatus
 * mirrors every state change into shared preferences, which other components read through the
 * static getStatus helpers.
 */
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
 * This IntentService loads, expands and saves the current playlist in the
 * background and reports the results with local broadcasts.
 * 
 * Actions with extras are:
 * LOAD:
 *   Load a playlist from EXTRA_FILENAME. A playlist older than
 *   EXTRA_MAX_AGE_MILLISECS (one day if not given, zero or less for no
 *   limit) is stale and not loaded.
 *   Broadcasts PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
 * EXPAND:
 *   Expand the current playlist with the string array resources given by
 *   EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID and
 *   EXTRA_TRACK_TYPES_RES_ID, then save it to EXTRA_FILENAME if
 *   EXTRA_SAVE_AFTER_EXPANDING is set.
 *   Broadcasts PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
 * SAVE:
 *   Save the current playlist to EXTRA_FILENAME.
 *   Broadcasts PLAYLIST_SAVED or ERROR.
 * CANCEL:
 *   Cancel the running work and stop the service.
 * 
 * The current status is also kept in shared preferences.
 */
public class Audio523053_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistState status = PlaylistState.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Set only by CANCEL and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so the playlist outlives each service instance and stays shared with
	 * setCurrentPlaylist and getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	public Audio523053_PlaylistManager() {
		super("Audio523053_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save that is already running is left to finish when the service is destroyed; loading
		// or saving work is cancelled in every other state.
		if (status != PlaylistState.SAVING) {
			if (null != playlistFile && (playlistFile.isLoading() || playlistFile.isSaving())) {
				playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
			}
		}
		// A builder that is running or still pending is cancelled so it stops adding tracks after
		// the service is gone.
		if (null != playlistBuilder && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, which lets CANCEL flag work
		// that onHandleIntent is busy with. The CANCEL intent is still queued by super and ignored
		// when it is handled.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (null != playlistFile) {
					playlistFile.cancelState = Playlist.PlaylistFile.CancelState.CANCELLED;
				}
				if (null != playlistBuilder) {
					playlistBuilder.cancel();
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
				setStatus(PlaylistState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the maximum age is one day; createLoadIntent passes 0 to load
				// regardless of age.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (null != filename && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a cancelled load reports ERROR
					// with CANCELLED_LOADING even when a playlist came back.
					if (cancelled || (null != playlistFile && playlistFile.isCancelled()) || (null != playlistBuilder && playlistBuilder.isCancelled())) {
						setStatus(PlaylistState.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (null != playlist) {
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast goes out, so receivers
						// already see the new playlist through getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						// The status sent here is whatever loadPlaylist left it at. It is STALE,
						// NOT_FOUND or ERROR_LOADING.
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					// A null or empty filename never reaches loadPlaylist and is reported as
					// ERROR_LOADING.
					setStatus(PlaylistState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistState.EXPANDING);
				// The playlist is read once into a local, so a later setCurrentPlaylist cannot
				// change the source halfway through expanding.
				final Playlist sourcePlaylist = currentPlaylist;
				if (null != sourcePlaylist) {
					final String playlistId = sourcePlaylist.id;
					Playlist expandedPlaylist = null;
					// Each of the four ids must name a string array; getStringArray throws
					// Resources.NotFoundException for an id that does not exist, and 0 is what a
					// missing extra gives.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saved only when asked for and the filename is neither null nor empty.
					final boolean save = null != filename && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
						final Resources resources = getResources();
						if (null != resources) {
							// The builder goes into the field before building starts, so CANCEL or
							// onDestroy can cancel it while addTracks and build run.
							playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (null != playlistBuilder) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder builder = playlistBuilder;
								builder.description = sourcePlaylist.description;
								builder.image = sourcePlaylist.image;
								builder.creator = sourcePlaylist.creator;
								builder.info = sourcePlaylist.info;
								// The expanded playlist keeps the source id, title, description,
								// image, creator and info, and gets its tracks from the four
								// resource arrays.
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrived during building wins over any result and ends the
					// action with CANCELLED_EXPANDING.
					if (null != playlistBuilder && playlistBuilder.isCancelled()) {
						setStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (null != expandedPlaylist) {
						setStatus(PlaylistState.EXPANDED);
						// AudioService is told about the new playlist before currentPlaylist is
						// replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
						if (save) {
							// The save runs after the EXPANDED broadcast, so receivers get
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an ERROR.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistState.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the ERROR broadcast
					// carries only the status.
					setStatus(PlaylistState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistState.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again and reports ERROR_SAVING for a null playlist or a
				// null or empty filename.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Loads a Playlist from a file.
	 * @param filename The name of the file to read.
	 * @param maxAgeMilliSecs Maximum age of the saved playlist in
	 *   milliseconds.  Zero or negative means no limit.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Kept in the field rather than a local so that CANCEL and onDestroy can set its cancel
		// state during load.
		playlistFile = new Playlist.PlaylistFile();
		if (null != playlistFile) {
			final long now = System.currentTimeMillis();
			try {
				playlistFile.load(this, filename);
				// A cancelled load with no error leaves the status at LOADING and returns null;
				// the caller's cancel check then reports it.
				if (!playlistFile.isCancelled() && !playlistFile.hasError()) {
					final long playlistAge = now - playlistFile.timestamp;
					// Only an age from 0 to the limit is fresh, so a timestamp in the future
					// counts as stale unless there is no limit. Example: limit 86400000 and a file
					// saved two hours ago gives an age of 7200000, which is FRESH.
					if (maxAgeMilliSecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMilliSecs)) {
						playlist = playlistFile.buildPlaylist(this);
						setStatus(PlaylistState.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistState.STALE);
					}
				} else if (playlistFile.hasError()) {
					setStatus(PlaylistState.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistState.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistState.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Saves a playlist to a file.
	 * @param playlist A Playlist object to save
	 * @param filename The name of the file to write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Success returns early after the SAVED broadcast; any invalid input or I/O failure falls
		// through to ERROR_SAVING and an error broadcast.
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistState.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (null == playlistFile) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistState.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistState.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the stored "STATUS" value is current before the next step
	 * runs and any getStatus caller sees it.
	 */
	private void setStatus(PlaylistState newStatus) {
		status = newStatus;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != preferences) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistState constant.
	 */
	static PlaylistState getStatus(ContextWrapper ctx) {
		PlaylistState state = PlaylistState.UNKNOWN;
		final SharedPreferences preferences = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != preferences) {
			if (preferences.contains("STATUS")) {
				final String status = preferences.getString("STATUS", PlaylistState.UNKNOWN.name());
				state = PlaylistState.valueOf(status);
			}
		}
		return state;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistState.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistState status = getStatus(ctx);
		return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistState status = getStatus(ctx);
		return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
	}

	/**
	 * Passes a maximum age of 0, so a playlist loaded through this intent is never rejected as
	 * stale.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio523053_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads the status field, so setStatus must be called first for the broadcast to carry the
	 * right state; null filename or id extras are left out.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Matches the start of the ACTION_ strings only; the EXTRA_ keys use a shorter prefix without
	 * Audio523053.
	 */
	public static String getActionPrefix() {
		return "com.dalvitix.dev27.drmylesmunroe.Audio523053.PlaylistManager.";
	}
	
	/**
	 * Set in onCreate, so it is null until the service has been created.
	 */
	private LocalBroadcastManager broadcastManager;
	
	private static final String PREFERENCES_NAME				= "com.dalvitix.dev27.drmylesmunroe.Audio523053.PlaylistManager";

	private static final String EXTRA_FILES_RES_ID				= "com.dalvitix.dev27.drmylesmunroe.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID				= "com.dalvitix.dev27.drmylesmunroe.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID		= "com.dalvitix.dev27.drmylesmunroe.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID		= "com.dalvitix.dev27.drmylesmunroe.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME					= "com.dalvitix.dev27.drmylesmunroe.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS			= "com.dalvitix.dev27.drmylesmunroe.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING		= "com.dalvitix.dev27.drmylesmunroe.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID				= "com.dalvitix.dev27.drmylesmunroe.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS					= "com.dalvitix.dev27.drmylesmunroe.PlaylistManager.extra.STATUS";

	private static final String ACTION_EXPAND				= "com.dalvitix.dev27.drmylesmunroe.Audio523053.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE					= "com.dalvitix.dev27.drmylesmunroe.Audio523053.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD					= "com.dalvitix.dev27.drmylesmunroe.Audio523053.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL				= "com.dalvitix.dev27.drmylesmunroe.Audio523053.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED		= "com.dalvitix.dev27.drmylesmunroe.Audio523053.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED	= "com.dalvitix.dev27.drmylesmunroe.Audio523053.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED	= "com.dalvitix.dev27.drmylesmunroe.Audio523053.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED		= "com.dalvitix.dev27.drmylesmunroe.Audio523053.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR				= "com.dalvitix.dev27.drmylesmunroe.Audio523053.PlaylistManager.broadcast.ERROR";
}
