/*
 * Builds VIEW intents for web store pages, plain links and the browser, and reads streams into
 * text. openSpecialLink reports a missing market app by returning false, and openLink falls back
 * to the browser. openInBrowser lets ActivityNotFoundException reach its caller. The store checks
 * and getStoreLink give fixed answers, and readText takes ownership of the stream it is given.
 */
package com.mivorio.dev662530.app753284;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens links in other apps: the store, the browser, and store pages met inside the app's pages; and reads a
 * stream's text.
 * This build is the Google Play one.
 */
public final class AppUtils
{
	/**
	 * Checked directly after the scheme, so a URL counts only when the store host follows http or
	 * https at once; the same text further along, for example inside a query, does not make a link
	 * special.
	 */
	private static final String PLAY_STORE = "://play.google.com/store/";

	private AppUtils()
	{
	}

	/** A special link is a store page on the web, which the market app opens best. */
	public static boolean isSpecialLink(String url)
	{
		return url.startsWith("http" + PLAY_STORE) || url.startsWith("https" + PLAY_STORE);
	}

	/** Opens a store page in the market app; false if no market app answers. */
	public static boolean openSpecialLink(Activity activity, String url)
	{
		// isSpecialLink must hold first. The sublink is everything after the first match of the
		// prefix, query string included.
		String sublink = url.substring(url.indexOf(PLAY_STORE) + PLAY_STORE.length());
		if (sublink.startsWith("apps/"))
		{
			// A web path of apps/details?id=x becomes details?id=x before it is put after the
			// market scheme; any other path is appended unchanged.
			sublink = sublink.substring("apps/".length());
		}
		try
		{
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + sublink)));
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
	}

	/** Opens url in the browser; throws ActivityNotFoundException when there is none. */
	public static void openInBrowser(Context context, String url)
	{
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		browser.addCategory(Intent.CATEGORY_BROWSABLE);
		// NEW_TASK lets callers pass a non-activity context, such as the application context,
		// without startActivity refusing the launch.
		browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(browser);
	}

	/** Opens uri in the app that takes it, or fallbackUrl in the browser when none does. */
	public static void openLink(Context context, String uri, String fallbackUrl)
	{
		try
		{
			// The flag is added for the same reason as in openInBrowser. Only
			// ActivityNotFoundException triggers the browser fallback, and that fallback can throw
			// the same exception when no browser exists either.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
		catch (ActivityNotFoundException e)
		{
			openInBrowser(context, fallbackUrl);
		}
	}

	/** Whether this is the Amazon Appstore build: it is not. */
	public static boolean isAmazonBuild()
	{
		return false;
	}

	/** Whether this build is for a store other than Google Play and Amazon: it is not. */
	public static boolean isOtherStore()
	{
		return false;
	}

	/** The other store's link for a sublink: there is no other store in this build. */
	public static String getStoreLink(Context context, String sublink)
	{
		return "";
	}

	/** The app id in a sublink such as "details?id=com.example.app"; "" if it names none. */
	public static String extractAppId(String sublink)
	{
		// Prefixing the market scheme turns the sublink into a hierarchical URI whose query Uri
		// can parse. details?id=x gives x, and a sublink without an id parameter gives null from
		// getQueryParameter.
		String id = Uri.parse("market://" + sublink).getQueryParameter("id");
		return (id == null) ? "" : id;
	}

	/** Reads a stream to its end as UTF-8 text, and closes it. */
	public static String readText(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Bytes are gathered whole and decoded once at the end, so a multi-byte UTF-8
			// character split across two 8192-byte reads still decodes correctly.
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; )
			{
				bytes.write(buffer, 0, n);
			}
			return bytes.toString("UTF-8");
		}
		finally
		{
			// Runs after a normal return and after an IOException from read alike. An IOException
			// thrown by close itself still reaches the caller, even after a complete read.
			in.close();
		}
	}
}
