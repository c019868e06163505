/*
 * Drives the Audio523053 screen under Robolectric through AppHost, with the station server giving
 * the track at localhost:18472 and a Shoutcast page. The helpers build the screen and wait for its
 * three rows (Sample Track, Sample Asset, Station One), open a row's context menu, and read and
 * close the info dialog. The tests cover saving and reloading the playlist through
 * Audio523053_PlaylistManager, playback controls against the shared AudioService, the info dialog
 * for each kind of item, and how a bad station page is kept. Each test reinstalls AppHost first
 * through start().
 */
package com.dalvitix.dev27.drmylesmunroe;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio523053Test {

	/** Starts the screen as the app does and waits for its three tracks. */
	private static ActivityController<Audio523053> start() {
		AppHost.install();
		// The song title set here is the text the stream's info dialog is expected to show.
		station.StationServer.ensureRunning().setSongTitle("Night Song");
		ActivityController<Audio523053> controller = Robolectric.buildActivity(Audio523053.class).setup();
		RecyclerView list = controller.get().findViewById(R.id.recycler);
		AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 10000);
		return controller;
	}

	private static RecyclerView.ViewHolder row(Audio523053 activity, int row) {
		// Lets the list lay out its rows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		// Returns null for a row that is not laid out; callers use the result directly.
		return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(row);
	}

	/** Opens a row's context menu, as a long press does; picks its track info item. */
	private static void trackInfo(Audio523053 activity, int row) {
		// Builds the menu that a long press would fill from the row's own listener.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, row).itemView.createContextMenu(menu);
		// Assumes the track info entry is the first item the row adds.
		activity.onContextItemSelected(menu.getItem(0));
	}

	/** The text of the info dialog, once it shows. */
	private static String infoDialog() {
		// The info loads in the background, so this waits up to 10 s for a showing AlertDialog.
		AppHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing(), 10000);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/**
	 * Each dialog must be closed before the next infoDialog call. A still-showing older dialog
	 * would satisfy its wait, and its text would be read instead.
	 */
	private static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void listsThroughItsManagerAndPlaysARow() throws Exception {
		ActivityController<Audio523053> first = start();
		// Nothing saved yet: the manager expanded the arrays and saved them.
		AppHost.runUntil(() -> Audio523053_PlaylistManager.getStatus(first.get()) == PlaylistState.SAVED, 10000);
		File saved = new File(first.get().getFilesDir(), "Audio523053_playlist.json");
		assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("Station One"));
		// Tears the screen down and lets its services settle, so the second start begins from the
		// saved file alone.
		first.pause().stop().destroy();
		AppHost.settle(200);

		// A second start loads the saved playlist.
		ActivityController<Audio523053> second = Robolectric.buildActivity(Audio523053.class).setup();
		Audio523053 activity = second.get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 10000);
		// FRESH marks a playlist read from the file rather than built and saved.
		assertEquals(PlaylistState.FRESH, Audio523053_PlaylistManager.getStatus(activity));

		row(activity, 0).itemView.performClick();
		AudioService service = AppHost.service(AudioService.class);
		AppHost.runUntil(service::isPlaying, 10000);
		assertEquals("http://localhost:18472/sample.wav", service.getCurrentItem().uri);
	}

	private static boolean shown(Audio523053 activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String title(Audio523053 activity) {
		return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
	}

	private static boolean bold(Audio523053 activity, int row) {
		Typeface typeface = ((TextView) row(activity, row).itemView.findViewById(R.id.title)).getTypeface();
		// A null typeface counts as not bold, and BOLD_ITALIC fails the exact comparison.
		return typeface != null && typeface.getStyle() == Typeface.BOLD;
	}

	@Test
	public void controlsPlayPauseResumeSkipAndStop() {
		ActivityController<Audio523053> controller = start();
		Audio523053 activity = controller.get();
		AudioService service = AppHost.service(AudioService.class);
		row(activity, 0).itemView.performClick();
		AppHost.runUntil(service::isPlaying, 10000);
		assertTrue(shown(activity, R.id.pause) && !shown(activity, R.id.play));
		assertEquals("Sample Track", title(activity));
		assertTrue(bold(activity, 0) && !bold(activity, 1));
		// Advances the main looper clock by 5 s of playing, out of the one minute that AppHost
		// lets any source play.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		activity.findViewById(R.id.pause).performClick();
		AppHost.runUntil(service::isPaused, 5000);
		assertTrue(shown(activity, R.id.play) && !shown(activity, R.id.pause));
		activity.findViewById(R.id.play).performClick();
		AppHost.runUntil(service::isPlaying, 5000);
		// Resuming continues from the paused position rather than restarting, so at least the 5 s
		// played earlier are kept.
		assertTrue(service.getPosition() >= 5000);

		activity.findViewById(R.id.next).performClick();
		AppHost.runUntil(() -> service.isPlaying() && "Sample Asset".equals(title(activity)), 5000);
		assertTrue(bold(activity, 1) && !bold(activity, 0));

		// Recreated, and back from the background after the service moved on, the screen shows
		// the service's state: pause, its track's title and bold row.
		Audio523053 again = controller.recreate().get();
		AppHost.settle(200);
		assertTrue(shown(again, R.id.pause) && "Sample Asset".equals(title(again)) && bold(again, 1));
		controller.pause().stop();
		// Sends the service's next action while the screen is stopped, so the screen misses the
		// change and must read it back from the service on resume.
		again.startService(new Intent(service.getNextAction(), null, again, AudioService.class));
		AppHost.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 2, 5000);
		controller.start().resume();
		AppHost.settle(200);
		assertTrue("Station One".equals(title(again)) && bold(again, 2) && !bold(again, 1));

		again.findViewById(R.id.stop).performClick();
		AppHost.runUntil(service::isStopped, 5000);
		assertEquals("", title(again));
		assertTrue(shown(again, R.id.play));
	}

	@Test
	public void showsTrackInfoOfEachKindOfItem() {
		// Registered before the screen starts, so the retriever finds the artist tag when row 0 is
		// read.
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:18472/sample.wav",
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
		ActivityController<Audio523053> controller = start();
		Audio523053 activity = controller.get();

		// A file: its tags.
		trackInfo(activity, 0);
		// Only tags with a value get a line, so the track shows an Artist line and no album or
		// year.
		assertEquals("Sample Track\nArtist: Some Artist\nDescription: A track to download", infoDialog());
		ok();

		// A live stream: the song title from the station's Shoutcast page.
		trackInfo(activity, 2);
		// Compares only the start because more status lines follow. "Stream is online" comes from
		// a non-zero stream status.
		assertTrue(infoDialog(), infoDialog().startsWith("Station One\n\nNight Song\nStream: Stream is online"));
		ok();

		// An asset that can't be opened: the title and description alone, and a toast of them.
		Audio523053_PlaylistManager.getCurrentPlaylist().getItem(1).uri = "missing.wav";
		trackInfo(activity, 1);
		String text = infoDialog();
		assertEquals("Sample Asset\nDescription: A track in the app", text);
		// Gives the toast a second on the looper to appear.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(text, ShadowToast.getTextOfLatestToast());

		// Recreated, the screen shows the dialog again.
		Dialog before = ShadowDialog.getLatestDialog();
		activity = controller.recreate().get();
		// Recreation builds a new dialog instance, which must carry the same text.
		assertNotSame(before, ShadowDialog.getLatestDialog());
		assertEquals(text, infoDialog());
		ok();

		// No item (the list changed under the open menu): the toast alone.
		AppHost.settle(200);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(activity, 2).itemView.createContextMenu(menu);
		// Empties the playlist after the menu is built, so the chosen entry finds no item.
		Audio523053_PlaylistManager.getCurrentPlaylist().items.clear();
		activity.onContextItemSelected(menu.getItem(0));
		AppHost.runUntil(() -> ShadowToast.showedToast("Unable to get track info."), 5000);
	}

	@Test
	public void keepsAShortStationPageButNoNetworkError() throws Exception {
		// The body has two fields instead of seven, which ShoutcastMetadata.parse rejects as
		// SHORT.
		String page = "<html><body>1,1</body></html>\n";
		// Port 0 lets the system pick a free port.
		HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		bad.createContext("/", exchange -> {
			// The page is ASCII, so its char count equals its byte count.
			exchange.sendResponseHeaders(200, page.length());
			exchange.getResponseBody().write(page.getBytes());
			exchange.close();
		});
		bad.start();
		ActivityController<Audio523053> controller = start();
		Audio523053_PlaylistManager.getCurrentPlaylist().getItem(2).uri =
				"http://127.0.0.1:" + bad.getAddress().getPort() + "/stream";
		String titleOnly = "Station One\nDescription: The live stream of the station server";
		trackInfo(controller.get(), 2);
		assertEquals(titleOnly, infoDialog());
		// The raw page that failed to parse is kept on the activity.
		assertEquals(page, controller.get().lastBadHtml);
		ok();

		// The page survives a recreation, and a station that can't be reached leaves it there.
		bad.stop(0);
		Audio523053 activity = controller.recreate().get();
		AppHost.settle(200);
		trackInfo(activity, 2);
		assertEquals(titleOnly, infoDialog());
		assertEquals(page, activity.lastBadHtml);
		ok();

		// A load under way is cancelled with its screen.
		trackInfo(activity, 2);
		AsyncTask<?, ?, ?> load = activity.trackInfoTask;
		// Recreating the screen must cancel the track info load it started.
		controller.recreate();
		assertTrue(load.isCancelled());
	}
}
