/*
 * Frame layout that keeps the system window insets it receives and paints the insetForeground
 * drawable over the four inset strips, on top of its children. Construction reads the drawable and
 * turns drawing off. fitSystemWindows stores the insets, turns drawing back on only when a
 * drawable exists, and posts a redraw. draw then fills the strips.
 */
package com.dalvitix.dev27.drmylesmunroe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
	private Rect insets;
	private Drawable scrimDrawable;
	private InsetsCallback insetsCallback;
	private Rect bounds = new Rect();

	public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		readAttributes(context, attributeSet, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
		super(context, attributeSet, defStyleAttr);
		readAttributes(context, attributeSet, defStyleAttr);
	}

	private void readAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
		TypedArray a = context
			.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
		if (a == null) {
			return;
		}
		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();

		// Drawing stays off until fitSystemWindows supplies insets and finds a drawable.
		setWillNotDraw(true);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// The insets are copied, and returning true consumes them, so the children are not given
		// them.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int restoreCount = canvas.save();
			// Offsetting by the scroll position keeps the strips on the visible edges instead of
			// letting them scroll with the content.
			canvas.translate(getScrollX(), getScrollY());
			bounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);
			bounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);
			// The side strips run between the top and bottom strips, so the corners are painted
			// once; with height 1920, top 63 and bottom 126, the left strip spans y 63 to 1794.
			bounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);
			bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(restoreCount);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback callback) {
		this.insetsCallback = callback;
	}

	public interface InsetsCallback {

	}

}
