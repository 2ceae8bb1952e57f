/*
 * Downloads a file from a URI into a path on a worker thread and reports each stage to the app
 * through broadcasts. onHandleIntent reads the request extras and calls downloadFile. downloadFile
 * holds a Wi-Fi lock, opens an HTTP connection through HttpDownloader and streams into the
 * destination, while ProgressListener broadcasts progress and answers cancel checks. Cancel
 * requests arrive through onStartCommand on the main thread and set volatile flags that the worker
 * thread reads, so a running transfer can be stopped. The outcome is broadcast as downloaded,
 * error or cancelled.
 */
package com.mivorio.dev662530.app753284;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String actionCancel = "com.mivorio.dev662530.app753284.FileDownloader.action.CANCEL";
    public static final String broadcastAction = "com.mivorio.dev662530.app753284.FileDownloader.broadcast";
    public static final String broadcastCancelled = broadcastAction + ".CANCELLED";
    public static final String broadcastDownloading = broadcastAction + ".DOWNLOADING";
    public static final String broadcastDownloaded = broadcastAction + ".DOWNLOADED";
    public static final String broadcastError = broadcastAction + ".ERROR";
    public static final String broadcastProgress = broadcastAction + ".PROGRESS";
    // extras keys
    static final String extraFromUri = "com.mivorio.dev662530.app753284.extra.FROM_URI";
    static final String extraToPath = "com.mivorio.dev662530.app753284.extra.TO_PATH";
    static final String extraAutoPlay = "com.mivorio.dev662530.app753284.extra.AUTOPLAY";
    static final String extraProgressBytes = "com.mivorio.dev662530.app753284.extra.PROGRESS_BYTES";
    static final String extraTotalBytes = "com.mivorio.dev662530.app753284.extra.TOTAL_BYTES";
    static final String extraErrorMessage = "com.mivorio.dev662530.app753284.extra.ERROR_MESSAGE";
    static final String extraAcceptHeader = "com.mivorio.dev662530.app753284.extra.ACCEPT_HEADER";
    static final String extraUnacceptableMimeTypes = "com.mivorio.dev662530.app753284.extra.UNACCEPTABLE_MIME_TYPES";
    static final String extraOverwrite = "com.mivorio.dev662530.app753284.extra.OVERWRITE";

    /**
     * Replaced for each download in downloadFile and read from onStartCommand and onDestroy on
     * another thread, hence volatile; it stays null until the first download starts.
     */
    volatile ProgressListener progressListener;
    // state properties.
    private volatile boolean cancelled;
    /**
     * Holds the URI being handled so that a cancel naming that URI can be matched; it keeps the
     * last URI after a download ends.
     */
    private volatile String currentUri; // for onStartCommand

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Bridges HttpDownloader to the broadcasts: each cancel check also sends a progress broadcast,
     * and the running addBytes sum travels as the total extra.
     */
    private final class ProgressListener implements HttpDownloader.ProgressCallback {

        private long downloadedBytes;

        private String fromUri;

        /**
         * Set from the main thread by a cancel or by onDestroy; shouldCancel returns it to stop
         * the transfer.
         */
        volatile boolean cancelled;

        ProgressListener(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean shouldCancel(long progressBytes) {
            // Progress is broadcast only while not cancelled, so no progress broadcast follows a
            // cancel.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, this.downloadedBytes);
            }
            return cancelled;
        }

        @Override
        public final void addBytes(long bytes) {
            this.downloadedBytes += bytes;
        }
    }

    /**
     * Returns the destination file, or null on null arguments or an IOException; an existing file
     * is returned untouched unless forceDownloadOnExist is true.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean forceDownloadOnExist) {

        if (fromUri == null || toPath == null)
            return null;

        File dest = new File(toPath);

        // If the target is a directory, try to determine the file name automatically.
        if (dest.isDirectory()) {
            // The name is guessed from the URI alone, since no content disposition or MIME type is
            // passed.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null)
                dest = new File(dest, filename);
            else
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
        }

        // Check if it exists.
        if (!forceDownloadOnExist && dest.exists()) {
            // With onHandleIntent's default overwrite of true, this shortcut is skipped.
            return dest;
        }

        boolean succeeded = true;

        WifiManager.WifiLock lock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (lock != null) {
                // Without reference counting, one release in the finally block frees the lock
                // however many acquires happened.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A lock that can't be acquired is only logged, and the download goes on
                    // without it.
                    e.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, dest.getAbsolutePath());

            // Progress Listener.
            progressListener = new ProgressListener(fromUri);

            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            // Download file.
            int connectTimeoutMillis = 30000;
            // Timeouts are 30 s to connect and 60 s to read.
            int readTimeoutMillis = 60000;

            HttpURLConnection conn = HttpDownloader.openConnection(fromUri, acceptHeader, null, connectTimeoutMillis, readTimeoutMillis);
            if (conn != null) {
                // A null list skips the content-type check; a rejected type becomes an
                // IOException, so it takes the same error broadcast and null result.
                if (unacceptableMimeTypes != null && HttpDownloader.isUnacceptableContentType(conn, unacceptableMimeTypes)) {
                    conn.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpDownloader.download(conn, dest, progressListener);
            }

        } catch (IOException e) {
            succeeded = false;
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
        } finally {
            // isHeld guards against releasing a lock that acquire failed to take.
            if (lock != null && lock.isHeld())
                lock.release();
        }

        if (!succeeded)
            return null;

        return dest;
    }

    private void broadcastCancelled(String fromUri) {
        Intent broadcast = new Intent();
        broadcast.setAction(broadcastCancelled);
        broadcast.putExtra(extraFromUri, fromUri);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction(broadcastDownloading);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extraFromUri, fromUri);
        broadcast.putExtra(extraToPath, toPath);
        sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent broadcast = new Intent();
        broadcast.setAction(broadcastDownloaded);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extraFromUri, fromUri);
        broadcast.putExtra(extraToPath, toPath);
        broadcast.putExtra(extraAutoPlay, autoPlay);
        sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction(broadcastError);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extraFromUri, fromUri);
        broadcast.putExtra(extraErrorMessage, message);
        sendBroadcast(broadcast);
    }

    private void broadcastProgress(String fromUri, long downloaded, long total) {
        Intent broadcast = new Intent();
        broadcast.setAction(broadcastProgress);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extraFromUri, fromUri);
        broadcast.putExtra(extraProgressBytes, downloaded);
        broadcast.putExtra(extraTotalBytes, total);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        // Destroying the service raises both flags, so a running transfer stops at its next cancel
        // check.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stored in the field so that onStartCommand, on the main thread, can compare a cancel
        // request with the running download.
        currentUri = intent.getStringExtra(extraFromUri);
        String toPath = intent.getStringExtra(extraToPath);
        String acceptHeader = intent.getStringExtra(extraAcceptHeader);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(extraUnacceptableMimeTypes);
        // A missing overwrite extra means true, so an existing file is downloaded again by
        // default.
        boolean forceOverwrite = intent.getBooleanExtra(extraOverwrite, true);

        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File downloaded = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, forceOverwrite);

        // Checked before the null result, so a cancelled download reports cancelled and not
        // downloaded.
        if (cancelled) {
            broadcastCancelled(currentUri);
            return;
        }

        // Arguments are already known to be non-null here, so a null result means downloadFile has
        // already broadcast an error.
        if (downloaded == null) {
            return;
        }

        boolean autoPlay = intent.getBooleanExtra(extraAutoPlay, false);
        broadcastDownloaded(currentUri, downloaded.getAbsolutePath(), autoPlay);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            final boolean isCancelAction = action != null && action.equals(actionCancel);
            if (isCancelAction) {
                String fromUri = intent.getStringExtra(extraFromUri);
                boolean cancelAll = fromUri == null;
                // A null URI cancels whatever is running. An empty string never matches. Otherwise
                // the URI must equal currentUri, so a cancel naming another URI is ignored.
                boolean shouldCancel = cancelAll || fromUri.length() > 0 && fromUri.equals(currentUri);
                if (shouldCancel) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    broadcastCancelled(currentUri);
                    // stopSelf leads to onDestroy, which sets the same flags again.
                    stopSelf();
                }
                // A cancel is no download: it isn't queued for onHandleIntent.
                return START_NOT_STICKY;
            }
        }
        // Intents that are not cancels are queued by IntentService for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
