/*
 * Gives every screen one entry point for ads. Each method returns without touching the layout or
 * any field, so callers may use them in any order, any number of times, and before or after their
 * layout is shown.
 */
package com.mivorio.dev662530.app753284;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ads: this build has no ad network. Loading an ad leaves the ad layout empty, and
 * no interstitial is ever ready, so an action waiting for one runs at once.
 */
public final class AdManager
{
	private AdManager()
	{
	}

	/** Loads the content ad into layout: there is none, so the layout stays empty. */
	public static void load(Activity activity, LinearLayout layout)
	{
		// The short form always picks CONTENT, so both overloads leave the layout exactly as they
		// found it.
		load(activity, layout, AdConfig.Slot.CONTENT);
	}

	/** Loads the ad of the given slot into layout: there is none, so the layout stays empty. */
	public static void load(Activity activity, LinearLayout layout, AdConfig.Slot slot)
	{
	}

	/** Resumes the ads when a screen comes back: there are none. */
	public static void resume()
	{
	}

	/** Called when an interstitial has closed or was skipped: nothing waits for it here. */
	public static void onInterstitialFinished()
	{
	}
}
