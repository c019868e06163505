/*
 * Drives AudioService under Robolectric by starting it with play and pause intents and moving the
 * main looper's clock forward. It then checks the states the service broadcasts, the track it
 * reports and how it moves on when a track ends under each repeat mode. A second test checks that
 * a play request naming another playlist first starts that playlist's load intent and plays only
 * once the loaded playlist is handed back. It also checks that later copies of the same playlist
 * keep the current track. Each test calls AppHost.install before taking the service from AppHost.
 */
package com.dalvitix.dev27.drmylesmunroe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * The Robolectric application, used as the context for builders, intents and the local
	 * broadcast manager.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Builds a playlist from the Radio184720 track resources under the given id. The assertions
	 * treat index 2 as "Sample Track", index 3 as "Sample Asset" and the last track, and index 0
	 * as a stream.
	 */
	private Playlist radioPlaylist(String id) {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = id;
		return builder.addTracks(app, R.array.Radio184720_track_files, R.array.Radio184720_track_titles,
			R.array.Radio184720_track_descriptions, R.array.Radio184720_track_types).build();
	}

	/**
	 * A negative trackIndex leaves EXTRA_TRACK_INDEX out, which is how pause is sent.
	 */
	private Intent intent(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		return trackIndex < 0 ? intent : intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
	}

	/**
	 * One AppHost step after starting lets the service handle the command before the test checks
	 * its state.
	 */
	private void send(String action, int trackIndex) {
		app.startService(intent(action, trackIndex));
		AppHost.step();
	}

	/**
	 * Moves the main looper's clock 61 seconds ahead, which the test expects to be past the end of
	 * the playing track, so the service moves on by the playlist's modes.
	 */
	private static void endTrack() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
	}

	@Test
	public void tellsItsStatesAndMovesOnByThePlaylistModes() {
		AppHost.install();
		AudioService service = AppHost.service(AudioService.class);
		// Collects EXTRA_STATE from every state broadcast in order, so the whole sequence can be
		// compared at once.
		List<String> states = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}, new IntentFilter(AudioService.BROADCAST_STATE_CHANGED));
		Playlist queue = radioPlaylist("q");
		service.setPlaylist(queue);

		send(AudioService.ACTION_PLAY, 2);
		assertEquals("Sample Track", service.getNowPlayingText());
		// Plays ten seconds before the pause. The later check that the position is at least 10000
		// ms shows that resuming kept this place instead of restarting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		send(AudioService.ACTION_PAUSE, -1);
		// The play button sends the current index: the paused track goes on where it was.
		send(AudioService.ACTION_PLAY, 2);
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);
		assertEquals(AudioService.State.Playing, queue.playerState);
		assertTrue(service.getPosition() >= 10000);

		// When track 2 ends, index 3 starts by itself. The next end comes after the last track, so
		// under the default repeat mode the service stops and holds no track.
		endTrack();
		assertEquals("Sample Asset", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		endTrack();
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());

		// With ALL_TRACKS, the end of the last track (index 3) wraps to index 0, the stream.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(AudioService.ACTION_PLAY, 3);
		endTrack();
		assertEquals(0, queue.getCurrentIndex());
		assertTrue(service.isStreaming());
	}

	@Test
	public void playsADownloadedTrackOnceItsPlaylistIsLoaded() {
		AppHost.install();
		AudioService service = AppHost.service(AudioService.class);
		// The service holds a playlist with a different id, so a play request for "radio" cannot
		// be served from it.
		Playlist other = radioPlaylist("other");
		service.setPlaylist(other);
		// The play intent names the playlist it belongs to and carries a PendingIntent the service
		// can fire to load that playlist when it does not hold it.
		Intent play = intent(AudioService.ACTION_PLAY, 2)
			.putExtra(AudioService.EXTRA_PLAYLIST_ID, "radio")
			.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(app, 1,
				Radio184720_PlaylistManager.createLoadIntent(app, "Radio184720_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
		// onStartCommand is called directly, so the load service it starts can be read at once
		// from the shadow application.
		service.onStartCommand(play, 0, 1);
		Intent load = shadowOf(app).getNextStartedService();
		assertTrue(load.getAction().endsWith("PlaylistManager.action.LOAD"));
		assertTrue(service.isStopped());
		assertSame(other, service.getPlaylist());

		Playlist radio = radioPlaylist("radio");
		// Hands the loaded playlist to the service through the static callback. The pending play
		// at index 2 is expected to start within 5 s.
		AudioService.onPlaylistLoaded(radio);
		AppHost.runUntil(service::isPlaying, 5000);
		assertSame(radio, service.getPlaylist());
		assertEquals("Sample Track", service.getNowPlayingText());

		// Its own playlist's track plays at once; a refreshed copy keeps it current.
		service.onStartCommand(play.putExtra(AudioService.EXTRA_TRACK_INDEX, 3), 0, 2);
		// The held playlist already has the requested id, so no load is started.
		assertNull(shadowOf(app).getNextStartedService());
		Playlist refreshed = radioPlaylist("radio");
		// Removing item 0 shifts the playing track from index 3 to 2, and the copy's current index
		// is expected to follow it to 2.
		refreshed.items.remove(0);
		AudioService.onPlaylistExpanded(refreshed);
		AppHost.runUntil(() -> service.getPlaylist() == refreshed, 5000);
		assertEquals(2, refreshed.getCurrentIndex());
		assertEquals("Sample Asset", service.getNowPlayingText());
		// A copy listing the track twice keeps the current one where it is.
		Playlist twice = radioPlaylist("radio");
		// The list becomes [track 3, track 2, track 3], so the playing track sits at both 0 and 2.
		// The current index is expected to stay at 2 instead of moving to the first match.
		twice.items.set(0, twice.getItem(3));
		twice.items.remove(1);
		AudioService.onPlaylistLoaded(twice);
		AppHost.runUntil(() -> service.getPlaylist() == twice, 5000);
		assertEquals(2, twice.getCurrentIndex());
	}
}
