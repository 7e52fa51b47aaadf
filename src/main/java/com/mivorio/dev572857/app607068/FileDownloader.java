/*
 * Queued background service that downloads one URL per request intent to a file or directory and
 * reports each stage through local broadcasts. onHandleIntent reads the request extras, and
 * downloadFile resolves the destination, holds a Wi-Fi lock, announces DOWNLOADING and hands the
 * transfer to DownloadTask with a ProgressReporter. The outcome is broadcast as DOWNLOADED,
 * CANCELLED or ERROR, each carrying the request's extras. A CANCEL intent is acted on in
 * onStartCommand on the main thread rather than waiting behind the running download, and it
 * matches that download by URL and timestamp. The volatile fields, plus the reporter's own flag,
 * are shared between the main thread and the worker thread.
 */
package com.mivorio.dev572857.app607068;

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

@SuppressWarnings({"unused", "WeakerAccess"})
public class FileDownloader extends IntentService {

    // Set by a matching cancel or by onDestroy; the worker reads it after downloadFile returns to
    // choose CANCELLED over DOWNLOADED.
    private volatile boolean cancelled;

    // Written by onHandleIntent on the worker thread and read by onStartCommand on the main thread
    // to decide whether a cancel targets the current request.
    private volatile long timestamp;
    private volatile String sourceUrl;
    // Replaced for each download; the cancel paths set its flag so the running transfer learns of
    // the cancel through onProgress.
    ProgressReporter progressReporter;

    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /*
     * downloadFile
     */

