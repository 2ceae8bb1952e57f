/*
 * Formats whole seconds only; the fraction is dropped.
 */
package com.mivorio.dev662530.app753284;

import java.util.Locale;

/**
 * Formats a playback position in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
public class TimeFormatter
{

	public static String format(int millis)
	{
		// Negatives clamp to 0, giving "0:00". 3723500 ms is 3723 s, which is 1 hour, 2 minutes
		// and 3 seconds, so "1:02:03".
		int seconds = millis < 0 ? 0 : millis / 1000;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		seconds %= 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}

}
