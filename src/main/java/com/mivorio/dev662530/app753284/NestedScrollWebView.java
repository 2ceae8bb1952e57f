/*
 * Makes a WebView act as a nested scrolling child, turning vertical touch drags into pre-scroll
 * and scroll dispatches so a nested scrolling parent can consume part of each drag before and
 * after the WebView scrolls. The NestedScrollingChild methods delegate to a
 * NestedScrollingChildHelper with the touch input type. scrollOffset accumulates how far the view
 * has moved in its window during the gesture and is added to a copy of every event, so the WebView
 * sees coordinates that stay consistent while the view itself shifts.
 */
package com.mivorio.dev662530.app753284;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild
{

	public static final String TAG = NestedScrollWebView.class.getSimpleName();

	/**
	 * Y of the previous touch event, adjusted for the view's own movement so deltas measure finger
	 * motion only.
	 */
	private int lastY;
	/**
	 * Reused output arrays for the helper's dispatch calls; index 1 holds the vertical value.
	 */
	private final int[] windowOffset = new int[2];
	private final int[] parentConsumed = new int[2];
	/**
	 * Reset on every ACTION_DOWN, so it covers the current gesture only.
	 */
	private int scrollOffset;
	private NestedScrollingChildHelper childHelper;


	public NestedScrollWebView(final Context context)
	{
		super(context);
		initScrolling();
	}

	public NestedScrollWebView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		initScrolling();
	}

	public NestedScrollWebView(final Context context, final AttributeSet attrs, final int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initScrolling();
	}

	private void initScrolling()
	{
		// Must be created before setNestedScrollingEnabled, which delegates to the helper; every
		// constructor goes through here.
		childHelper = new NestedScrollingChildHelper(this);
		setNestedScrollingEnabled(true);
	}


	@Override
	public boolean dispatchNestedFling(final float velocityX, final float velocityY, final boolean consumed)
	{
		return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
	}

	@Override
	public boolean dispatchNestedPreFling(final float velocityX, final float velocityY)
	{
		return childHelper.dispatchNestedPreFling(velocityX, velocityY);
	}

	@Override
	public boolean dispatchNestedPreScroll(final int dx, final int dy, final int[] consumed, final int[] offsetInWindow)
	{
		return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
	}

	@Override
	public boolean dispatchNestedScroll(final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed, final int[] offsetInWindow)
	{
		return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
	}

	@Override
	public boolean hasNestedScrollingParent()
	{
		return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
	}

	@Override
	public boolean isNestedScrollingEnabled()
	{
		return childHelper.isNestedScrollingEnabled();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		boolean result = false;
		// Works on a copy so offsetting does not alter the caller's event; the copy is recycled
		// before returning.
		final MotionEvent trackedEvent = MotionEvent.obtain(event);
		final int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
		{
			scrollOffset = 0;
		}
		final int y = (int) event.getY();
		trackedEvent.offsetLocation(0, scrollOffset);

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				lastY = y;
				startNestedScroll(View.SCROLL_AXIS_VERTICAL);
				result = super.onTouchEvent(trackedEvent);
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				// Positive when the finger moves up: lastY 500 and y 470 give deltaY 30, and a
				// parent that consumes 10 leaves 20 for this view.
				int deltaY = lastY - y;
				// The parent scrolls first. What it consumed is removed from deltaY, and this view's
				// shift in the window is added to the event.
				if (dispatchNestedPreScroll(0, deltaY, parentConsumed, windowOffset))
				{
					deltaY -= parentConsumed[1];
					trackedEvent.offsetLocation(0, windowOffset[1]);
					scrollOffset += windowOffset[1];
				}
				final int oldY = getScrollY();
				// Subtracting the window shift keeps the next delta from counting the view's own
				// movement as finger motion.
				lastY = y - windowOffset[1];
				// Scrolling is treated as limited only at the top: oldY 0 and deltaY -20 give
				// newScrollY 0, so dyConsumed is 0 and all -20 goes to the parent as unconsumed.
				final int newScrollY = Math.max(0, oldY + deltaY);
				final int dyConsumed = newScrollY - oldY;
				final int dyUnconsumed = deltaY - dyConsumed;
				if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, windowOffset))
				{
					lastY -= windowOffset[1];
					trackedEvent.offsetLocation(0, windowOffset[1]);
					scrollOffset += windowOffset[1];
				}
				result = super.onTouchEvent(trackedEvent);
				break;
			}
			// A gesture end or a pointer change ends the nested scroll; actions not listed here
			// return false without reaching the WebView.
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				stopNestedScroll();
				result = super.onTouchEvent(trackedEvent);
				break;
			}
		}
		trackedEvent.recycle();
		return result;
	}

	@Override
	public void setNestedScrollingEnabled(final boolean enabled)
	{
		childHelper.setNestedScrollingEnabled(enabled);
	}

	@Override
	public boolean startNestedScroll(final int axes)
	{
		return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
	}

	@Override
	public void stopNestedScroll()
	{
		childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
	}

}
