/*
 * Repeats a caller-supplied tick on the main looper every 500 ms. start posts a runnable that
 * reposts itself, and stop removes it, so ticks keep coming until stop is called.
 */
package com.mivorio.dev662530.app753284;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second until stopped; the audio screens blink the current time with it.
 */
public class BlinkTimer
{

	static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	private final Runnable repeater = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			// Reposting itself is what keeps the timer going: the first tick runs at once on
			// start, and each later one follows 500 ms after the last.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkTimer(Runnable tick)
	{
		this.tick = tick;
	}

	public void start()
	{
		// Clearing any pending run first keeps a second start from running two chains at double
		// rate.
		handler.removeCallbacks(repeater);
		handler.post(repeater);
	}

	public void stop()
	{
		handler.removeCallbacks(repeater);
	}

}