    private File downloadFile(final String aSourceUrl, String aDestinationPath, String aAcceptHeader, Collection<String> aUnacceptableMimeTypes, boolean overwriteExisting, final Intent aRequestIntent) {
        // A null source or destination yields null with no broadcast.
        if (aSourceUrl == null || aDestinationPath == null) {
            return null;
        }
        File destinationFile = new File(aDestinationPath);
        // A directory destination gets a filename guessed from the URL, e.g. a URL ending in
        // /files/report.pdf becomes that directory plus report.pdf.
        if (destinationFile.isDirectory()) {
            String filename = URLUtil.guessFileName(aSourceUrl, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            destinationFile = new File(destinationFile, filename);
        }
        // With overwrite off, an existing file is returned as if downloaded, so the caller
        // broadcasts DOWNLOADED with no network access and no DOWNLOADING broadcast.
        if (!overwriteExisting && destinationFile.exists()) {
            return destinationFile;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally drops the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String absoluteFilePath = destinationFile.getAbsolutePath();
            
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev572857.app607068.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras are copied first and FROM_URI and TO_PATH put afterwards, so
            // these keys override same-named request extras; the broadcast helpers below follow
            // the same order.
            if (aRequestIntent != null) {
                intent.putExtras(aRequestIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", aSourceUrl);
            intent.putExtra("com.mivorio.dev572857.app607068.extra.TO_PATH", absoluteFilePath);
            broadcastManager.sendBroadcast(intent);
            
            // The reporter gets a copy of the request intent so every progress broadcast carries
            // the same extras.
            progressReporter = new ProgressReporter(aSourceUrl, new Intent(aRequestIntent));
            // An IOException thrown by the transfer is turned into an ERROR broadcast and a null
            // return.
            DownloadTask.download(aSourceUrl, destinationFile, aAcceptHeader, aUnacceptableMimeTypes, progressReporter);
            return destinationFile;
        } catch (IOException e) {
            e.printStackTrace();
            //noinspection ConstantConditions
            broadcastError(aSourceUrl, e.getMessage(), aRequestIntent);
        } finally {
            // Released only if held, since acquire may have failed or been skipped.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        // Null tells onHandleIntent not to send DOWNLOADED; any ERROR broadcast has already gone
        // out.
        return null;
    }

    /*
     * Service lifecycle
     */

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled and used by every broadcast helper.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent aIntent, int flags, int startId) {
        if (aIntent != null) {
            String action = aIntent.getAction();
            if (action != null && action.equals("com.mivorio.dev572857.app607068.FileDownloader.action.CANCEL")) {
                String intentSourceUrl = aIntent.getStringExtra("com.mivorio.dev572857.app607068.extra.FROM_URI");
                long intentTimestamp = aIntent.getLongExtra("com.mivorio.dev572857.app607068.extra.TIMESTAMP", 0);
                // A zero on either side disables the check; otherwise only a cancel at least as
                // new as the running request matches, e.g. running 1000 with cancel 1500 matches,
                // cancel 900 does not.
                boolean timestampOK = (intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp);
                // A cancel without FROM_URI stops whatever is running; one with a URL must equal
                // the current sourceUrl, and an empty URL never matches.
                if (intentSourceUrl == null || (intentSourceUrl.length() > 0 && intentSourceUrl.equals(sourceUrl) && timestampOK)) {
                    cancelled = true;
                    if (progressReporter != null) {
                        progressReporter.cancelled = true;
                    }
                    // CANCELLED is sent at once; if a download was running, the worker sends
                    // another one when downloadFile returns.
                    broadcastCancelled(sourceUrl, aIntent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, still goes to IntentService for queuing.
        return super.onStartCommand(aIntent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Both flags are raised so a download still in progress stops when the service is
        // destroyed.
        cancelled = true;
        if (progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent aIntent) {
        if ("com.mivorio.dev572857.app607068.FileDownloader.action.CANCEL".equals(aIntent.getAction())) {
            // Cancelling is handled in onStartCommand; the queued cancel intent is ignored here.
            return;
        }
        // Stored in the shared fields before downloading so a concurrent cancel can match this
        // request.
        sourceUrl = aIntent.getStringExtra("com.mivorio.dev572857.app607068.extra.FROM_URI");
        timestamp = aIntent.getLongExtra("com.mivorio.dev572857.app607068.extra.TIMESTAMP", 0);
        String destinationPath = aIntent.getStringExtra("com.mivorio.dev572857.app607068.extra.TO_PATH");
        String acceptHeader = aIntent.getStringExtra("com.mivorio.dev572857.app607068.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = aIntent.getStringArrayListExtra("com.mivorio.dev572857.app607068.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is on when the extra is absent.
        boolean overwriteExisting = aIntent.getBooleanExtra("com.mivorio.dev572857.app607068.extra.OVERWRITE", true);
        // Both URL and destination are required; otherwise an ERROR broadcast with the
        // invalid-parameters message is sent instead.
        if (sourceUrl != null && destinationPath != null) {
            File destinationFile = downloadFile(sourceUrl, destinationPath, acceptHeader, unacceptableMimeTypes, overwriteExisting, aIntent);
            // Cancellation wins: a file returned after a cancel is reported as CANCELLED, not
            // DOWNLOADED.
            if (cancelled) {
                //noinspection ConstantConditions
                broadcastCancelled(sourceUrl, aIntent);
            }
            else if (destinationFile != null) {
                //noinspection ConstantConditions
                broadcastDownloaded(sourceUrl, destinationFile.getAbsolutePath(), aIntent);
            }
        }
        else {
            //noinspection ConstantConditions
            broadcastError(sourceUrl, getString(R.string.error_invalid_parameters), aIntent);
        }

    }

    /*
     * Progress reporting
     */

    final class ProgressReporter implements DownloadTask.ProgressListener {

        /**
         * Size handed in through setTotalBytes; drives the buffer size and is sent with each
         * progress broadcast.
         */
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;
        /**
         * Raised from the service's cancel paths on another thread.
         */
        volatile boolean cancelled;

        ProgressReporter(String aFromUri, Intent aRequestIntent) {
            fromUri = aFromUri;
            requestIntent = aRequestIntent;
        }

        @Override
        public final void setTotalBytes(long aLength) {
            totalBytes = aLength;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total but never under 2 MiB, e.g. 100,000,000 bytes gives
            // 5,000,000, while 10,000,000 bytes or an unknown total of zero gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No progress is broadcast once cancelled; the flag itself is returned, true after a
            // cancel.
            if (!cancelled) {
                FileDownloader.this.broadcastDownloadProgress(fromUri, progressBytes, totalBytes, requestIntent);
            }
            return cancelled;
        }
    }

    /*
     * Helper methods
     */

    private void broadcastCancelled(String aFromUri, Intent aRequestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev572857.app607068.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (aRequestIntent != null) {
            intent.putExtras(aRequestIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", aFromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String aFromUri, String aToPath, Intent aRequestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev572857.app607068.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (aRequestIntent != null) {
            intent.putExtras(aRequestIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", aFromUri);
        intent.putExtra("com.mivorio.dev572857.app607068.extra.TO_PATH", aToPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloadProgress(String aFromUri, long aProgressBytes, long aTotalBytes, Intent aRequestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev572857.app607068.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (aRequestIntent != null) {
            intent.putExtras(aRequestIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", aFromUri);
        // Receivers can derive a fraction, e.g. 5,000,000 of 20,000,000 bytes is 25 percent.
        intent.putExtra("com.mivorio.dev572857.app607068.extra.PROGRESS_BYTES", aProgressBytes);
        intent.putExtra("com.mivorio.dev572857.app607068.extra.TOTAL_BYTES", aTotalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String aFromUri, String aErrorMessage, Intent aRequestIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev572857.app607068.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (aRequestIntent != null) {
            intent.putExtras(aRequestIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev572857.app607068.extra.FROM_URI", aFromUri);
        // The message comes from the IOException or a string resource and may be null when the
        // exception has none.
        intent.putExtra("com.mivorio.dev572857.app607068.extra.ERROR_MESSAGE", aErrorMessage);
        broadcastManager.sendBroadcast(intent);
    }

}
