/*
 * Exercises the three track-info tasks under Robolectric, with AsyncTask background work held in a
 * paused executor and a local HttpServer that plays the stream's status page. Each test sets the
 * page text, starts a task, then calls finish() to run the queued background work and deliver
 * callbacks on the main looper. Both listener styles append to the shared results and errors lists
 * in delivery order, and the assertions read those lists by index. Tag tests skip the network and
 * register metadata or exceptions on the MediaMetadataRetriever shadow, keyed by data source.
 */
package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The three track-info fetchers: a live stream's status page served on 127.0.0.1, and tags read
 * through MediaMetadataRetriever.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest
{

	/**
	 * Holds every task's background step until runAll(), so each test chooses when the work runs.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	/**
	 * Holds MediaInfo, TrackInfo or null in delivery order; a failed lookup adds an error and then
	 * a null here.
	 */
	private final List<Object> results = new ArrayList<Object>();
	private final List<String> errors = new ArrayList<String>();
	private HttpServer server;
	/**
	 * Volatile because the server's handler reads it on its own thread while the test writes it on
	 * the test thread.
	 */
	private volatile String page;

	private final MetadataFetchTask.LookupListener lookupListener = new MetadataFetchTask.LookupListener()
	{
		@Override
		public void onLookupComplete(MediaInfo info)
		{
			results.add(info);
		}

		@Override
		public void onLookupError(String message, int code)
		{
			// Stored as code, a space, then the message, for example "-1 <html>...", which the
			// assertions match exactly.
			errors.add(code + " " + message);
		}
	};

	@Before
	public void setUp() throws Exception
	{
		// Must run before any execute() so that tasks are queued on the paused executor.
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Port 0 binds a free port; streamUrl() reads the chosen port back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only the status page is served: a task that asks for anything else gets a 404.
		server.createContext("/7.html", exchange -> {
			// The page is read on every request, so a test can change it between two tasks.
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	private String streamUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	private void finish()
	{
		// Background work must run first so that its result is posted to the main looper, and
		// idling then delivers the callback.
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusPageOfTheStreamsServerGivesEveryField()
	{
		// Seven comma-separated fields fill current, online, peak, max, unique and bitrate, and
		// the title keeps its own comma, so splitting stops after the sixth field.
		page = "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>";
		new MetadataFetchTask(lookupListener).execute(streamUrl());
		finish();
		// The same task also accepts a TrackInfoListener and delivers the same MediaInfo to it.
		new MetadataFetchTask(new TrackInfoListener()
		{
			@Override
			public void onTrackInfoLoaded(MediaInfo info)
			{
				results.add(info);
			}
		}).execute(streamUrl());
		finish();

		assertTrue(errors.toString(), errors.isEmpty());
		assertEquals(2, results.size());
		MediaInfo info = (MediaInfo)results.get(0);
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.online);
		assertEquals(40, info.peakListeners);
		assertEquals(100, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Band - Song, live", info.getTitle());
		assertEquals(128, ((MediaInfo)results.get(1)).bitrate);
	}

	@Test
	public void pageThatDoesNotParseIsReportedWithItsHtmlThenNoResult()
	{
		page = "<html><body>Server is busy</body></html>";
		new MetadataFetchTask(lookupListener).execute(streamUrl());
		finish();
		page = "<html><body>12,1,forty,100,9,128,Song</body></html>";
		new MetadataFetchTask(lookupListener).execute(streamUrl());
		finish();

		// Code -1 means the page has no field list, and -3 means a numeric field ("forty") did not
		// parse; both carry the raw HTML.
		assertEquals("-1 <html><body>Server is busy</body></html>", errors.get(0));
		assertEquals("-3 <html><body>12,1,forty,100,9,128,Song</body></html>", errors.get(1));
		assertEquals(2, results.size());
		assertNull(results.get(0));
		assertNull(results.get(1));
	}

	@Test
	public void serverDownIsReportedThenNoResult()
	{
		String url = streamUrl();
		// The URL is built while the server is still running, because the connection attempt must
		// be refused afterwards.
		server.stop(0);
		new MetadataFetchTask(lookupListener).execute(url);
		finish();

		assertEquals(1, errors.size());
		// Code -2 marks a connection failure, and its message carries the exception text.
		assertTrue(errors.get(0), errors.get(0).startsWith("-2 ") && errors.get(0).contains("Connect"));
		assertEquals(1, results.size());
		assertNull(results.get(0));
	}

	@Test
	public void tagsOfAFileAndOfAnAssetAreRead() throws Exception
	{
		TrackInfoCallback callback = new TrackInfoCallback()
		{
			@Override
			public void onTrackInfoLoaded(TrackInfo info)
			{
				results.add(info);
			}
		};
		// The shadow answers only for this exact source string, and no request is ever sent to
		// that host.
		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8000/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8000/a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		new FileInfoTask(callback).execute("http://127.0.0.1:8000/a.mp3");
		finish();

		File file = File.createTempFile("track", ".wav");
		file.deleteOnExit();
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
		// The key has to match the descriptor, offset and length that the task hands to the
		// retriever, or no album is found.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), 0, 10),
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		new AssetTrackInfoTask(callback).execute(asset);
		finish();
		// The task owns the descriptor the screen opened: it is closed once read.
		assertFalse(asset.getFileDescriptor().valid());

		// A source that can't be read gives null; a MediaInfo listener gets empty() for one that can.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/missing.mp3"), new IllegalArgumentException());
		new FileInfoTask(callback).execute("/missing.mp3");
		finish();
		new FileInfoTask(new TrackInfoListener()
		{
			@Override
			public void onTrackInfoLoaded(MediaInfo info)
			{
				results.add(info);
			}
		}).execute("http://127.0.0.1:8000/a.mp3");
		finish();

		TrackInfo fileInfo = (TrackInfo)results.get(0);
		assertEquals("Band", fileInfo.artist);
		assertEquals("1999", fileInfo.year);
		// Only artist and year were registered for this URL, so the album stays null.
		assertNull(fileInfo.album);
		assertEquals("Album", ((TrackInfo)results.get(1)).album);
		assertNull(results.get(2));
		// assertSame shows that empty() returns one shared instance, not a new object.
		assertSame(MediaInfo.empty(), results.get(3));
	}

	@Test
	public void cancelledTaskDeliversNothing()
	{
		page = "<html><body>12,1,40,100,9,128,Song</body></html>";
		// Cancelling before runAll() means neither callback fires and nothing is added to the
		// lists.
		new MetadataFetchTask(lookupListener).execute(streamUrl()).cancel(true);
		finish();

		assertTrue(results.isEmpty());
		assertTrue(errors.isEmpty());
	}

}
