package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NestedScrollWebViewTest
{

	/** A parent that accepts vertical nested scrolls and records the drag offered before the child scrolls. */
	static class Parent extends FrameLayout
	{
		int axes;
		int preScrollDy;

		Parent(Context context)
		{
			super(context);
		}

		@Override
		public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes)
		{
			axes = nestedScrollAxes;
			return true;
		}

		@Override
		public void onNestedPreScroll(View target, int dx, int dy, int[] consumed)
		{
			preScrollDy += dy;
		}
	}

	@Test
	public void verticalDragIsOfferedToTheNestedScrollingParent()
	{
		Context context = RuntimeEnvironment.getApplication();
		Parent parent = new Parent(context);
		NestedScrollWebView webView = new NestedScrollWebView(context);
		parent.addView(webView);

		long now = SystemClock.uptimeMillis();
		webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
		assertTrue(webView.hasNestedScrollingParent());
		assertEquals(View.SCROLL_AXIS_VERTICAL, parent.axes);

		webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 280, 0));
		assertEquals(20, parent.preScrollDy);

		webView.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 280, 0));
		assertTrue(!webView.hasNestedScrollingParent());
	}

}
