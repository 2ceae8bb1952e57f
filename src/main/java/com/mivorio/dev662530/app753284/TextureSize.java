/*
 * Static and process-wide; both fields stay 0 until assigned.
 */
package com.mivorio.dev662530.app753284;

/**
 * The maximum texture size that MaxTextureSizeLinearLayout read from its first canvas.
 */
public class TextureSize
{

	public static int maxWidth;
	public static int maxHeight;

}
