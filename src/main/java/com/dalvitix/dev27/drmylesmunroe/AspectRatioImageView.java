/*
 * Makes an ImageView size itself to its drawable's intrinsic aspect ratio, and can cap the space
 * it uses at a fraction of an ancestor view found by id. The constructor reads the mode flags,
 * ancestor id and ratios once from styled attributes. onMeasure first shrinks the width and height
 * limits taken from the measure specs to the ancestor's size times those ratios. It then picks
 * width-driven, height-driven or fit-both sizing and passes EXACTLY specs to ImageView.onMeasure,
 * or the original specs when no mode applies.
 */
package com.dalvitix.dev27.drmylesmunroe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	/**
	 * Id of the ancestor whose size limits this view, or View.NO_ID to skip the ancestor lookup.
	 */
	private final int parentId;
	/**
	 * Multipliers applied to the ancestor's width and height; the default 1.0 means the full
	 * ancestor size.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
    public AspectRatioImageView(Context context, AttributeSet attrs) {
    	this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
		// defStyle is used both as the superclass style and as the default style attribute for
		// these custom attributes.
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectFlags holds bit flags. Value 1 keeps the width and derives the height, 2 keeps the
		// height and derives the width, and 3 fits the drawable inside both limits.
		useWidthRatio = (attributes.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1;
		useHeightRatio = (attributes.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2;
    	parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
    	widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    	heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
    	// The TypedArray must be recycled after the last read; all values are copied into final
    	// fields first.
    	attributes.recycle();
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Padding is taken out of every limit here and added back to each spec built below, so the
		// drawable is fitted to the content area only.
		int minusWidth = getPaddingLeft() + getPaddingRight();
		int minusHeight = getPaddingTop() + getPaddingBottom();		
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - minusHeight;
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - minusWidth;
		// The ancestor is consulted only when at least one ratio differs from 1.0; with both at
		// 1.0 the spec limits are used unchanged.
		if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = getParent();
			// Walks up the parent chain and stops at the first View with a matching id, or at the
			// first parent that is not a View.
			while (parent instanceof View) {
				View parentView = (View)parent;
				if (parentView.getId() == parentId) {
					ViewGroup.LayoutParams lp = parentView.getLayoutParams();
					if (null != lp) {
						final double maxParentWidth;
						final double maxParentHeight;
						// A fixed positive layout width is used directly; MATCH_PARENT,
						// WRAP_CONTENT or 0 fall back to the measured width, which is 0 until the
						// ancestor has been measured. Example: lp.width 400, widthRatio 0.5,
						// padding 10+10 gives 400*0.5-20 = 180.
						if (lp.width > 0) {
							maxParentWidth = lp.width * widthRatio - minusWidth;
						} else {
							maxParentWidth = parentView.getMeasuredWidth() * widthRatio - minusWidth;
						}
						if (lp.height > 0) {
							maxParentHeight = lp.height * heightRatio - minusHeight;
						} else {
							maxParentHeight = parentView.getMeasuredHeight()* heightRatio - minusHeight;
						}
						// The ancestor can only shrink a limit, never enlarge it, and a limit that
						// came out as zero or less is ignored.
						if (maxParentWidth > 0 && maxWidth > maxParentWidth) {
							maxWidth = maxParentWidth;
						}
						if (maxParentHeight > 0 && maxHeight > maxParentHeight) {
							maxHeight = maxParentHeight;
						}
					}
					break;
				}
				parent = parentView.getParent();
			}
		}
		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (useWidthRatio && useHeightRatio) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableWidth > 0 && drawableHeight > 0) {
					// Fit-both mode scales by the smaller ratio so both sides fit. Example: limits
					// 300x200, drawable 600x300 gives min(0.5, 0.667) = 0.5, so 300x150 plus
					// padding. Math.abs keeps the factor positive when padding exceeds the spec
					// size.
					double scaleFactor = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
					// Adding 0.5 before the int cast rounds a positive size to the nearest pixel.
					int widthSpec = MeasureSpec.makeMeasureSpec((int)(drawableWidth * scaleFactor + 0.5) + minusWidth, MeasureSpec.EXACTLY);
					int heightSpec = MeasureSpec.makeMeasureSpec((int)(drawableHeight * scaleFactor + 0.5) + minusHeight, MeasureSpec.EXACTLY);
					super.onMeasure(widthSpec, heightSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) {
				double drawableWidth = drawable.getIntrinsicWidth();
				// Drawables with no intrinsic size report -1, so this branch falls back to normal
				// measuring for them.
				if (drawableWidth > 0) {
					double drawableHeight = drawable.getIntrinsicHeight();
					// Width mode keeps the incoming width spec and derives only the height.
					// Example: maxWidth 300, drawable 200x100 gives 300*100/200 = 150.
					int heightSpec = MeasureSpec.makeMeasureSpec((int)(maxWidth * drawableHeight / drawableWidth + 0.5) + minusHeight, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeightRatio) {
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					double drawableWidth = drawable.getIntrinsicWidth();
					// Height mode mirrors width mode: maxHeight 150 with a 200x100 drawable gives
					// width 300 plus padding.
					int widthSpec = MeasureSpec.makeMeasureSpec((int)(maxHeight * drawableWidth / drawableHeight + 0.5) + minusWidth, MeasureSpec.EXACTLY);
					super.onMeasure(widthSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
