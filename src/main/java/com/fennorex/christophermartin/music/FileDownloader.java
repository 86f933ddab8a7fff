/*
 * Handles one download per queued intent on the service's worker thread. It opens the connection,
 * checks the status code and MIME type, then streams the body to the target file while
 * broadcasting progress. Every failure along the way, including a malformed URL, a reply outside
 * 2xx or a refused type, is an IOException. Each one ends in the ERROR broadcast and the deletion
 * of the target file.
 */
package com.fennorex.christophermartin.music;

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

/**
 * Fetches extra.FROM_URI by HTTP GET, sending extra.ACCEPT_HEADER, into extra.TO_PATH.  Broadcasts
 * DOWNLOADING, PROGRESS (extra.PROGRESS_BYTES, extra.TOTAL_BYTES) and DOWNLOADED; a failed status
 * or a MIME type in extra.UNACCEPTABLE_MIME_TYPES gives ERROR with extra.ERROR_MESSAGE and leaves
 * no file.  Each broadcast carries the extras it was started with.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.example.player.music.extra.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            // Integer division keeps only the status class: 200 and 206 give 2 and pass, while 304
            // gives 3 and fails.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            final String contentType = connection.getContentType();
            // The type is cut at the first ';', trimmed and lowercased, so "text/html;
            // charset=UTF-8" becomes "text/html", and a missing header gives "". The list is
            // matched exactly, so its entries must be lowercase.
            final String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            final List<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType);
            }
            // getContentLength returns -1 when the length is unknown, and that -1 is then sent as
            // TOTAL_BYTES.
            final long total = connection.getContentLength();
            broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADING"));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[65536];
                long downloaded = 0;
                // One PROGRESS broadcast is sent per read of up to 65536 bytes, and PROGRESS_BYTES
                // is the running total.
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    final Intent progress = broadcast(intent, "PROGRESS");
                    progress.putExtra(EXTRA + "PROGRESS_BYTES", downloaded);
                    progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                    broadcastManager.sendBroadcast(progress);
                }
            }
            broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADED"));
        } catch (IOException e) {
            // Deleted on any failure, so a file that already sat at TO_PATH is removed even when
            // the failure came before writing began.
            file.delete();
            final Intent error = broadcast(intent, "ERROR");
            error.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            broadcastManager.sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // a broadcast of what with the extras of request
    private static Intent broadcast(final Intent request, final String what) {
        final Intent intent = new Intent("com.example.player.music.FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }
}
