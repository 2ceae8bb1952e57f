/*
 * Subclasses answer the abstract questions (layout, whether the toolbar and Up show, parent
 * classes), and this base applies the answers. onCreate sets the layout and then configures the
 * support action bar, and onOptionsItemSelected turns Up into a return to the first parent class.
 */
package com.mivorio.dev662530.app753284;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's content and its toolbar (the AppCompat action bar),
 * and takes the toolbar's Up to the parent screen named by getParentClassNamesArray().
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen's parent can be reached through the toolbar's Up, which the given
	 * platform theme (e.g. "material") draws.
	 */
	public static class ParentChecker
	{
		/**
		 * Capitalises the theme's first letter and looks up the platform style of that name, so
		 * "material" checks for android's Theme.Material; a non-zero resource id means the
		 * platform has it. The theme must not be empty.
		 */
		public boolean isReachable(Activity activity, String theme)
		{
			String style = "Theme." + Character.toUpperCase(theme.charAt(0)) + theme.substring(1);
			return activity.getResources().getIdentifier(style, "style", "android") != 0;
		}
	}

	/** Analytics: the screen's title (this build sends no analytics). */
	protected abstract String getActivityTitleForAnalytics();

	/** Analytics: the kind of screen (this build sends no analytics). */
	protected abstract String getActivityTypeForAnalytics();

	/** The screen's parent classes; the first is where Up goes. */
	public abstract String[] getParentClassNamesArray();

	/** Whether the toolbar shows Up. */
	protected abstract boolean isParentReachable();

	/** Whether the screen colours its window itself. */
	protected abstract boolean getHandleCustomWindowColor();

	/** Whether the screen shows one item of another screen. */
	protected abstract boolean isDetailActivity();

	/** Whether the toolbar is shown. */
	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout; called from onCreate before the toolbar is set up. */
	protected abstract void setContentView();

	/**
	 * Called once the toolbar's colours are known: its background swatch and a colour that reads
	 * on it, each -1 when there is none (the theme's colours apply).
	 */
	protected void onToolbarSwatchReady(int swatchColor, int contrastColor)
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar toolbar = getSupportActionBar();
		// getSupportActionBar returns null when the theme gives no action bar, and then the
		// toolbar steps are skipped.
		if (toolbar != null)
		{
			if (!isToolbarEnabled())
			{
				toolbar.hide();
			}
			// Up is set even when the toolbar itself is hidden.
			toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// No swatch is taken from any picture, so the toolbar keeps the theme's colours.
		onToolbarSwatchReady(-1, -1);
	}

	protected void setToolbarTitle(int resId)
	{
		setTitle(resId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu once it has inflated its items; the menu shows unless
	 * hidden.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hidden)
	{
		// Returning false keeps the menu from showing, so hidden wins over whatever super returns.
		return super.onCreateOptionsMenu(menu) && !hidden;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String[] parents = getParentClassNamesArray();
		// Only the Home/Up item with at least one parent is handled; other items, and Up with no
		// parents, go to super.
		if (item.getItemId() == android.R.id.home && parents.length > 0)
		{
			Intent up = new Intent().setClassName(this, parents[0]);
			// CLEAR_TOP with SINGLE_TOP brings back an existing parent instance, with the screens
			// above it removed, instead of stacking a new copy; this screen is finished either
			// way.
			up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(up);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
