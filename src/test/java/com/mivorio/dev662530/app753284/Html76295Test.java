/*
 * Opens Html76295 with the intent the home screen starts, and checks its WebView through the
 * Robolectric shadow: the page it loads, the refresh menu item, the back key, and how its
 * WebViewClient routes asset, dial, mail and web links. Setup keeps the activity, its WebView, the
 * shadow and the installed client, so each test can call shouldOverrideUrlLoading directly.
 */
package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The HTML page: opened from the home screen, its menu, back key and links. */
@RunWith(RobolectricTestRunner.class)
public class Html76295Test
{
	/**
	 * The asset page loaded first; tests compare both the last loaded URL and the current URL with
	 * it.
	 */
	static final String PAGE = "file:///android_asset/Html76295/index.html";

	Html76295 activity;
	WebView webView;
	ShadowWebView page;
	WebViewClient client;

	@Before
	public void openFromHome()
	{
		// Built from the intent the home entry starts, so the screen is tested as the app opens
		// it.
		Intent opened = HomeTest.click(Robolectric.setupActivity(Activity000.class), "HTML Archive");
		activity = Robolectric.buildActivity(Html76295.class, opened).setup().get();
		webView = (WebView) activity.findViewById(R.id.webView1);
		page = shadowOf(webView);
		client = page.getWebViewClient();
	}

	@Test
	public void showsThePageAndReloadsFromTheMenu() throws Exception
	{
		assertEquals("HTML Archive", activity.getTitle().toString());
		assertEquals(PAGE, page.getLastLoadedUrl());
		// Opening the asset throws IOException if the page is not packaged.
		activity.getAssets().open("Html76295/index.html").close();

		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertEquals(1, page.getReloadInvocations());
	}

	@Test
	public void assetLinksLoadInThePageAndBackGoesBack()
	{
		String about = "file:///android_asset/Html76295/about.html";
		// True means the client handled the link itself: an asset link is loaded into the same
		// view and no activity starts.
		assertTrue(client.shouldOverrideUrlLoading(webView, about));
		assertEquals(about, page.getLastLoadedUrl());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Robolectric's WebView keeps no history of its own: the two pages are put in it here.
		page.pushEntryToHistory(PAGE);
		page.pushEntryToHistory(about);
		// Back goes through dispatchKeyEvent as a hardware key would; with a page behind it in
		// history, the WebView goes back one page.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(PAGE, webView.getUrl());
		assertEquals(1, page.getGoBackInvocations());
	}

	@Test
	public void telLinkDialsOrTellsThereIsNoDialer()
	{
		// A tel link starts ACTION_DIAL with the same URI.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+15550100", dial.getDataString());

		// With checkActivities on and no dialer registered, the dial intent cannot resolve, and
		// the screen shows a toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+15550100"));
		assertEquals(activity.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mailAndWebLinksGoOutByIntent()
	{
		// Mail and web links leave the page by ACTION_VIEW intents, while the WebView stays on
		// PAGE.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:archive@example.org"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto:archive@example.org", mail.getDataString());

		assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.org/"));
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://www.example.org/", browser.getDataString());
		assertEquals(PAGE, webView.getUrl());
	}
}
