package com.dalvitix.dev27.drmylesmunroe;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** SKELETON: to be written for real. */
public class AudioService extends Service {

	public enum State { Preparing, Playing, Paused, Stopped }

	/** The player type of the screen that drives playback (Radio184720 sets 3). */
	public int playerType;

	public static void onPlaylistLoaded(Playlist playlist) { }

	public static void onPlaylistExpanded(Playlist playlist) { }

	public String getPlayAction() { return "com.sampledev.dev27.drmylesmunroe.audio.action.PLAY"; }

	public String getPauseAction() { return "com.sampledev.dev27.drmylesmunroe.audio.action.PAUSE"; }

	public String getStopAction() { return "com.sampledev.dev27.drmylesmunroe.audio.action.STOP"; }

	public String getPreviousAction() { return "com.sampledev.dev27.drmylesmunroe.audio.action.PREVIOUS"; }

	public String getNextAction() { return "com.sampledev.dev27.drmylesmunroe.audio.action.NEXT"; }

	public State getState() { return State.Stopped; }

	public boolean isPlaying() { return false; }

	public boolean isPaused() { return false; }

	public boolean isStopped() { return true; }

	public boolean isStreaming() { return false; }

	public boolean hasTrack() { return false; }

	public String getNowPlayingText() { return ""; }

	public AudioItem getCurrentItem() { return null; }

	public int getPosition() { return -1; }

	public void setPosition(int position) { }

	public void setRestorePosition(boolean restore) { }

	public Playlist getPlaylist() { return null; }

	public void setPlaylist(Playlist playlist) { }

	public void setRepeatMode(Playlist.RepeatMode mode) { }

	public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}
}
