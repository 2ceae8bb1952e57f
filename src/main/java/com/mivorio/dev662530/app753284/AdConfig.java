/*
 * Serves only as a namespace for the Slot enum, and the private constructor means it is never
 * instantiated.
 */
package com.mivorio.dev662530.app753284;

/**
 * The places in the app where an ad may be shown.
 */
public final class AdConfig
{
	private AdConfig()
	{
	}

	public enum Slot
	{
		/** The ad layout under a screen's content. */
		CONTENT
	}
}
