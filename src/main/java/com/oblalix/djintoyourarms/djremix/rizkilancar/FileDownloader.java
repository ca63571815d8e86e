/*
 * Handles two kinds of intent. A CANCEL is recorded in cancelledAt at once on the thread that
 * delivers it, while download intents run later on the worker, so the map is the state shared
 * between the two threads. A download checks that map before it connects and again after each
 * buffer it writes. Its outcome goes out as local broadcasts: DOWNLOADING, any number of PROGRESS,
 * then exactly one of CANCELLED, DOWNLOADED or ERROR. No broadcast at all is sent when the
 * download throws something other than an IOException.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the worker thread, through TO_PATH +
 * ".part". Each broadcast carries the request's extras. CANCEL is caught in onStartCommand, so it
 * reaches a download that is queued or running.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.oblalix.djintoyourarms.djremix.rizkilancar.extra.";
    private static final String BROADCAST = "com.oblalix.djintoyourarms.djremix.rizkilancar.FileDownloader.broadcast.";
    static final String ACTION_CANCEL = "com.oblalix.djintoyourarms.djremix.rizkilancar.FileDownloader.action.CANCEL";

    /**
     * For each URI, the TIMESTAMP of its last CANCEL: a download requested before then is dropped.
     */
    private final Map<String, Long> cancelledAt = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.hasExtra(EXTRA + "FROM_URI")) {
            // A cancel with no TIMESTAMP is stored as Long.MAX_VALUE, so it drops every request
            // for that URI, whenever that request was made.
            cancelledAt.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
        }
        // The cancel intent still goes into the worker queue; onHandleIntent ignores it there.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelled = cancelledAt.get(request.getStringExtra(EXTRA + "FROM_URI"));
        // With a cancel at 500, a request stamped 400 is dropped and one stamped 600 runs. A
        // request with no TIMESTAMP counts as 0, so any recorded cancel catches it.
        return cancelled != null && cancelled >= request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    private static Intent result(String name, Intent request) {
        // Copies all of the request's extras, so every receiver gets FROM_URI, TO_PATH and the
        // other extras without extra lookups.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }

        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        File part = new File(target.getPath() + ".part");
        // A request that was cancelled before it ran never connects and goes straight to the
        // CANCELLED branch.
        boolean cancelled = isCancelled(intent);
        HttpURLConnection connection = null;
        try {
            if (!cancelled) {
                broadcast(result("DOWNLOADING", intent));
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
                int code = connection.getResponseCode();
                // Any status outside 200 to 299, a 404 for instance, becomes an IOException and
                // therefore an ERROR broadcast.
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " for " + fromUri);
                }
                String type = connection.getContentType();
                List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Only the media type is compared: "text/html; charset=utf-8" becomes "text/html".
                // A missing Content-Type or a missing list skips this check.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                    throw new IOException("Unacceptable type " + type + " for " + fromUri);
                }
                // This is -1 when the server sends no length, and it is passed on as TOTAL_BYTES
                // unchanged.
                long totalBytes = connection.getContentLengthLong();
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    long progressBytes = 0;
                    // The loop ends at end of stream or after the chunk during which a cancel
                    // arrived. The cancel is checked again after every write and PROGRESS
                    // broadcast.
                    for (int n; !cancelled && (n = in.read(buffer)) > 0; cancelled = isCancelled(intent)) {
                        out.write(buffer, 0, n);
                        progressBytes += n;
                        broadcast(result("PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                    }
                }
            }
            if (cancelled) {
                // On cancel only the .part file is removed, and the target path is never touched.
                part.delete();
                broadcast(result("CANCELLED", intent));
            } else if (part.renameTo(target)) {
                broadcast(result("DOWNLOADED", intent));
            } else {
                // A failed rename is reported as ERROR by the catch below.
                throw new IOException("Unable to rename " + part + " to " + target);
            }
        } catch (IOException e) {
            // Covers HTTP, content type, stream and rename failures alike. The exception's message
            // goes out as ERROR_MESSAGE.
            part.delete();
            broadcast(result("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            // Only a connection that was opened is disconnected, on every path out.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
