/*
 * Requests run on IntentService's single worker thread in arrival order, while onStartCommand, on
 * the main thread, records cancel times in a concurrent map that the worker polls. Each download
 * checks for a cancel and an existing file, connects, and rejects any answer other than 200 or any
 * unacceptable type. It then copies the body into a .part file, checking for a cancel before each
 * read and sending progress at most every interval. Every broadcast carries all of the request's
 * extras.
 */
package com.evravel.djopusterbaruoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after the other, and tells each step as a
 * local broadcast that carries the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR. The file is written beside TO_PATH and takes its name when complete. CANCEL
 * stops the download of its url, running or waiting, that was asked for before it.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.example.djopusterbaruoffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.djopusterbaruoffline.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.djopusterbaruoffline.extra.";
    /**
     * Minimum gap between PROGRESS broadcasts; because lastProgressTime starts at 0, the first
     * read always sends one.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** The time of the latest cancel of each url. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once, so the running download sees it without waiting its turn.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A later cancel overwrites an earlier one; a cancel without TIMESTAMP stores 0.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", 0L));
            }
        }
        // The cancel is still queued like any other request; onHandleIntent skips it when its turn
        // comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if ((request == null) || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // A request sent no later than the latest cancel of its url is dropped without connecting:
        // a cancel at 2000 drops a request stamped 1500 but not one stamped 2500.
        if (isCancelled(request)) {
            broadcast("CANCELLED", request);
            return;
        }
        // An existing target counts as done unless OVERWRITE is set.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcast("DOWNLOADED", request);
            return;
        }
        broadcast("DOWNLOADING", request);

        // The side file keeps a partial download from appearing under TO_PATH.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code other than 200 is an error, including 204 and 206.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, fromUri, "HTTP " + code);
                return;
            }
            // Servers may ignore the Accept header, so the type of the answer is checked too.
            String type = connection.getContentType();
            // Parameters and case are dropped before the lookup, so Audio/MPEG; charset=x becomes
            // audio/mpeg.
            String mimeType = type != null ? type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((unacceptable != null) && unacceptable.contains(mimeType)) {
                broadcastError(request, fromUri, mimeType);
                return;
            }

            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long bytes = 0;
            long lastProgressTime = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int count;
                // The cancel check comes before every read, so a cancel stops the copy within one
                // 16384-byte buffer, and the assignment keeps its answer for after the loop.
                while (!(cancelled = isCancelled(request)) && ((count = in.read(buffer)) >= 0)) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = SystemClock.elapsedRealtime();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        Intent progress = intent("PROGRESS", request);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                broadcast("CANCELLED", request);
            } else if (part.renameTo(target)) {
                broadcast("DOWNLOADED", request);
            } else {
                broadcastError(request, fromUri, target.getPath());
            }
        } catch (IOException e) {
            // Every I/O failure, including a malformed url or a refused connection, deletes the
            // part file and reports the exception text.
            part.delete();
            broadcastError(request, fromUri, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // A request without TIMESTAMP reads as 0, so any recorded cancel of its url with a time of
        // 0 or more cancels it.
        return (cancelTime != null) && (cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L));
    }

    private Intent intent(String broadcast, Intent request) {
        Intent intent = new Intent(BROADCAST + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied onto the broadcast.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String broadcast, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent(broadcast, request));
    }

    private void broadcastError(Intent request, String fromUri, String reason) {
        Intent intent = intent("ERROR", request);
        // The message is added on top of the copied extras and is formatted with the url and the
        // reason.
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_download_file, fromUri, reason));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
