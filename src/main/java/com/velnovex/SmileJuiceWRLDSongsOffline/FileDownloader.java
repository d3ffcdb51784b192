/*
 * Runs queued file downloads one at a time on a background worker and reports each one's state
 * through in-process broadcasts: DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED. Each
 * broadcast carries the request's extras plus the source URI. onHandleIntent reads the request,
 * and downloadFile resolves the target and drives FileTransfer with a ProgressListener, which
 * turns progress callbacks into broadcasts. Cancel requests are handled in onStartCommand as they
 * arrive. It sets volatile flags on the service and on the current listener, and the worker thread
 * reads them while the transfer runs.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * URI and timestamp of the request being handled, written by the worker thread and read in
     * onStartCommand to decide whether a cancel applies to it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after the transfer to
     * choose between the cancelled and downloaded broadcasts.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the current download, replaced for each request, so a cancel flag set on it
     * reaches only that transfer.
     */
    volatile ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running transfer, so the listener hands the cancel back
        // on its next progress call.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; it passes through the queue only so that the
        // service stops after the last request.
        if ("com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // A cancel stops only the download that was running when it came.
        cancelled = false;
        // Kept in fields rather than locals so onStartCommand can match incoming cancel requests
        // against the current download.
        fromUri = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true; with false, an existing target file is returned untouched
        // and then reported as downloaded.
        boolean overwrite = intent.getBooleanExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled transfer is reported as cancelled even if a
        // file came back.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means downloadFile already broadcast an error, so nothing more is sent.
        if (toFile != null) {
            broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        // When the target is a directory, a file name is guessed from the URI and the file is
        // placed inside that directory.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        // Keep the wifi radio awake while the download runs
        WifiManager.WifiLock wl = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wl != null) {
                // The lock is not reference counted, so the single release in finally frees it. If
                // the device refuses the lock, the refusal is only logged and the download goes
                // on.
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            // Absolute path including any guessed name, so later broadcasts name the real target.
            toPath = toFile.getAbsolutePath();
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction("com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.broadcast.DOWNLOADING");
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Request extras are copied first so receivers can tell requests apart. FROM_URI and
            // TO_PATH are then overwritten with the resolved values.
            if (requestIntent != null) downloadingIntent.putExtras(requestIntent.getExtras());
            downloadingIntent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FROM_URI", fromUri);
            downloadingIntent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(downloadingIntent);

            // The listener gets its own copy of the request intent for its progress broadcasts.
            progressListener = new ProgressListener(fromUri, new Intent(requestIntent));
            FileTransfer.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            // A failed transfer is reported here and null goes back to onHandleIntent.
            broadcastError(fromUri, e.getMessage(), requestIntent);
        } finally {
            // Released only when held, since acquire may have failed above.
            if (wl != null && wl.isHeld()) wl.release();
        }
        return null;
    }

    /**
     * Each broadcast helper builds a fresh intent with its action and the default category, copies
     * the request's extras, then adds the URI and its own result extras.
     */
    private void broadcastDownloaded(String fromUri, String toPath, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Bridges FileTransfer callbacks to PROGRESS broadcasts and carries the per-download cancel
     * flag.
     */
    final class ProgressListener implements FileTransfer.TransferListener {
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final void setTotalBytes(long fileSize) {
            totalBytes = fileSize;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the file size, but at least 2 MB. A 100 MB file gives 5 MB; a 10 MB
            // file gives 0.5 MB, so 2 MB is used. Before setTotalBytes, the total is 0, which also
            // gives 2 MB.
            return Math.max((int) (.05d * totalBytes), 2 * 1024 * 1024); // 2MB
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            // No progress is broadcast after a cancel, and the flag is returned so FileTransfer
            // learns of it.
            if (!cancelled) broadcastProgress(fromUri, bytesDownloaded, totalBytes, requestIntent);
            return cancelled;
        }
    }

    private void broadcastProgress(String fromUri, long bytesDownloaded, long totalBytes, Intent requestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) intent.putExtras(requestIntent.getExtras());
        intent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.PROGRESS_BYTES", bytesDownloaded);
        intent.putExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs as each intent arrives, before it is queued, so a cancel takes effect
            // while the worker is still busy with a download.
            if (action != null && action.equals("com.velnovex.SmileJuiceWRLDSongsOffline.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.velnovex.SmileJuiceWRLDSongsOffline.extra.TIMESTAMP", 0);
                // a cancel request older than the current download is ignored
                boolean notOlderThanDownload = (cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp);
                // A null URI cancels whatever is running, and an empty URI matches nothing.
                // Otherwise the URI must equal the current one and the cancel must not be older.
                // For example, with a download stamped 2000, a cancel stamped 1500 is ignored,
                // while one stamped 0 or 2000 is accepted.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && notOlderThanDownload)) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // The cancelled broadcast goes out at once, and onHandleIntent sends another
                    // when the interrupted transfer returns.
                    broadcastCancelled(fromUri, intent);
                }
            }
        }
        // The superclass queues every intent, cancel ones included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
