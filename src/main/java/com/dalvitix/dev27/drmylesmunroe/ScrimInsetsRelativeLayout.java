/*
 * Relative layout that stores incoming system window insets and fills the top, bottom, left and
 * right inset bands with the insetForeground drawable over its children. The drawable comes from
 * the frame layout's styleable at construction, with drawing disabled. fitSystemWindows copies the
 * insets, enables drawing only when a drawable is present, and posts an invalidate; draw then
 * paints the bands.
 */
package com.dalvitix.dev27.drmylesmunroe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {
	private Rect insets;
	private Drawable scrimDrawable;
	private InsetsCallback insetsCallback;
	private Rect bounds = new Rect();

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		readAttributes(context, attributeSet, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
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

		setWillNotDraw(true);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true marks the insets as consumed, so they are not passed on to the children.
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		// The children are drawn first so the bands lie on top of them.
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null) {
			int restoreCount = canvas.save();
			// Shifting by the scroll offset pins the bands to the visible edges.
			canvas.translate(getScrollX(), getScrollY());
			bounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);
			bounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);
			bounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);
			// With width 1080 and insets.right 42, the right band runs from x 1038 to 1080,
			// between the top and bottom bands.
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
