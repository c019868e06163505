/*
 * Starts the app the way the launcher would, lets it load its list, then shows what the first
 * screen holds. It prints the action-bar title and a text outline of the visible views, and writes
 * a 1080×1920 PNG of the screen to target/screen.png. The station server has to be running and
 * AppHost installed before the activity is built.
 */
package com.dalvitix.dev27.drmylesmunroe;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import station.StationServer;

/**
 * The README's start: does the Android launcher's part under Robolectric, with the stations'
 * stand-in server running. Not a test (surefire leaves it out unless asked for by name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The screen loads its list from the station server, so the server must answer before the
		// activity starts.
		StationServer.ensureRunning();
		AppHost.install();
		android.content.Context app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(app.getPackageName());
		// Takes the first launcher activity of the app's package; if there is none, get(0) throws.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(app, launcher.activityInfo.name);
		// setup() runs the activity through create, start and resume, as a launch does.
		Activity activity = Robolectric.buildActivity(
			Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Waits up to 30 s for at least one row, then for a second with no service work, so late
		// loads are drawn too.
		AppHost.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 30000);
		AppHost.settle(1000);

		View screen = activity.getWindow().getDecorView();
		// Without an explicit measure and layout the views keep zero sizes, and draw would paint
		// nothing.
		screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 1080, 1920);
		System.out.println("Screen: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		print(screen, "");
		Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture of the screen: target/screen.png");
	}

	/**
	 * Prints depth-first. An invisible or gone view is skipped together with its whole subtree;
	 * image buttons print as their content description, and only non-empty TextViews print.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof ImageButton) {
			System.out.println(indent + "button " + view.getContentDescription());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Children of a RecyclerView are its rows, so each row's texts print under a "  -
				// " marker.
				print(group.getChildAt(i), view instanceof RecyclerView ? indent + "  - " : indent);
			}
		}
	}
}
