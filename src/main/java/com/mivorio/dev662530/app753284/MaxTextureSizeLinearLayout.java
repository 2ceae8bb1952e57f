/*
 * Draws once to record the canvas's maximum bitmap width and height into TextureSize's static
 * fields, then turns its own drawing off.
 */
package com.mivorio.dev662530.app753284;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
		// LinearLayout skips onDraw by default, so drawing is turned on for the measuring pass.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attributeSet, int defStyleAttr)
	{
		super(context, attributeSet, defStyleAttr);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Only a hardware-accelerated canvas on API 14 or later reports these limits; otherwise
		// TextureSize keeps its current values.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated())
		{
			TextureSize.maxWidth = canvas.getMaximumBitmapWidth();
			TextureSize.maxHeight = canvas.getMaximumBitmapHeight();
		}
		// Turns drawing off after the first pass, so the limits are read once per instance.
		setWillNotDraw(true);
	}

	
}
