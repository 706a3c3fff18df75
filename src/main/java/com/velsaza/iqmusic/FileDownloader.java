/*
 * Downloads one request at a time on the IntentService worker thread. The body goes into a .part
 * file next to TO_PATH, with PROGRESS broadcasts at most every half second. The file is renamed to
 * TO_PATH only when complete. Any IOException on the way deletes the part file and ends in an
 * ERROR broadcast, including those thrown by the HTTP status and content type checks.
 */
package com.velsaza.iqmusic;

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

/**
 * Fetches FROM_URI over HTTP(S), asking for ACCEPT_HEADER, into TO_PATH. Answers DOWNLOADING,
 * PROGRESS, then DOWNLOADED, or ERROR with ERROR_MESSAGE for a failed fetch, an HTTP error or a
 * content type listed in UNACCEPTABLE_MIME_TYPES. Every answer carries the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * With this interval, a fetch whose copy lasts 2.2 s sends about four PROGRESS answers during
     * the copy, plus the final one.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500L;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * The request's extras go in first, so any extra of the same name in extras overrides them.
     */
    private void broadcast(Intent request, String action, Intent extras) {
        Intent localIntent = new Intent(action);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtras(request);
        if (extras != null) {
            localIntent.putExtras(extras);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        Intent extras = new Intent();
        extras.putExtra("com.example.iqmusic.extra.PROGRESS_BYTES", progress);
        extras.putExtra("com.example.iqmusic.extra.TOTAL_BYTES", total);
        broadcast(request, "com.example.iqmusic.FileDownloader.broadcast.PROGRESS", extras);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.example.iqmusic.extra.FROM_URI");
        String acceptHeader = intent.getStringExtra("com.example.iqmusic.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.iqmusic.extra.UNACCEPTABLE_MIME_TYPES");

        File file = new File(intent.getStringExtra("com.example.iqmusic.extra.TO_PATH"));
        // Written beside the target and renamed when complete, so a failure leaves no part of it.
        File partFile = new File(file.getPath() + ".part");

        // Sent before connecting, so receivers hear of the request even when it fails at once.
        broadcast(intent, "com.example.iqmusic.FileDownloader.broadcast.DOWNLOADING", null);

        HttpURLConnection connection = null;
        try {
            // A null or malformed FROM_URI throws MalformedURLException, an IOException, and ends
            // as ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }

            // getResponseCode sends the request, and any code of 400 or more is turned into an
            // IOException.
            int responseCode = connection.getResponseCode();
            if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }

            String contentType = connection.getContentType();
            // Only the media type before any parameters is compared, exactly as listed, so
            // "audio/mpeg; charset=x" is checked as "audio/mpeg".
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
            }

            // The result of mkdirs is not checked; a missing directory shows up as an IOException
            // from FileOutputStream.
            file.getParentFile().mkdirs();

            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES may be -1.
            long total = connection.getContentLength();
            long progress = 0;
            long lastProgressTime = System.currentTimeMillis();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                // read returns -1 only at the end of the stream, which ends the loop.
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // The clock starts before the stream opens, so the first PROGRESS may come
                    // less than 500 ms after the first byte.
                    if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = System.currentTimeMillis();
                        broadcastProgress(intent, progress, total);
                    }
                }
            } finally {
                // Closed before the rename so the file holds every byte written.
                out.close();
                in.close();
            }

            // A failed rename is raised as an IOException, so the catch deletes the part file.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file.getPath());
            }

            // A final PROGRESS always precedes DOWNLOADED, so receivers see the full byte count
            // even for a short fetch.
            broadcastProgress(intent, progress, total);
            broadcast(intent, "com.example.iqmusic.FileDownloader.broadcast.DOWNLOADED", null);
        } catch (IOException e) {
            // Only the part file is removed; an existing file at TO_PATH stays as it was.
            partFile.delete();

            Intent extras = new Intent();
            // toString gives the exception's class name with its message.
            extras.putExtra("com.example.iqmusic.extra.ERROR_MESSAGE", e.toString());
            broadcast(intent, "com.example.iqmusic.FileDownloader.broadcast.ERROR", extras);
        } finally {
            // The connection is released after success and failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
