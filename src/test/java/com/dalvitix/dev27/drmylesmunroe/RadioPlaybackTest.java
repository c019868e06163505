/*
 * Drives the Radio screen's own play, pause, next and stop controls against the running
 * AudioService, then checks that the title, elapsed time and play/pause buttons follow the
 * service's state. The steps build on each other: next is pressed while the service still holds
 * the playlist that row 0 started. The activity is destroyed at the end.
 */
package com.dalvitix.dev27.drmylesmunroe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Radio184720's own controls drive AudioService, and its broadcasts drive the controls. */
@RunWith(RobolectricTestRunner.class)
public class RadioPlaybackTest {

	/**
	 * The cast throws ClassCastException if the id names a view that is not a TextView.
	 */
	private static String text(Radio184720 radio, int id) {
		return ((TextView) radio.findViewById(id)).getText().toString();
	}

	/**
	 * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
	 */
	private static boolean shown(Radio184720 radio, int id) {
		return radio.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void playsPausesStopsAndSkipsThroughItsControls() {
		AppHost.install();
		station.StationServer.ensureRunning();
		ActivityController<Radio184720> controller = Robolectric.buildActivity(Radio184720.class).setup();
		Radio184720 radio = controller.get();
		RecyclerView list = radio.findViewById(R.id.recycler);
		// Four rows means the playlist from the station server has been loaded into the list.
		AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4, 10000);
		AudioService service = AppHost.service(AudioService.class);

		// Row 0 is the live stream, and the screen is expected to title it "Station One".
		radio.onItemClick(0);
		AppHost.runUntil(service::isPlaying, 5000);
		assertEquals("Station One", text(radio, R.id.track_title));
		assertTrue(shown(radio, R.id.pause) && !shown(radio, R.id.play));
		// Idling the main looper for five seconds lets the time display update; the pattern
		// accepts 0:01 to 0:09, so at least one second must show but not ten.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(text(radio, R.id.time_current).matches("0:0[1-9]"));

		radio.findViewById(R.id.pause).performClick();
		AppHost.runUntil(service::isPaused, 5000);
		assertTrue(shown(radio, R.id.play) && !shown(radio, R.id.pause));
		// After 600 ms of pause, the elapsed time is expected to be hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertFalse(shown(radio, R.id.time_current));

		// Next goes to the service while it holds this playlist: its track 1 plays.
		radio.findViewById(R.id.next).performClick();
		AppHost.runUntil(service::isPlaying, 5000);
		// Index 1 shows that next moved from track 0 to the following track, not to another
		// playlist.
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals(service.getNowPlayingText(), text(radio, R.id.track_title));

		radio.findViewById(R.id.stop).performClick();
		AppHost.runUntil(service::isStopped, 5000);
		// After stop, the title is blank and the time resets to 0:00 but stays visible, with play
		// offered again.
		assertEquals("", text(radio, R.id.track_title));
		assertEquals("0:00", text(radio, R.id.time_current));
		assertTrue(shown(radio, R.id.time_current) && shown(radio, R.id.play));
		// Its receivers leave with it, so later tests' broadcasts don't reach it.
		controller.pause().stop().destroy();
	}
}
