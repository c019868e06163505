/*
 * Checks custom views and one library setting: scrim layouts that paint only the window-inset
 * bands, AspectRatioImageView sizing taken from its drawable and capped by a named ancestor, a
 * marquee track title that keeps reporting focus, and the Glide decode format set by the manifest
 * module. Each test builds its own views on the shared application context.
 */
package com.dalvitix.dev27.drmylesmunroe;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

	/**
	 * Read once when the class loads and shared by every test.
	 */
	private static final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void scrimPaintsTheInsetsOnly() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
		for (ViewGroup view : new ViewGroup[] {new ScrimInsetsFrameLayout(app, attrs),
				new ScrimInsetsLinearLayout(app, attrs), new ScrimInsetsRelativeLayout(app, attrs)}) {
			view.layout(0, 0, 100, 200);
			List<Rect> painted = new ArrayList<>();
			// Records each rectangle as a copy, because the view may reuse the same Rect for
			// several bands.
			Canvas canvas = new Canvas() {
				@Override
				public void drawRect(Rect r, Paint paint) {
					painted.add(new Rect(r));
				}
			};
			view.draw(canvas);
			// Before any insets arrive, nothing is painted and the view is marked as not drawing.
			assertEquals(0, painted.size());
			assertTrue(view.willNotDraw());
			// Insets are 10 left, 20 top, 0 right and 30 bottom on a 100x200 view.
			view.dispatchApplyWindowInsets(new WindowInsets.Builder()
				.setSystemWindowInsets(Insets.of(10, 20, 0, 30)).build());
			assertFalse(view.willNotDraw());
			view.draw(canvas);
			// Top band y 0–20, bottom y 170–200, left band x 0–10 between those, and a zero-width
			// right band at x 100, which is still drawn.
			assertEquals(List.of(new Rect(0, 0, 100, 20), new Rect(0, 170, 100, 200),
				new Rect(0, 20, 10, 170), new Rect(100, 20, 100, 170)), painted);
		}
	}

	private static AspectRatioImageView image(String flags, String parentId) {
		// The ratio attributes only matter when an ancestor with parentId is found.
		AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
			.addAttribute(R.attr.aspectFlags, flags).addAttribute(R.attr.parentId, parentId)
			.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.heightRatio, "0.2").build());
		ShapeDrawable drawable = new ShapeDrawable();
		// A 200x100 drawable gives a 2:1 width-to-height ratio.
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void assertSize(int width, int height, View view) {
		assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
	}

	@Test
	public void aspectRatioImageMeasuresFromItsDrawable() {
		int exactly300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		String[] flags = {"1", "2", "3"};
		// With both sides EXACTLY 300: flag 1 gives 300x150 (300 × 100/200), flag 2 gives 600x300
		// (300 × 2 wide), and flag 3 gives 300x150.
		int[][] sizes = {{300, 150}, {600, 300}, {300, 150}};
		for (int i = 0; i < 3; i++) {
			AspectRatioImageView view = image(flags[i], "@id/scrollview");
			view.measure(exactly300, exactly300);
			assertSize(sizes[i][0], sizes[i][1], view);
		}

		// In a window: capped by the ancestor's fixed size times the ratios, and uncapped when
		// no ancestor has the id.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(R.id.scrollview);
		AspectRatioImageView capped = image("3", "@id/scrollview");
		// No ancestor has this id, so this view is not capped.
		AspectRatioImageView free = image("3", "@id/title_text");
		parent.addView(capped);
		parent.addView(free);
		activity.setContentView(parent, new ViewGroup.LayoutParams(400, 400));
		// Settling lets the layout pass run inside the 400x400 content view.
		AppHost.settle(100);
		// Capped: the height is 400 × 0.2 = 80 and the width 160 keeps 2:1; the free view takes
		// the full 400 width and a 200 height.
		assertSize(160, 80, capped);
		assertSize(400, 200, free);
	}

	@Test
	public void trackTitleMarqueeKeepsFocus() {
		AppHost.install();
		Radio184720 radio = Robolectric.buildActivity(Radio184720.class).setup().get();
		TextView title = radio.findViewById(R.id.track_title);
		assertTrue(title instanceof ScrollingTextView);
		assertEquals(TextUtils.TruncateAt.MARQUEE, title.getEllipsize());
		View other = radio.findViewById(R.id.recycler);
		// Another view takes focus, yet the title must still report itself as focused, which is
		// what a TextView marquee needs to keep scrolling.
		other.setFocusableInTouchMode(true);
		assertTrue(other.requestFocus());
		assertTrue(title.isFocused());
	}

	@Test
	public void glideAppliesTheManifestModule() throws Exception {
		// getDecodeFormat is private, so it is reached by reflection; Glide.get builds the
		// instance the app configured.
		Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(app)));
	}
}
