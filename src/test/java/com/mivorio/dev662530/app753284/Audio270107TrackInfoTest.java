package com.mivorio.dev662530.app753284;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Track info on Audio270107 through its helpers: long-press a track, "Track info", dialog 3 while it
 * is fetched, then dialog 2 or the failure toast. The live stream's status page is served on
 * 127.0.0.1, where the playlist's stream is.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio270107TrackInfoTest extends Audio270107Host
{

	final PausedExecutorService background = new PausedExecutorService();
	HttpServer server;
	volatile String page;

	@Before
	public void serve() throws Exception
	{
		ShadowPausedAsyncTask.overrideExecutor(background);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 27107), 0);
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();
		start();
	}

	@After
	public void stopServing()
	{
		server.stop(0);
	}

	/** Long-presses the row and chooses "Track info"; returns dialog 3. */
	Dialog askTrackInfo(int position)
	{
		list().getChildAt(position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	/** Lets the fetch run; returns dialog 2's view. */
	View trackInfo()
	{
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(screen).getDialogById(3));
		return dialog.getWindow().getDecorView();
	}

	@Test
	public void aLiveStreamShowsItsServersStatus()
	{
		page = "<html><body>3,1,10,100,2,128,Live song</body></html>";
		Dialog progress = askTrackInfo(3);
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		assertTrue(screen.trackInfoTask instanceof MetadataFetchTask);
		View info = trackInfo();
		assertEquals("Live radio\n\nLive song", text(info, R.id.title_text));
		assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
				text(info, R.id.shoutcast_text));
		assertEquals("A live stream", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());
	}

	@Test
	public void anAssetTrackShowsItsTitleAndDescription()
	{
		askTrackInfo(0);
		assertTrue(screen.trackInfoTask instanceof AssetTrackInfoTask);
		View info = trackInfo();
		assertEquals("Bell", text(info, R.id.title_text));
		assertEquals("A short bell from the app's assets", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void aFileTrackShowsItsTags()
	{
		String url = "http://127.0.0.1:27107/audio270107_bell.wav";
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		askTrackInfo(2);
		assertTrue(screen.trackInfoTask instanceof FileInfoTask);
		View info = trackInfo();
		assertEquals("Downloaded bell", text(info, R.id.title_text));
		assertEquals("Band", text(info, R.id.artist_text));
		assertEquals("1999", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
	}

	@Test
	public void aFailedLookupShowsTheToast()
	{
		page = "<html><body>Not a status page</body></html>";
		askTrackInfo(3);
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
	}
}
