package com.dalvitix.dev27.drmylesmunroe;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a queue (a Playlist) with a MediaPlayer, for both screens. It is started
 * with the play, pause, stop, previous and next actions and bound for its state; it tells its
 * state, the now-playing text and the position through local broadcasts. At the end of a track
 * it moves on by the playlist's modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State { Preparing, Playing, Paused, Stopped }

	private static final String ACTION_PREFIX = "com.sampledev.dev27.drmylesmunroe.audio.action.";
	private static final String EXTRA_PREFIX = "com.sampledev.dev27.drmylesmunroe.extra.";
	private static final String BROADCAST_PREFIX = "com.sampledev.dev27.drmylesmunroe.broadcast.";

	static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
	static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

	static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

	static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
	static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/** The running service, which the playlist managers hand their playlists to. */
	private static volatile AudioService instance;

	/** The player type of the screen that drives playback (Radio184720 sets 3). */
	public int playerType;

	private LocalBroadcastManager broadcastManager;
	private MediaPlayer player;
	private boolean prepared;
	private State state = State.Stopped;
	private Playlist playlist;
	private AudioItem currentItem;
	/** A position given while no track was prepared; the next track starts there when restoring. */
	private int startPosition;
	private boolean restorePosition;
	/** A track to play once the playlist of this id arrives through onPlaylistLoaded. */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (intent != null) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		}
		if (ACTION_PLAY.equals(action)) {
			onPlayIntent(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
			// With no track before or after, the current one goes on.
			AudioItem item = null;
			if (playlist != null) {
				item = ACTION_NEXT.equals(action) ? playlist.next(Playlist.Trigger.MANUAL) : playlist.previous();
			}
			if (item != null) {
				startTrack(item);
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * A play intent that names another playlist than the queue (a finished download's) has that
	 * playlist loaded first; its track plays when onPlaylistLoaded brings it.
	 */
	private void onPlayIntent(Intent intent) {
		int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlaylistId = playlistId;
			pendingTrackIndex = trackIndex;
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
			return;
		}
		// A newer request drops one still waiting for its playlist.
		pendingPlaylistId = null;
		play(trackIndex);
	}

	/**
	 * Plays the queue's track at the index; the track already loaded goes on where it is. Without
	 * a valid index a paused track resumes, or a stopped queue plays its current track.
	 */
	private void play(int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			playlist.setCurrentIndex(trackIndex);
			AudioItem item = playlist.getItem(trackIndex);
			if (state != State.Stopped && AudioItem.areSame(item, currentItem)) {
				resume();
			} else {
				startTrack(item);
			}
		} else if (state == State.Paused) {
			resume();
		} else if (state == State.Stopped && playlist != null) {
			startTrack(playlist.getCurrentItem());
		}
	}

	private void resume() {
		if (state == State.Paused) {
			if (prepared) {
				player.start();
				setState(State.Playing);
			} else {
				setState(State.Preparing);
			}
		}
	}

	private void pause() {
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		} else if (state == State.Preparing) {
			// onPrepared leaves a paused track unstarted.
			setState(State.Paused);
		}
	}

	private void stop() {
		if (player != null) {
			player.reset();
		}
		prepared = false;
		currentItem = null;
		setState(State.Stopped);
	}

	/** Prepares the item from the assets, a file path or a URI; a null item stops. */
	private void startTrack(AudioItem item) {
		if (item == null) {
			stop();
			return;
		}
		if (player == null) {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		} else {
			player.reset();
		}
		prepared = false;
		currentItem = item;
		try {
			if (item.isAsset()) {
				String name = item.uri;
				String folder = playlist != null ? playlist.assetFolder : null;
				if (folder != null && !"".equals(folder)) {
					name = folder + "/" + name;
				}
				AssetFileDescriptor descriptor = getAssets().openFd(name);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
				descriptor.close();
			} else {
				// A downloaded copy in the cache plays instead of the web file.
				String path = item.uri.startsWith("/") ? item.uri : AudioCacheService.getDownloadedPath(item.uri);
				if (path != null) {
					player.setDataSource(path);
				} else {
					player.setDataSource(this, Uri.parse(item.uri));
				}
			}
		} catch (IOException e) {
			fail();
			return;
		}
		setState(State.Preparing);
		Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcastManager.sendBroadcast(text);
		broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		player.prepareAsync();
	}

	/** Tells that the current track can't be played, and stops. */
	private void fail() {
		Intent error = new Intent(BROADCAST_ERROR);
		error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, getNowPlayingText()));
		stop();
		broadcastManager.sendBroadcast(error);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		if (restorePosition && startPosition > 0) {
			mediaPlayer.seekTo(startPosition);
		}
		startPosition = 0;
		if (state == State.Preparing) {
			mediaPlayer.start();
			setState(State.Playing);
		}
	}

	/** The end of a track moves on by the playlist's modes, or stops where they end. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		startTrack(playlist != null ? playlist.next(Playlist.Trigger.AUTOMATIC) : null);
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail();
		return true;
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcastManager.sendBroadcast(intent);
	}

	public static void onPlaylistLoaded(Playlist playlist) {
		handOver(playlist);
	}

	public static void onPlaylistExpanded(Playlist playlist) {
		handOver(playlist);
	}

	/** The managers call from their own threads; the service takes the playlist on the main one. */
	private static void handOver(final Playlist playlist) {
		if (playlist == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null) {
					service.playlistArrived(playlist);
				}
			}
		});
	}

	/**
	 * Plays the track that waited for this playlist, or takes a refreshed copy of the queue that
	 * has tracks and still holds the current track, which stays current: at its index when the
	 * copy has it there (a playlist may list one track twice), else where the copy has it.
	 */
	void playlistArrived(Playlist arrived) {
		if (arrived.id != null && arrived.id.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			setPlaylist(arrived);
			play(pendingTrackIndex);
		} else if (arrived.isSamePlaylist(playlist) && arrived != playlist && arrived.size() > 0) {
			if (currentItem != null) {
				int index = playlist.getCurrentIndex();
				if (!AudioItem.areSame(arrived.getItem(index), currentItem)) {
					index = arrived.indexOf(currentItem);
					if (index == -1) {
						index = arrived.indexOfUri(currentItem.uri);
					}
				}
				if (index == -1) {
					return;
				}
				arrived.setCurrentIndex(index);
			}
			setPlaylist(arrived);
		}
	}

	public String getPlayAction() { return ACTION_PLAY; }

	public String getPauseAction() { return ACTION_PAUSE; }

	public String getStopAction() { return ACTION_STOP; }

	public String getPreviousAction() { return ACTION_PREVIOUS; }

	public String getNextAction() { return ACTION_NEXT; }

	public State getState() { return state; }

	public boolean isPlaying() { return state == State.Playing; }

	public boolean isPaused() { return state == State.Paused; }

	public boolean isStopped() { return state == State.Stopped; }

	/** True while the current track is a live stream. */
	public boolean isStreaming() { return currentItem != null && currentItem.type.isLiveStream(); }

	public boolean hasTrack() { return currentItem != null; }

	public String getNowPlayingText() { return currentItem != null ? currentItem.title : ""; }

	public AudioItem getCurrentItem() { return currentItem; }

	/** The position in the current track in milliseconds, or -1 before it is prepared. */
	public int getPosition() {
		return prepared && state != State.Stopped ? player.getCurrentPosition() : -1;
	}

	/** Seeks the prepared track, or keeps the position for the next one to restore. */
	public void setPosition(int position) {
		if (prepared) {
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcastManager.sendBroadcast(intent);
		} else {
			startPosition = position;
		}
	}

	public void setRestorePosition(boolean restore) { restorePosition = restore; }

	public Playlist getPlaylist() { return playlist; }

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
