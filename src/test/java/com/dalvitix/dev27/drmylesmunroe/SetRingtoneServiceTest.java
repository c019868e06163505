/*
 * Starts SetRingtoneService three times by intent and records its local broadcasts: an app asset
 * set as the notification sound, a station-server web file set as the alarm sound, and a missing
 * file reported as an error. Answers are appended in arrival order, so each wait counts them and
 * checks the newest.
 */
package com.dalvitix.dev27.drmylesmunroe;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	/**
	 * Every extra key and reply action the service uses begins with this prefix.
	 */
	private static final String PREFIX = "com.sampledev.dev27.drmylesmunroe.SetRingtoneService.";

	@Test
	public void setsAnAssetAndAWebTrackAndReportsAMissingFile() throws Exception {
		AppHost.install();
		Application app = RuntimeEnvironment.getApplication();
		// Filled by the receiver below; the waits count its entries to learn that an answer has
		// arrived.
		List<Intent> answers = new ArrayList<>();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent);
			}
		}, filter);

		// Type 2 matches RingtoneManager.TYPE_NOTIFICATION; the checks below confirm that the
		// notification setting changed and the row is flagged as a notification, not a ringtone.
		app.startService(new Intent(app, SetRingtoneService.class)
			.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("sample.wav", "Sample", "", AudioItem.Type.ASSET))
			.putExtra(PREFIX + "AUDIO_FOLDER", "")
			.putExtra(PREFIX + "RINGTONE_TYPE", 2));
		AppHost.runUntil(() -> answers.size() == 1, 5000);
		assertEquals(PREFIX + "RINGTONE_SET", answers.get(0).getAction());
		// The setting holds a content Uri string, and querying it returns the MediaStore row that
		// the service inserted.
		Uri set = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
		try (Cursor row = app.getContentResolver().query(set, null, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)));
			assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)));
			// DATA gives the path of the copied file; it sits in a Notifications folder and has
			// the asset's full length.
			File copy = new File(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
			assertEquals("Notifications", copy.getParentFile().getName());
			assertEquals(app.getAssets().openFd("sample.wav").getLength(), copy.length());
		}

		// A web track of the station server: the alarm sound holds the server's bytes.
		StationServer.ensureRunning();
		// Type 4 is the alarm type; this intent has no AUDIO_FOLDER extra.
		app.startService(new Intent(app, SetRingtoneService.class)
			.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("http://localhost:18472/sample.wav", "Web", "", AudioItem.Type.FILE))
			.putExtra(PREFIX + "RINGTONE_TYPE", 4));
		AppHost.runUntil(() -> answers.size() == 2, 10000);
		assertEquals(PREFIX + "RINGTONE_SET", answers.get(1).getAction());
		Uri alarm = Uri.parse(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
		// Reading through the content resolver must return exactly the file that the server serves
		// from the assets folder.
		try (InputStream in = app.getContentResolver().openInputStream(alarm)) {
			assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/sample.wav")), in.readAllBytes());
		}

		// Type 1 is the ringtone type; the path does not exist.
		app.startService(new Intent(app, SetRingtoneService.class)
			.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem("/nowhere/missing.wav", "Missing", "", AudioItem.Type.FILE))
			.putExtra(PREFIX + "RINGTONE_TYPE", 1));
		AppHost.runUntil(() -> answers.size() == 3, 5000);
		assertEquals(PREFIX + "ERROR", answers.get(2).getAction());
		// The error message names the missing file.
		assertTrue(answers.get(2).getStringExtra(PREFIX + "MESSAGE").contains("missing.wav"));
		// The failed request leaves the ringtone setting unset.
		assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
	}
}
