/*
 * Starts the Radio screen with the station server up and checks its options menu (refresh, share,
 * repeat and shuffle modes, the Audio screen), the indicator toasts, the share text of a single
 * row, and the state that recreation, pause and stop keep. Every test goes through start, which
 * waits for the four-row playlist and keeps the controller for later lifecycle calls.
 */
package com.dalvitix.dev27.drmylesmunroe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import station.StationServer;

/** The Radio screen's menus, indicators and saved state, as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {

	/**
	 * Kept so that a test can call recreate, pause or stop on the same activity after start.
	 */
	private ActivityController<Radio184720> controller;

	/**
	 * The server is started before the activity so that its playlist request can be answered;
	 * start returns only once the list shows four rows, waiting up to 20 s.
	 */
	private Radio184720 start() {
		StationServer.ensureRunning();
		AppHost.install();
		controller = Robolectric.buildActivity(Radio184720.class).setup();
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4, 20000);
		return controller.get();
	}

	/**
	 * Group id 0 is sent to the options handler and any other group to the context handler; the
	 * handler must then start an ACTION_SEND activity, whose EXTRA_TEXT is returned. If no
	 * activity was started, send is null and the assertion fails with a NullPointerException.
	 */
	private String shared(Radio184720 radio, MenuItem item) {
		assertTrue(item.getGroupId() == 0 ? radio.onOptionsItemSelected(item) : radio.onContextItemSelected(item));
		Intent send = shadowOf(radio).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void optionsMenuSharesSetsModesAndLeadsToTheAudioScreen() {
		Radio184720 radio = start();
		Menu menu = new RoboMenu(radio);
		assertTrue(radio.onCreateOptionsMenu(menu));
		assertTrue(menu.findItem(R.id.refresh) != null && menu.findItem(R.id.share).getIcon() != null);
		// Refresh expands the playlist again and saves it.
		File saved = radio.getFileStreamPath("Radio184720_playlist.json");
		// delete returns false while the file is absent, so this waits for the first save to
		// appear and then removes it; the exists check that follows can then only pass if refresh
		// saves again.
		AppHost.runUntil(() -> saved.delete(), 10000);
		assertTrue(radio.onOptionsItemSelected(menu.findItem(R.id.refresh)));
		AppHost.runUntil(saved::exists, 10000);
		// No track is playing or chosen, so the share text names the screen.
		assertEquals("Listening to Radio", shared(radio, menu.findItem(R.id.share)));

		radio.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
		radio.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_on));
		// The modes are read from a preferences file with this fixed name, not from the activity's
		// own preferences.
		SharedPreferences modes = radio.getSharedPreferences("com.sampledev.dev27.drmylesmunroe.AudioActivity", Context.MODE_PRIVATE);
		assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));

		// The Audio entry is found by its title; if no entry matched, audio stays null and the
		// selection below receives null.
		MenuItem audio = null;
		for (int i = 0; i < menu.size(); i++) {
			if ("Audio".contentEquals(menu.getItem(i).getTitle())) {
				audio = menu.getItem(i);
			}
		}
		assertTrue(radio.onOptionsItemSelected(audio));
		// The next started activity must be an explicit intent for the Audio screen class.
		assertEquals(Audio523053.class.getName(), shadowOf(radio).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void indicatorsSetShuffleAndRepeat() {
		Radio184720 radio = start();
		radio.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		radio.findViewById(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareOfARowDescribesTheTrack() {
		Radio184720 radio = start();
		// The row's AudioItem is changed in place, so each share below has to read the track's
		// current fields at selection time.
		Playlist playlist = Radio184720_PlaylistManager.getCurrentPlaylist();
		AudioItem track = playlist.getItem(2);
		Menu menu = new RoboMenu(radio);
		// The web link follows the description after one space.
		String link = " http://localhost:18472/sample.wav";
		// Item id 2 chooses row 2; the non-zero group routes the item through
		// onContextItemSelected.
		assertEquals("Listening to Sample Track" + link, shared(radio, menu.add(4, 2, 0, "share")));
		track.album = "A";
		track.year = "2001";
		// Album and year are set, giving "(A, 2001)"; with an artist added it becomes "(A, B,
		// 2001)", so the order is album, artist, year.
		assertEquals("Listening to Sample Track (A, 2001)" + link, shared(radio, menu.add(4, 2, 0, "share")));
		track.artist = "B";
		assertEquals("Listening to Sample Track (A, B, 2001)" + link, shared(radio, menu.add(4, 2, 0, "share")));
		track.album = null;
		// With album cleared, only the fields still set appear: "(B, 2001)".
		assertEquals("Listening to Sample Track (B, 2001)" + link, shared(radio, menu.add(4, 2, 0, "share")));
		// An asset has no link to share.
		assertEquals("Listening to Sample Asset", shared(radio, menu.add(4, 3, 0, "share")));
	}

	@Test
	@SuppressWarnings("deprecation")
	public void recreationBringsTheTrackInfoBackAndStopSavesThePlaylist() {
		Radio184720 radio = start();
		// The dialog fields are set directly and dialog 2 is shown, so recreation must rebuild it
		// on the new activity with these saved values.
		radio.trackInfoTitle = "Saved title";
		radio.trackInfoArtist = "Saved artist";
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		controller.recreate();
		AppHost.settle(300);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog must belong to the new activity, not the one that was destroyed.
		assertTrue(dialog.isShowing() && dialog.getOwnerActivity() == controller.get());
		assertEquals("Saved title", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Saved artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());

		radio = controller.get();
		File saved = radio.getFileStreamPath("Radio184720_playlist.json");
		// The assertion confirms the file existed, so the wait after stop proves that stop wrote
		// it again.
		assertTrue(saved.delete());
		// pause writes the list position and player state to the activity's own preferences: row 0
		// and "Stopped", because nothing has played.
		controller.pause();
		SharedPreferences position = radio.getPreferences(Context.MODE_PRIVATE);
		assertEquals(0, position.getInt("listIndex", -1));
		assertEquals("Stopped", position.getString("playerState", null));
		controller.stop();
		// The playlist file appears only some time after stop, so the test polls for it.
		AppHost.runUntil(saved::exists, 10000);
	}
}
