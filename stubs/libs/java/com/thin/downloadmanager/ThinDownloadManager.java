// Stand-in for ThinDownloadManager: real HTTP downloads to the destination file on worker threads.
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThinDownloadManager {
    private static final int ERROR_IO = 1001;
    private static final int ERROR_CANCELLED = 1002;
    private static final int CANCELLED = -1;

    private final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<DownloadRequest> active = ConcurrentHashMap.newKeySet();
    private final AtomicInteger nextId = new AtomicInteger(1);

    /** Queues the download and returns its id. */
    public int add(DownloadRequest request) {
        int id = nextId.getAndIncrement();
        active.add(request);
        executor.execute(() -> {
            run(request);
            active.remove(request);
        });
        return id;
    }

    /** Stops every queued and running download; each reports ERROR_CANCELLED. */
    public void cancelAll() {
        for (DownloadRequest request : active) {
            request.cancelled = true;
        }
    }

    public void release() {
        cancelAll();
        executor.shutdown();
    }

    private void run(DownloadRequest request) {
        File destination = new File(request.destinationUri.getPath());
        int status;
        while (true) {
            try {
                status = fetch(request, destination);
                break;
            } catch (IOException e) {
                destination.delete();
                if (request.cancelled || !request.retryPolicy.retry()) {
                    fail(request, request.cancelled ? ERROR_CANCELLED : ERROR_IO, e.toString());
                    return;
                }
            }
        }
        if (status == CANCELLED) {
            destination.delete();
            fail(request, ERROR_CANCELLED, "Download cancelled");
        } else if (status / 100 != 2) {
            fail(request, status, "HTTP " + status + " from " + request.uri);
        } else {
            mainHandler.post(() -> request.listener.onDownloadComplete(request));
        }
    }

    /** Returns the HTTP status, or CANCELLED if the request was cancelled on the way. */
    private int fetch(DownloadRequest request, File destination) throws IOException {
        if (request.cancelled) {
            return CANCELLED;
        }
        HttpURLConnection connection =
                (HttpURLConnection) new URL(request.uri.toString()).openConnection();
        try {
            int timeout = request.retryPolicy.getCurrentTimeout();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                return status;
            }
            long total = connection.getContentLengthLong();
            long done = 0;
            int lastProgress = -1;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(destination)) {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (request.cancelled) {
                        return CANCELLED;
                    }
                    out.write(buffer, 0, read);
                    done += read;
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        long downloaded = done;
                        mainHandler.post(() -> request.listener.onProgress(request, total,
                                downloaded, progress));
                    }
                }
            }
            return status;
        } finally {
            connection.disconnect();
        }
    }

    private void fail(DownloadRequest request, int code, String message) {
        mainHandler.post(() -> request.listener.onDownloadFailed(request, code, message));
    }
}
