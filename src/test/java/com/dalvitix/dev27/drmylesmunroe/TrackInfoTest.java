/*
 * Opens track info on Radio screen rows and checks what it shows: the Shoutcast status for the
 * live stream and media tags for the web file and the asset. It also covers restarting the tag
 * load after recreation and cancelling it from the progress dialog, then checks the 7.html parser
 * and tag reading directly. Tag values come from ShadowMediaMetadataRetriever entries registered
 * before the screen starts.
 */
package com.dalvitix.dev27.drmylesmunroe;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import station.StationServer;

/** Track info (context group 6) on the Radio screen, and the 7.html and tag rules under it. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Static so that radio() can store it and a test can later recreate the same activity.
	 */
	private static ActivityController<Radio184720> controller;

	/**
	 * Waits until the list has more than three rows, so that rows 0 to 3 exist.
	 */
	private static Radio184720 radio() {
		AppHost.install();
		StationServer.ensureRunning();
		controller = Robolectric.buildActivity(Radio184720.class).setup();
		Radio184720 radio = controller.get();
		RecyclerView list = radio.findViewById(R.id.recycler);
		AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 3, 10000);
		return radio;
	}

	/** Picks "Track info" on a row, waits for dialog 2 and closes it; returns the title shown. */
	private static String trackInfo(Radio184720 radio, int row) {
		// The item id is the row and group 6 asks for track info.
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		radio.onContextItemSelected(item);
		// Waits for the info dialog, then closes it with the positive button; the track info
		// fields keep their values after it closes.
		AppHost.runUntil(() -> radio.showingTrackInfo, 10000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.step();
		return radio.trackInfoTitle;
	}

	@Test
	public void liveStreamShowsTheStationsStatus() {
		// A song title containing commas checks that the comma-separated status line does not
		// split the title. The default "sample" title is restored at the end, but only if the
		// assertions pass.
		StationServer.ensureRunning().setSongTitle("Song, with commas");
		Radio184720 radio = radio();
		// The title is the station name, a blank line, then the current song.
		assertEquals("Station One\n\nSong, with commas", trackInfo(radio, 0));
		TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
		assertEquals(radio.trackInfoShoutcast, shown.getText().toString());
		String status = radio.trackInfoShoutcast;
		// The listener count depends on what is connected, so only the fixed start and end are
		// compared; 32 and 128 kbps come from the station server.
		assertTrue(status, status.startsWith("Stream is online\nListeners: "));
		assertTrue(status, status.endsWith("\nMax listeners: 32\nBitrate: 128 kbps"));
		StationServer.ensureRunning().setSongTitle("sample");
	}

	@Test
	public void fileAndAssetShowTheirTags() {
		String url = "http://localhost:18472/sample.wav";
		// Tags for the web file are keyed by its URL as the data source.
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_TITLE, "Tagged");
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "1999");
		// Every file-descriptor data source maps to "asset", so the asset opened through a
		// descriptor receives the album registered next.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), METADATA_KEY_ALBUM, "In the app");
		Radio184720 radio = radio();
		assertEquals("Tagged", trackInfo(radio, 2));
		// No album was registered for the web file, so the album is an empty string, not null.
		assertEquals("Artist|1999|", radio.trackInfoArtist + "|" + radio.trackInfoYear + "|" + radio.trackInfoAlbum);
		assertEquals("Sample Asset", trackInfo(radio, 3));
		// The asset falls back to its playlist title because only an album tag was registered for
		// it, and its artist is empty.
		assertEquals("In the app|", radio.trackInfoAlbum + "|" + radio.trackInfoArtist);

		// Recreated while the asset's tags load: the fetch starts again before the playlist is back.
		PausedExecutorService loads = new PausedExecutorService();
		// AsyncTasks run on the paused executor from here on, so the tag load stays queued until
		// runAll.
		ShadowPausedAsyncTask.overrideExecutor(loads);
		RoboMenuItem item = new RoboMenuItem(3);
		item.setGroupId(6);
		radio.onContextItemSelected(item);
		Radio184720 again = controller.recreate().get();
		// The queued work only runs after the recreated activity exists; the wait then needs the
		// new activity to show the dialog.
		loads.runAll();
		AppHost.runUntil(() -> again.showingTrackInfo, 10000);
		assertEquals("In the app", again.trackInfoAlbum);
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLoad() {
		Radio184720 radio = radio();
		// The loader field and the progress dialog are both set as soon as the item is selected.
		RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		radio.onContextItemSelected(item);
		TrackInfoLoader loader = radio.trackInfoLoader;
		Dialog progress = ShadowDialog.getLatestDialog();
		// Calling the cancel listener directly acts like the user dismissing the progress dialog.
		shadowOf(progress).getOnCancelListener().onCancel(progress);
		AppHost.settle(500);
		assertTrue(loader.isCancelled());
		assertNull(radio.trackInfoLoader);
		// Cancelling also clears the loader field and leaves no info dialog marked as showing.
		assertFalse(radio.showingTrackInfo);
	}

	@Test
	public void pageRules() throws Exception {
		// Both tag cases are accepted; seven comma fields follow in order, and everything from the
		// seventh field on is the song title, so "A, B,C " keeps its commas and loses the trailing
		// space.
		ShoutcastMetadata m = ShoutcastMetadata.parse("<HTML><head></head><BODY>3,0,5,10,4,64,A, B,C </body></HTML>");
		assertEquals("3 0 5 10 4 64 A, B,C", m.currentListeners + " " + m.streamStatus + " " + m.peakListeners + " "
			+ m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " " + m.getSongTitle());
		// A page with no body tags fails with code -1, and so does a non-numeric status field.
		assertEquals(-1, assertThrows(ShoutcastMetadata.BadPageException.class,
			() -> ShoutcastMetadata.parse("<html>1,1,1,32,1,128,x</html>")).code);
		assertEquals(-1, assertThrows(ShoutcastMetadata.BadPageException.class,
			() -> ShoutcastMetadata.parse("<html><body>1,on,1,32,1,128,x</body></html>")).code);
	}

	@Test
	public void unreadableTagsAreEmpty() {
		// Setting this data source throws; the listener must still be called, once, with empty
		// strings in place of all four tags.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/bad.mp3"), new IllegalArgumentException());
		List<String> heard = new CopyOnWriteArrayList<>();
		TrackInfoLoader.Listener listener = (title, album, artist, year) ->
			heard.add(title + "|" + album + "|" + artist + "|" + year);
		new TrackInfoTask(listener).execute("/bad.mp3");
		AppHost.runUntil(() -> heard.size() == 1, 10000);
		assertEquals(List.of("|||"), heard);
	}
}
