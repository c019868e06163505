/*
 * Linear layout that remembers the system window insets handed to it and covers each of the four
 * inset edges with the insetForeground drawable, drawn after its children. The drawable is read at
 * construction from the frame layout's styleable, and drawing starts off. fitSystemWindows saves
 * the insets, turns drawing on only if a drawable exists, and posts a redraw; draw then fills the
 * edges.
 */
package com.dalvitix.dev27.drmylesmunroe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	private Rect insets;
	private Drawable scrimDrawable;
	private InsetsCallback insetsCallback;
	private Rect bounds = new Rect();

	public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		readAttributes(context, attributeSet, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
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

		// No scrim is painted before insets arrive; fitSystemWindows clears this flag only when a
		// drawable was found.
		setWillNotDraw(true);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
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
			canvas.translate(getScrollX(), getScrollY());
			// The top strip spans the full width; with width 1080 and insets.top 63 it covers 0,0
			// to 1080,63.
			bounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);
			bounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(bounds);
			scrimDrawable.draw(canvas);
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
		// The callback lets the drawable ask this view to redraw; it is cleared on detach so the
		// drawable stops referring to a detached view.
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
