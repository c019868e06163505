package com.dalvitix.dev27.drmylesmunroe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Theme look-ups for the control colours. */
public final class ThemeUtils {

	private ThemeUtils() {
	}

	/** The resource id that the context's theme gives the attribute, or 0 if it gives none. */
	public static int getThemeAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	public static Context getThemedContext(Context context, int theme) {
		return new ContextThemeWrapper(context, theme);
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context context) {
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try {
			return a.getColor(0, Color.BLACK);
		} finally {
			a.recycle();
		}
	}

	/** The colour half-way between the theme's primary text colour and the given one. */
	public static int getBlendedTextColor(Context context, int color) {
		int text = getTextColor(context);
		return Color.argb((Color.alpha(text) + Color.alpha(color)) / 2,
			(Color.red(text) + Color.red(color)) / 2,
			(Color.green(text) + Color.green(color)) / 2,
			(Color.blue(text) + Color.blue(color)) / 2);
	}
}
