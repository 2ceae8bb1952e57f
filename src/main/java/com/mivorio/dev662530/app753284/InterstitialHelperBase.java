/*
 * Sequences interstitials around a pending action: show stores the action and runs it before,
 * after or instead of displaying depending on getState, and subclasses call onStopped or
 * onFinished when the interstitial closes. Each stored action runs at most once, because it is
 * cleared after running and replaced on each show call. Static fields hold state shared by all
 * helpers, including a pendingTrack request and the pendingItem captured from a playback-state
 * broadcast by one process-wide receiver.
 */
package com.mivorio.dev662530.app753284;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase
{
	boolean enabled = true;
	static boolean paused;
	static boolean pendingTrack = false;
	static AudioItem pendingItem = null;
	static Context appContext;

	private static AudioServiceReceiver receiver;

	static void registerReceiver(Context context)
	{
		// Only one receiver is created; repeated calls do nothing until unregisterReceiver clears
		// it.
		if(receiver == null)
		{
			IntentFilter stateChangedFilter = new IntentFilter("com.mivorio.dev662530.app753284.broadcast.STATE_CHANGED");
			stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new AudioServiceReceiver();
			context.registerReceiver(receiver, stateChangedFilter);
		}
	}

	static void unregisterReceiver(Context context)
	{
		if(receiver != null)
		{
			try
			{
				// A receiver not registered with this context throws IllegalArgumentException,
				// which is logged; the field is cleared either way so the next register creates a
				// fresh receiver.
				context.unregisterReceiver(receiver);
			}
			catch (IllegalArgumentException iae)
			{
				iae.printStackTrace();
			}
			receiver = null;
		}
	}

	protected abstract boolean isReady(Activity activity);

	protected abstract boolean tryShow(Activity activity);

	protected abstract void load();

	/**
	 * Returns a PendingActionMode constant that decides when the pending action runs.
	 */
	protected abstract int getState();

	private Runnable pendingAction;

	//Runs the pending action once and clears it
	private void runPendingAction()
	{
		// Cleared after running, so a second call does nothing until show stores a new action.
		if(pendingAction != null)
		{
			pendingAction.run();
			pendingAction = null;
		}
	}

    protected abstract boolean isAvailable();

    protected void onReset()
    {

    }

	public final boolean show(Activity activity, Runnable pendingAction)
	{
		this.pendingAction = pendingAction;
		
		// With IMMEDIATE the action runs before the interstitial is even tried.
		if(getState() == PendingActionMode.IMMEDIATE)
		{
			runPendingAction();
            AdManager.onInterstitialFinished();
		}

		boolean result = tryShow(activity);
		
		// A failed show runs the action now in any mode, while a successful show in ON_STOP mode
		// leaves it for onStopped.
		if(result == false || getState() == PendingActionMode.AFTER_SHOW)
		{
			runPendingAction();
            AdManager.onInterstitialFinished();
		}
        return result;
	}

	protected final void onStopped()
	{
		// Both stop modes run the action here; AdManager is notified whatever the mode.
		if(getState() == PendingActionMode.ON_STOP || getState() == PendingActionMode.ON_STOP_OR_FINISH)
		{
			runPendingAction();
		}
		AdManager.onInterstitialFinished();
	}

	protected final void onFinished()
	{
		// Only ON_STOP_OR_FINISH runs the action on finish.
		if(getState() == PendingActionMode.ON_STOP_OR_FINISH)
		{
			runPendingAction();
		}
		AdManager.onInterstitialFinished();
	}

	public static class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent == null)
			{
				return;
			}
			String action = intent.getAction();

			if ("com.mivorio.dev662530.app753284.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.mivorio.dev662530.app753284.extra.STATE");
				
				// valueOf throws when the extra is missing or names no PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					case Paused:
					{
						// pendingTrack is a one-shot request: the first Paused broadcast after it
						// is set captures the current item and clears it.
						if(InterstitialHelperBase.pendingTrack)
						{
							pendingItem = intent.getParcelableExtra("com.mivorio.dev662530.app753284.extra.CURRENT_ITEM");
							InterstitialHelperBase.pendingTrack = false;
						}
						break;
					}
					default:
						break;
				}
			}

		}
	}

}
