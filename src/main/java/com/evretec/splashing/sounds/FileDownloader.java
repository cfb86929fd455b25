/*
 * Runs each download request in turn on the IntentService worker thread. It checks the uri and
 * target path, skips cancelled requests and existing files, then streams the http(s) body into the
 * target file. Cancellation is shared state: onStartCommand records cancel times in a static map,
 * and the worker polls that map before starting and before writing each chunk, so a cancel can
 * land mid-download. Every outcome is a local broadcast built by result, which carries all of the
 * request's extras.
 */
package com.evretec.splashing.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one http(s) uri to a file per request, one request at a time, and reports through
 * local broadcasts that echo the request's extras: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * and ERROR. A CANCEL request for a uri stops that uri's downloads requested before it at once.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.evretec.splashing.sounds.FileDownloader.";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_ACCEPT_HEADER = "com.evretec.splashing.sounds.extra.ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP = "com.evretec.splashing.sounds.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.evretec.splashing.sounds.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.evretec.splashing.sounds.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.evretec.splashing.sounds.extra.TOTAL_BYTES";

    /**
     * A quarter second in nanoseconds, the shortest gap between two PROGRESS broadcasts.
     */
    private static final long PROGRESS_INTERVAL_NS = 250000000L;

    /** Per uri, the time of its latest CANCEL: requests stamped up to then are cancelled. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are recorded here, on the main thread, before they are queued, because the
        // worker may be busy inside the very download to be stopped; the loop then sees the cancel
        // at its next chunk. A cancel without a timestamp counts from now.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null) {
                cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel is queued too (and ignored there), so the service stops once its queue is done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(request, getString(R.string.download_error_no_uri));
            return;
        }
        // A request without a timestamp counts as stamped 0, so any recorded cancel for its uri
        // stops it.
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(fromUri, timestamp)) {
            broadcast(BROADCAST_CANCELLED, request);
            return;
        }

        File target = new File(toPath);
        // Without EXTRA_OVERWRITE, an existing target file is reported as DOWNLOADED at once, with
        // no connection made.
        if (!request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
            broadcast(BROADCAST_DOWNLOADED, request);
            return;
        }

        broadcast(BROADCAST_DOWNLOADING, request);
        HttpURLConnection connection = null;
        boolean partial = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            // Any status but 200 is an error, and the target file is left untouched.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, getString(R.string.download_error_http, code));
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> badTypes = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && badTypes != null) {
                // Only the media type is compared, lower-cased and without parameters:
                // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the list must hold lower-case
                // types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (badTypes.contains(mimeType)) {
                    broadcastError(request, getString(R.string.download_error_mime_type, mimeType));
                    return;
                }
            }

            // This is -1 when the server sends no length, and it is passed on unchanged as
            // EXTRA_TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            File folder = target.getParentFile();
            if (folder != null) {
                //noinspection ResultOfMethodCallIgnored
                folder.mkdirs();
            }
            long received = 0;
            long lastProgress = System.nanoTime();
            boolean first = true;
            // Set only here, so a failure before this point leaves an existing target in place, as
            // when an overwrite's request fails; from here on the file may be partly written.
            partial = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before writing, so a chunk read after a cancel is dropped.
                    if (isCancelled(fromUri, timestamp)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    received += count;
                    long now = System.nanoTime();
                    // The first chunk always reports, later ones at most every 250 ms: chunks at
                    // 0, 100 and 300 ms report at 0 and 300.
                    if (first || now - lastProgress >= PROGRESS_INTERVAL_NS) {
                        first = false;
                        lastProgress = now;
                        broadcastProgress(request, received, total);
                    }
                }
            }
            // Checked again once the streams are closed. This catches both a break out of the loop
            // and a cancel that came after the last read, and the file is deleted only after it is
            // closed.
            if (isCancelled(fromUri, timestamp)) {
                // A cancelled download leaves no partial file.
                //noinspection ResultOfMethodCallIgnored
                target.delete();
                broadcast(BROADCAST_CANCELLED, request);
                return;
            }
            // A final PROGRESS with the full count, since the throttle may have skipped the last
            // chunks.
            broadcastProgress(request, received, total);
            broadcast(BROADCAST_DOWNLOADED, request);
        } catch (IOException | RuntimeException e) {
            // A failed download leaves no partial file.
            if (partial) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
            }
            // A null exception message shows up as the text null.
            broadcastError(request, getString(R.string.download_error, String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A request counts as cancelled when its uri's latest cancel time is at or after the request's
     * stamp: with a cancel at 1500, a request stamped 1000 stops but one stamped 2000 runs.
     */
    private static boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcastProgress(Intent request, long received, long total) {
        Intent intent = result(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, received);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = result(BROADCAST_ERROR, request);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(action, request));
    }

    /** A worker's broadcast: the action, with the request's extras. */
    static Intent result(String action, Intent request) {
        // Because CATEGORY_DEFAULT is added, a receiver's IntentFilter must list that category to
        // match. Copying every extra lets a receiver tell which request, for example which
        // EXTRA_FROM_URI, a broadcast belongs to.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        return intent;
    }
}
