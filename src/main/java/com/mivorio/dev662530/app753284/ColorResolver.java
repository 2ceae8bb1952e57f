/*
 * Turns the theme's accent attribute into a colour int and formats colours as six-digit hex text.
 */
package com.mivorio.dev662530.app753284;

import android.content.Context;

/**
 * Resolves the app's highlight colour from the theme.
 */
public final class ColorResolver
{
	private ColorResolver()
	{
	}

	/** The theme's accent colour. */
	public static int resolve(Context context)
	{
		return ThemeUtils.resolveColor(context, R.attr.colorAccent);
	}

	/** The colour as text, "#RRGGBB"; -1 stands for the theme's accent colour. */
	public static String resolve(Context context, int color)
	{
		if (color == -1)
		{
			color = resolve(context);
		}
		// Masking drops the alpha byte, so 0xFF3F51B5 becomes "#3F51B5"; opaque white is also -1
		// as an int, so it is always replaced by the accent colour.
		return String.format("#%06X", color & 0xFFFFFF);
	}
}
