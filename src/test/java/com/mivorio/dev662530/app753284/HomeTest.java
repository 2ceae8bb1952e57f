/*
 * Drives the home screen Activity000. list() finds its ListView as the first child of the content
 * view, entries() reads the titles from its adapter, and click() taps one entry by title and
 * returns the next activity the application started. The helpers are static, so Html76295Test and
 * Start reuse them. The tests cover the listed entries, where the store entry leads, and that Up
 * from a screen returns home.
 */
package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen: its entries, the store entry, and Up from a screen back to it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest
{
	static ListView list(Activity000 home)
	{
		// Assumes the list is the first view set as content; a different layout makes this cast
		// fail.
		return (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
	}

	static List<String> entries(Activity000 home)
	{
		ListAdapter adapter = list(home).getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			// Titles are each adapter item's toString().
			titles.add(adapter.getItem(i).toString());
		}
		return titles;
	}

	/** Taps the entry with the given title; returns the activity it started, if any. */
	static Intent click(Activity000 home, String title)
	{
		// indexOf returns the first match, so titles must be distinct for the right row to be
		// tapped.
		int position = entries(home).indexOf(title);
		ListView list = list(home);
		// performItemClick runs the list's item click listener as a tap would; the position also
		// serves as the row id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Takes from the application's queue of started activities, so each call returns the next
		// one, or null if none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void listsTheModulesAndOpensThePage()
	{
		Activity000 home = Robolectric.setupActivity(Activity000.class);
		assertTrue(entries(home).contains("HTML Archive"));
		assertTrue(entries(home).contains("Store page"));
		assertEquals(Html76295.class.getName(), click(home, "HTML Archive").getComponent().getClassName());
	}

	@Test
	public void storeEntryOpensTheMarketOrElseTheBrowser()
	{
		Activity000 home = Robolectric.setupActivity(Activity000.class);
		// With nothing else set up, the market URI is what gets started.
		Intent market = click(home, "Store page");
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.mivorio.dev662530.app753284", market.getDataString());

		String web = "http://play.google.com/store/apps/details?id=com.mivorio.dev662530.app753284";
		// Once checkActivities is on, starting an intent that no activity resolves throws. Only
		// this browser is registered, for the web URL, so the test expects the entry to fall back
		// to the web link.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse(web)).addCategory(Intent.CATEGORY_BROWSABLE), browser);
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertEquals(web, click(home, "Store page").getDataString());
	}

	@Test
	public void upFromAScreenGoesHome()
	{
		Html76295 screen = Robolectric.setupActivity(Html76295.class);
		// Up must be enabled in the action bar before the home item can be clicked.
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
