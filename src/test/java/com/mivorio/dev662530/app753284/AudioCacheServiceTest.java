/*
 * Tests start AudioCacheService by intent with DOWNLOAD, DELETE, SAVE_CACHE and LOAD_CACHE,
 * against a local HttpServer. The server sends a 40000-byte audio/wav body, a 404 under /missing,
 * an html content type for .html paths, and a body that stalls under /slow. The service starts
 * helper IntentServices (FileDownloader, AudioCacheSaver, AudioCacheLoader). runStartedServices
 * runs each one in turn from a parcelled copy of its intent and idles the main looper so their
 * broadcasts arrive. sent and await read the shadow application's broadcast list. slowGate is
 * shared by the /slow handler and the cancel test, and tearDown always opens it.
 */
package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import com.mivorio.dev662530.app753284.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The download cache started by intent, as the screens start it, against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{

	static final String P = "com.mivorio.dev662530.app753284.";
	/**
	 * One body shared by every response; setUp fills it with 7s before the server starts, so every
	 * download has known length and content.
	 */
	static final byte[] AUDIO = new byte[40000];

	HttpServer server;
	String base;
	/**
	 * Holds a /slow response after its first 10000 bytes until counted down; the handler's wait is
	 * bounded at 5 s either way.
	 */
	final CountDownLatch slowGate = new CountDownLatch(1);
	Application app;
	ServiceController<AudioCacheService> cache;
	/**
	 * Incremented on each send so every startCommand gets a distinct start id.
	 */
	int startId;

	@Before
	public void setUp() throws Exception
	{
		Arrays.fill(AUDIO, (byte) 7);
		// Port 0 lets the system pick a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean missing = path.startsWith("/missing");
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
			// A 404 with length -1 sends no body; every other path declares the full 40000 bytes.
			exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : AUDIO.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				if (path.startsWith("/slow"))
				{
					// Sends a quarter of the body and flushes, so the client sees progress and
					// reports DOWNLOADING while the rest waits on the gate.
					out.write(AUDIO, 0, 10000);
					out.flush();
					slowGate.await(5, TimeUnit.SECONDS);
					out.write(AUDIO, 10000, AUDIO.length - 10000);
				}
				else if (!missing)
				{
					out.write(AUDIO);
				}
			}
			catch (Exception e)
			{
				// the client went away
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();
		// Only created: nothing is started until the first send.
		cache = Robolectric.buildService(AudioCacheService.class).create();
	}

	@After
	public void tearDown()
	{
		slowGate.countDown();
		server.stop(0);
	}

	/** Starts the cache service with an action, as a screen does. */
	void send(String action, String url)
	{
		// The action name is the prefix plus "AudioCache.action." plus the short action, e.g.
		// "DOWNLOAD".
		Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
		// The URL is null for SAVE_CACHE and LOAD_CACHE, which need none.
		intent.putExtra(P + "extra.FROM_URI", url);
		cache.withIntent(intent).startCommand(0, ++startId);
	}

	/** The intent as another component receives it: through a parcel. */
	static Intent parcelled(Intent intent)
	{
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// The read must start at position 0 again, after the write has moved it to the end.
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/** Runs the services the app started (downloader, saver, loader) and delivers their broadcasts. */
	void runStartedServices()
	{
		Intent intent;
		// Rechecked after every run, so a service started by a service that just ran is run too,
		// until the queue is empty.
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			// Any component not ending in FileDownloader or AudioCacheSaver is taken for
			// AudioCacheLoader.
			Class<? extends android.app.IntentService> type = name.endsWith("FileDownloader") ? FileDownloader.class
					: name.endsWith("AudioCacheSaver") ? AudioCacheSaver.class : AudioCacheLoader.class;
			// handleIntent runs onHandleIntent on the test thread, so the job is finished before
			// the loop goes on.
			Robolectric.buildIntentService(type, parcelled(intent)).create().handleIntent().destroy();
			// Delivers whatever the job posted to the main looper, such as broadcasts and their
			// receivers.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The last AudioCache broadcast sent with this action, or null. */
	Intent sent(String action)
	{
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
		{
			if ((P + "AudioCache.broadcast." + action).equals(intent.getAction()))
			{
				// Keeps overwriting, so the latest matching broadcast wins.
				found = intent;
			}
		}
		return found;
	}

	/** The last AudioCache broadcast with this action, waiting up to 5 s for it. */
	Intent await(String action) throws InterruptedException
	{
		// At most 500 rounds of 10 ms, about 5 s; each round idles the main looper so broadcasts
		// posted from worker threads get delivered.
		for (int i = 0; i < 500 && sent(action) == null; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return sent(action);
	}

	@Test
	public void downloadStoresTheFileThenFindsItInTheCache() throws Exception
	{
		String url = base + "/track.wav";
		send("DOWNLOAD", url);
		runStartedServices();
		Intent downloaded = await("DOWNLOADED");
		assertNotNull(downloaded);
		File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
		assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
		assertEquals(AUDIO.length, file.length());
		assertEquals(CacheStatus.DOWNLOADED, cache.get().getStatus(url));
		assertTrue(cache.get().getItem(url).downloaded);
		assertEquals("DOWNLOADED", sent("STATUS_CHANGE").getStringExtra(P + "extra.STATUS"));

		// A second DOWNLOAD of a cached URL starts no downloader and answers ALREADY_IN_CACHE with
		// the stored path.
		send("DOWNLOAD", url);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
	}

	@Test
	public void aDownloadIntoAFolderIsNamedAfterItsUrl()
	{
		File folder = new File(app.getCacheDir(), "folder");
		folder.mkdirs();
		// A TO_PATH that is a folder makes the downloader name the file after the URL's last
		// segment, here track.wav.
		Intent intent = new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "/track.wav")
				.putExtra(P + "extra.TO_PATH", folder.getPath());
		Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
		Intent downloaded = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(P + "FileDownloader.broadcast.DOWNLOADED", downloaded.getAction());
		assertEquals(new File(folder, "track.wav").getPath(), downloaded.getStringExtra(P + "extra.TO_PATH"));
		assertEquals(AUDIO.length, new File(folder, "track.wav").length());
	}

	@Test
	public void refusedOrFailedDownloadsEndInError() throws Exception
	{
		// page.html is turned away by its html content type and missing.wav by its 404; both must
		// end in ERROR with no file left behind.
		for (String url : new String[] { base + "/page.html", base + "/missing.wav" })
		{
			// Cleared each round so await finds this URL's ERROR and not the previous one.
			shadowOf(app).clearBroadcastIntents();
			send("DOWNLOAD", url);
			runStartedServices();
			assertNotNull(url, await("ERROR"));
			assertEquals(url, CacheStatus.ERROR, cache.get().getStatus(url));
			assertFalse(url, new File(cache.get().getPath(url)).exists());
		}
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception
	{
		String url = base + "/slow.wav";
		send("DOWNLOAD", url);
		// The downloader runs as on a device: each intent in turn on its own worker thread.
		IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class).create();
		// onStartCommand rather than handleIntent: the job runs on the service's own worker,
		// leaving the test thread free to cancel while the body is stalled.
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		assertNotNull(await("DOWNLOADING"));

		// Reaches the running service through the binder's reference.
		AudioCacheService service = ((ServiceBinder<AudioCacheService>) cache.get().onBind(new Intent())).reference.get();
		service.cancelDownload(url);
		// Hands the downloader whatever cancelDownload started, as start id 2.
		downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// Lets the stalled write finish so the running download can return.
		slowGate.countDown();
		// The running download ends, then whatever else was queued on the worker runs.
		Looper worker = (Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper");
		shadowOf(worker).idle();
		downloader.destroy(); // the system's answer to stopSelf()
		// Waits, bounded at 5 s, for the worker thread to end after destroy quits its looper.
		worker.getThread().join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CacheStatus.CANCELLED, service.getStatus(url));
		assertFalse(new File(service.getPath(url)).exists());
		assertNull(sent("DOWNLOADED"));
		assertNull(sent("ERROR"));
	}

	@Test
	public void deleteRemovesTheFile() throws Exception
	{
		String url = base + "/track.wav";
		send("DOWNLOAD", url);
		runStartedServices();
		File file = new File(await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

		send("DELETE", url);
		Intent deleted = await("DELETED");
		assertNotNull(deleted);
		assertEquals(url, deleted.getStringExtra(P + "extra.FROM_URI"));
		assertFalse(file.exists());
		assertFalse(cache.get().isDownloaded(url));
		assertEquals(CacheStatus.READY, cache.get().getStatus(url));

		// A delete still running when the service is destroyed ends the same way.
		send("DOWNLOAD", url);
		runStartedServices();
		shadowOf(app).clearBroadcastIntents();
		// AsyncTask jobs now wait in this executor until runAll, so the delete is still pending
		// when the service is destroyed.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		send("DELETE", url);
		cache.destroy();
		background.runAll();
		assertNotNull(await("DELETED"));
		assertFalse(file.exists());
	}

	@Test
	public void savedCacheLoadsInANewService() throws Exception
	{
		String url = base + "/track.wav";
		send("DOWNLOAD", url);
		runStartedServices();
		assertNotNull(await("DOWNLOADED"));
		// The progress value 1234 must come back through the save and load.
		cache.get().setProgress(url, 1234);
		send("SAVE_CACHE", null);
		runStartedServices();
		// The cache file name is the package name followed by "_cache.dat".
		assertEquals("com.mivorio.dev662530.app753284_cache.dat", await("SAVED").getStringExtra(P + "extra.FILENAME"));
		String path = cache.get().getPath(url);
		cache.destroy();
		// Runs whatever the destroy started before a new service is built.
		runStartedServices();

		cache = Robolectric.buildService(AudioCacheService.class).create();
		// A new service starts with an empty cache until LOAD_CACHE.
		assertFalse(cache.get().contains(url));
		send("LOAD_CACHE", null);
		runStartedServices();
		assertNotNull(await("LOADED"));
		CacheItem item = cache.get().getItem(url);
		assertEquals(path, item.path);
		assertTrue(item.downloaded);
		assertEquals(CacheStatus.DOWNLOADED, item.status);
		assertEquals(1234, item.progress);

		// A load with no file yet gives an empty cache.
		shadowOf(app).clearBroadcastIntents();
		// A name with no file behind it must still answer LOADED, and leave the cache empty.
		cache.get().queueLoad("none.dat");
		runStartedServices();
		assertNotNull(await("LOADED"));
		assertFalse(cache.get().contains(url));
	}

}
