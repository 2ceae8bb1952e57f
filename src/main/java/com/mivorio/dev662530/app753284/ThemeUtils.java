/*
 * Each lookup wraps one attribute in a one-element array, reads index 0 from the theme's
 * TypedArray and recycles the array before returning.
 */
package com.mivorio.dev662530.app753284;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from a context's theme.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/** The colour that the theme attribute attr names; 0 if none. */
	public static int resolveColor(Context context, int attr)
	{
		// Passes 0 as the fallback, so 0 comes back when the theme leaves the attribute unset.
		return getColor(context, attr, 0);
	}

	/** The resource (e.g. a style) that the theme attribute attr names; 0 if none. */
	public static int resolveResourceId(Context context, int attr)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int resId = a.getResourceId(0, 0);
		// recycle returns the array to the framework's pool; the value is read out first because
		// the array must not be used afterwards.
		a.recycle();
		return resId;
	}

	/** The context seen through the theme themeRes. */
	public static Context themedContext(Context context, int themeRes)
	{
		// Wraps the context rather than changing it, so the original's theme is untouched.
		return new ContextThemeWrapper(context, themeRes);
	}

	/** The theme's primary text colour. */
	public static int getTextColor(Context context)
	{
		return getColor(context, android.R.attr.textColorPrimary, 0);
	}

	/** The theme's secondary text colour, or fallbackColor if it has none. */
	public static int getSecondaryTextColor(Context context, int fallbackColor)
	{
		return getColor(context, android.R.attr.textColorSecondary, fallbackColor);
	}

	private static int getColor(Context context, int attr, int fallbackColor)
	{
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		int color = a.getColor(0, fallbackColor);
		a.recycle();
		return color;
	}
}
