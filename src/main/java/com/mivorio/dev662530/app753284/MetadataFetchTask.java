/*
 * Fetches and parses a stream server's status page in the background, then reports on the main
 * thread to whichever listener it was built with. Failures are recorded in fields by fail during
 * doInBackground and read in onPostExecute, where a non-zero errorCode marks one.
 */
package com.mivorio.dev662530.app753284;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a live stream's metadata from its server's SHOUTcast-style status page: for a stream at
 * http://host:port/anything it reads http://host:port/7.html, a single line
 * {@code <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>}.
 * <p>
 * Error codes given to {@link LookupListener#onLookupError}: -1, the page is not a status page, and
 * -3, its numbers do not parse (both with the page's HTML as the message); -2, the page could not be
 * fetched (with the error's text). After an error the listener still gets a null result.
 */
public class MetadataFetchTask extends TrackInfoTask<String, MediaInfo>
{

	/**
	 * Receives the lookup's outcome on the main thread.
	 */
	public interface LookupListener
	{

		/**
		 * @param info the stream's metadata, null when it could not be had
		 */
		void onLookupComplete(MediaInfo info);

		/**
		 * Comes before onLookupComplete(null).
		 *
		 * @param message the page's HTML for codes -1 and -3, the error's text for -2
		 */
		void onLookupError(String message, int code);

	}

	static final int ERROR_NOT_A_STATUS_PAGE = -1;
	private static final int ERROR_FETCH_FAILED = -2;
	static final int ERROR_BAD_NUMBER = -3;

	private final LookupListener lookupListener;
	private final TrackInfoListener infoListener;
	/**
	 * Set only by fail; errorCode stays 0 after a success, which onPostExecute takes as no error.
	 */
	private String errorMessage;
	private int errorCode;

	/**
	 * Exactly one of the two listeners is non-null, depending on the constructor used.
	 */
	public MetadataFetchTask(LookupListener listener)
	{
		lookupListener = listener;
		infoListener = null;
	}

	public MetadataFetchTask(TrackInfoListener listener)
	{
		lookupListener = null;
		infoListener = listener;
	}

	/**
	 * @param urls the stream's URL
	 */
	@Override
	protected MediaInfo doInBackground(String... urls)
	{
		String html;
		try
		{
			URL stream = new URL(urls[0]);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection)page.openConnection();
			// SHOUTcast servers send the status page only to a browser; to anything else they send the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try
			{
				html = AppUtils.readText(connection.getInputStream());
			}
			finally
			{
				// Disconnecting in finally releases the connection even when reading fails.
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			return fail(String.valueOf(e), ERROR_FETCH_FAILED);
		}

		String lower = html.toLowerCase(Locale.US);
		int start = lower.indexOf("<body>");
		int end = lower.indexOf("</body>");
		// A missing closing tag gives end -1, which this check also rejects.
		if (start < 0 || end < start)
		{
			return fail(html, ERROR_NOT_A_STATUS_PAGE);
		}
		// The song title may itself hold commas: it is all that follows the sixth one.
		String[] values = html.substring(start + "<body>".length(), end).split(",", 7);
		// For example, the body "12,1,30,100,8,128,Artist - Song, Live" gives six numbers and the
		// title "Artist - Song, Live"; fewer than six commas is not a status page.
		if (values.length < 7)
		{
			return fail(html, ERROR_NOT_A_STATUS_PAGE);
		}
		try
		{
			// Each number is trimmed before parsing, so spaces around commas are allowed.
			return new MediaInfo(number(values[0]), number(values[1]), number(values[2]), number(values[3]),
					number(values[4]), number(values[5]), values[6].trim());
		}
		catch (NumberFormatException e)
		{
			return fail(html, ERROR_BAD_NUMBER);
		}
	}

	private static int number(String value)
	{
		return Integer.parseInt(value.trim());
	}

	private MediaInfo fail(String message, int code)
	{
		errorMessage = message;
		errorCode = code;
		return null;
	}

	@Override
	protected void onPostExecute(MediaInfo info)
	{
		if (lookupListener != null)
		{
			// A lookup listener hears of the error first and then gets the null result; an info
			// listener gets only the result, which is null after any error.
			if (errorCode != 0)
			{
				lookupListener.onLookupError(errorMessage, errorCode);
			}
			lookupListener.onLookupComplete(info);
		}
		else if (infoListener != null)
		{
			infoListener.onTrackInfoLoaded(info);
		}
	}

}
