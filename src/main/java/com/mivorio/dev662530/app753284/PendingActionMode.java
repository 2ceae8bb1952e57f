/*
 * Plain int constants 0 to 3 rather than an enum, so any int can be passed where these are
 * expected; the class cannot be instantiated.
 */
package com.mivorio.dev662530.app753284;

/**
 * When an interstitial helper runs the action that waits for its ad (InterstitialHelperBase.getState()).
 */
public final class PendingActionMode
{
	/** Before the ad is shown. */
	public static final int IMMEDIATE = 0;
	/** Right after the ad is shown. */
	public static final int AFTER_SHOW = 1;
	/** When the ad's screen stops. */
	public static final int ON_STOP = 2;
	/** When the ad's screen stops or finishes. */
	public static final int ON_STOP_OR_FINISH = 3;

	private PendingActionMode()
	{
	}
}
