/*
 * Static HTTP helpers meant to be used in order. openConnection sets timeouts and headers and
 * connects; isUnacceptableContentType checks the response's MIME type against a refused list;
 * download streams the body into a file in 8 KB chunks, reporting each chunk and asking after it
 * whether to stop. download disconnects the connection, so each connection serves one download.
 */
package com.mivorio.dev662530.app753284;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Fetches a file over HTTP: opens the connection, tells whether its content type is refused, and copies the body to
 * a file while reporting progress.
 */
public final class HttpDownloader
{

	/** Told of each chunk written, and asked after it whether to stop. */
	public interface ProgressCallback
	{
		/** Asked after each chunk with the bytes written so far; true stops the download. */
		boolean shouldCancel(long progressBytes);

		/** The size of a chunk just written. */
		void addBytes(long bytes);
	}

	private HttpDownloader()
	{
	}

	/**
	 * Opens a GET connection to the URL with the given Accept header and, if not null, User-Agent, and connects it.
	 */
	public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMillis, int readTimeoutMillis) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(connectTimeoutMillis);
		conn.setReadTimeout(readTimeoutMillis);
		if (acceptHeader != null)
		{
			conn.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null)
		{
			conn.setRequestProperty("User-Agent", userAgent);
		}
		// connect() makes connection failures and connect timeouts throw here rather than at the
		// first read.
		conn.connect();
		return conn;
	}

	/** Whether the response's MIME type (without its parameters) is one of the given ones. */
	public static boolean isUnacceptableContentType(HttpURLConnection conn, Collection<String> mimeTypes)
	{
		String contentType = conn.getContentType();
		if (contentType == null)
		{
			// With no Content-Type header nothing is refused.
			return false;
		}
		// Parameters are cut off and case is ignored, so "Audio/MPEG; charset=x" matches
		// "audio/mpeg".
		String mimeType = contentType.split(";")[0].trim();
		for (String type : mimeTypes)
		{
			if (type.equalsIgnoreCase(mimeType))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the response body to dest. An HTTP error throws (FileNotFoundException for 404 and 410); a cancelled or
	 * failed download leaves no partial file behind.
	 */
	public static void download(HttpURLConnection conn, File dest, ProgressCallback callback) throws IOException
	{
		// The body stream is opened before dest, so an HTTP error status throws here and no file
		// is created.
		InputStream in = conn.getInputStream();
		OutputStream out = null;
		boolean complete = false;
		try
		{
			out = new FileOutputStream(dest);
			byte[] buffer = new byte[8192];
			long written = 0;
			for (int n; (n = in.read(buffer)) != -1; )
			{
				out.write(buffer, 0, n);
				written += n;
				callback.addBytes(n);
				// addBytes gets each chunk and shouldCancel the running total: reads of 8192 then
				// 3000 bytes give addBytes 8192 and 3000, and shouldCancel 8192 and 11192.
				if (callback.shouldCancel(written))
				{
					// Returning here leaves complete false, so the finally block deletes the
					// partial file.
					return;
				}
			}
			complete = true;
		}
		finally
		{
			in.close();
			conn.disconnect();
			if (out != null)
			{
				out.close();
				if (!complete)
				{
					// The output is closed before the delete, so a cancelled download, or one
					// broken by a read or write error, does not leave a partial file.
					dest.delete();
				}
			}
		}
	}

}
