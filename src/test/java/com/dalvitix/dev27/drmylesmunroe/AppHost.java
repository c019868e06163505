package com.dalvitix.dev27.drmylesmunroe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the Android host's part under Robolectric: it creates the app's services, hands their
 * binders to bindService, delivers the intents that startService (and PendingIntent) queue, and
 * lets MediaPlayer play any source for a minute.
 */
public final class AppHost {

	private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/** Robolectric queues bound intents with the started ones; these are only ever bound. */
	private static final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
	/** The bound services, which Android keeps while they are bound, stopped or not. */
	private static final Set<Class<?>> bound = new HashSet<>();
	private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
	private static int startId;

	private AppHost() {
	}

	/** Call once per test, before the first activity starts. */
	public static void install() {
		services.clear();
		bindOnly.clear();
		bound.clear();
		lastStartIds.clear();
		// Each test is a fresh process: the last test's services stay registered on the old
		// LocalBroadcastManager, and the cache service's static map registry is emptied.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
		// External storage is mounted, as a device has it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadow = shadowOf(app);
		bindable(shadow, AudioService.class, "com.sampledev.dev27.drmylesmunroe.audio.action.START",
			"com.sampledev.dev27.drmylesmunroe.audio.action.PLAY");
		bindable(shadow, AudioCacheService.class, (String) null);
		bindOnly.add(new Intent.FilterComparison(new Intent("com.sampledev.dev27.drmylesmunroe.audio.action.START", null, app, AudioService.class)));
		bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
	}

	private static void bindable(ShadowApplication shadow, Class<? extends Service> type, String... actions) {
		Application app = RuntimeEnvironment.getApplication();
		Service service = service(type);
		bound.add(type);
		for (String action : actions) {
			Intent intent = new Intent(action, null, app, type);
			shadow.setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, type), service.onBind(intent));
		}
	}

	/** The one instance of a service, created on first use as the host would. */
	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return (T) controller.get();
	}

	/**
	 * Runs the main looper and delivers started services until nothing is left to do now. A
	 * service that stops itself (stopSelf(), or stopSelf(id) with its latest start id) is
	 * destroyed, as Android does, unless it is bound; the next start creates it anew.
	 */
	public static boolean step() {
		boolean worked = false;
		Application app = RuntimeEnvironment.getApplication();
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Class<?> type : new ArrayList<>(services.keySet())) {
				ShadowService shadow = shadowOf(services.get(type).get());
				if (!bound.contains(type) && shadow.isStoppedBySelf()) {
					int stopId = shadow.getStopSelfId();
					ReflectionHelpers.setField(shadow, "selfStopped", false);
					ReflectionHelpers.setField(shadow, "stopSelfId", 0);
					if (stopId == 0 || stopId == lastStartIds.get(type)) {
						services.remove(type).destroy();
						worked = true;
					}
				}
			}
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return worked;
			}
			if (bindOnly.contains(new Intent.FilterComparison(intent))) {
				continue;
			}
			worked = true;
			try {
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				service(type);
				ServiceController<? extends Service> controller = services.get(type);
				lastStartIds.put(type, ++startId);
				controller.withIntent(intent).startCommand(0, startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Runs the app until the condition holds; fails after the timeout. */
	public static void runUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for the app");
			}
			sleep(10);
		}
	}

	/** Runs the app until it has been quiet for the given time. */
	public static void settle(long quietMillis) {
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < quietMillis) {
			if (step()) {
				quietSince = System.currentTimeMillis();
			}
			sleep(10);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
