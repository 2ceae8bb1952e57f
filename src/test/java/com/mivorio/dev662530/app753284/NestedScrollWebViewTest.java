/*
 * Checks that NestedScrollWebView takes part in nested scrolling. A vertical drag is offered to
 * its parent before the view scrolls, and when the parent moves the view, the web engine still
 * sees the finger at the right place. Parent records the axes and the drag it is offered, and
 * engineTouches swaps the WebView's provider for a proxy to see the events the engine receives.
 * Events are fed straight to onTouchEvent, so the parent's own dispatch and interception take no
 * part.
 */
package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NestedScrollWebViewTest
{

	/** A parent that accepts vertical nested scrolls and records the drag offered before the child scrolls. */
	static class Parent extends FrameLayout
	{
		/**
		 * Axes passed to the last onStartNestedScroll.
		 */
		int axes;
		/**
		 * Sum of every dy offered; positive while the finger moves up.
		 */
		int preScrollDy;

		Parent(Context context)
		{
			super(context);
		}

		@Override
		public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes)
		{
			axes = nestedScrollAxes;
			// Accepts every nested scroll, so the view always finds this parent.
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
		// A down at y 300 starts a vertical nested scroll.
		webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
		assertTrue(webView.hasNestedScrollingParent());
		assertEquals(View.SCROLL_AXIS_VERTICAL, parent.axes);

		// The finger moves from 300 to 280, so the view offers dy 20 (last y minus new y).
		webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 280, 0));
		assertEquals(20, parent.preScrollDy);

		// Up ends the nested scroll and releases the parent.
		webView.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 280, 0));
		assertTrue(!webView.hasNestedScrollingParent());
	}

	/**
	 * The touch events the web engine behind the view reads: each one's y, and "released" where the event
	 * was already back in MotionEvent's pool (the next obtain hands it out again).
	 */
	static List<String> engineTouches(WebView webView) throws Exception
	{
		List<String> read = new ArrayList<String>();
		ClassLoader loader = WebView.class.getClassLoader();
		// WebViewProvider and its ViewDelegate are hidden framework interfaces, so they are looked
		// up by name through the class loader that loaded WebView.
		Class<?> viewType = Class.forName("android.webkit.WebViewProvider$ViewDelegate", false, loader);
		Class<?> providerType = Class.forName("android.webkit.WebViewProvider", false, loader);
		// The deep proxy answers every delegate call other than onTouchEvent.
		Object views = ReflectionHelpers.createDeepProxy(viewType);
		Object view = Proxy.newProxyInstance(loader, new Class<?>[] { viewType }, (proxy, method, args) -> {
			if (!method.getName().equals("onTouchEvent"))
				return method.invoke(views, args);
			MotionEvent event = (MotionEvent) args[0];
			// The copy is recycled straight away, which leaves the pool as it was for the events
			// that follow.
			MotionEvent next = MotionEvent.obtain(event);
			read.add((int) event.getY() + (next == event ? " released" : ""));
			next.recycle();
			// True reports the touch as consumed by the engine.
			return true;
		});
		// The original provider still handles every call except getViewDelegate.
		Object engine = ReflectionHelpers.getField(webView, "mProvider");
		ReflectionHelpers.setField(WebView.class, webView, "mProvider", Proxy.newProxyInstance(loader, new Class<?>[] { providerType },
				(proxy, method, args) -> method.getName().equals("getViewDelegate") ? view : method.invoke(engine, args)));
		// The list fills as the WebView passes touches on; the caller reads it after sending
		// events.
		return read;
	}

	@Test
	public void whereTheParentMovesTheViewTheWebViewReadsTheFingerWhereItIs() throws Exception
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		// Takes the first 20 px of the drag and moves the view up by them.
		Parent parent = new Parent(activity)
		{
			@Override
			public void onNestedPreScroll(View target, int dx, int dy, int[] consumed)
			{
				// Only on the first offered drag, when nothing is recorded yet, the parent moves
				// the view up by dy and takes all of it.
				if (preScrollDy == 0)
				{
					target.offsetTopAndBottom(-dy);
					consumed[1] = dy;
				}
				super.onNestedPreScroll(target, dx, dy, consumed);
			}
		};
		NestedScrollWebView webView = new NestedScrollWebView(activity);
		parent.addView(webView);
		activity.setContentView(parent);
		// The proxy is installed after the view is attached, so only the touches sent below are
		// recorded.
		List<String> read = engineTouches(webView);

		long now = SystemClock.uptimeMillis();
		webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 300, 0));
		webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 280, 0));
		// The finger stays where it is: the moved view now sees it 20 px lower.
		webView.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 10, 300, 0));
		webView.onTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 10, 300, 0));
		// Each read is the event's y minus the 20 px the view has been moved up once the parent
		// took the drag: 300, 280 - 20, 300 - 20 and 300 - 20.
		assertEquals(Arrays.asList("300", "260", "280", "280"), read);
	}

}
