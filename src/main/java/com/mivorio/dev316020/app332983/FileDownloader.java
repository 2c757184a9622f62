/*
 * A started, unbound service that runs download jobs on one worker thread and reports each job's
 * progress through broadcasts limited to this package. onStartCommand queues at most one job per
 * URI and records it in jobs. The worker runs download, removes the job, then posts a check to the
 * main thread that stops the service once no jobs remain. Cancelling sets the tracker's finished
 * flag, which download reads before connecting and after every chunk.
 */
package com.mivorio.dev316020.app332983;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one URI (extra FROM_URI) to a file (extra TO_PATH), one job after the other on a
 * worker thread, and broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR for it.
 * The file is written as TO_PATH.part and renamed when complete, so a file at TO_PATH is whole.
 * The action CANCEL (extra FROM_URI) stops that URI's job, queued or running.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.mivorio.dev316020.app332983.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.mivorio.dev316020.app332983.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mivorio.dev316020.app332983.extra.";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * One thread, so jobs run strictly in arrival order and the per-job state such as lastProgress
     * is touched by one job at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Created with the service on the main thread, so its posted checks run there.
     */
    private final Handler handler = new Handler();
    /** The queued and the running job of each URI; a URI asked for again is not queued twice. */
    private final Map<String, DownloadTracker> jobs = new HashMap<String, DownloadTracker>();
    /**
     * stopSelf(int) stops the service only if no later start has arrived, so a request made after
     * the empty check keeps it alive.
     */
    private int lastStartId;
    private long lastProgress;

    public FileDownloader() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // jobs is shared by the main thread and the worker, so every read and write holds its
        // lock.
        synchronized (jobs) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                DownloadTracker tracker = jobs.get(fromUri);
                // A cancel for a URI with no job does nothing. A job still waiting in the queue
                // sees the flag before connecting and ends as CANCELLED.
                if (tracker != null) {
                    tracker.finished = true;
                }
            } else if (fromUri != null && !jobs.containsKey(fromUri)) {
                // Reached only when no job for this URI is queued or running; a repeat request is
                // dropped along with its TO_PATH and other extras.
                final DownloadTracker tracker = new DownloadTracker(this, fromUri);
                jobs.put(fromUri, tracker);
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        download(intent, tracker);
                        synchronized (jobs) {
                            // Removed only after download returns, so the same URI can be queued
                            // again once its result has been broadcast.
                            jobs.remove(fromUri);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (jobs) {
                                    // If another job was queued meanwhile, the map is not empty
                                    // and the service keeps running.
                                    if (jobs.isEmpty()) {
                                        stopSelf(lastStartId);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (jobs) {
            for (DownloadTracker tracker : jobs.values()) {
                // Flags every job. shutdown() still runs the jobs already queued, and each one
                // sees the flag and ends with a CANCELLED broadcast instead of downloading.
                tracker.finished = true;
            }
        }
        worker.shutdown();
    }

    /** Called by the job's DownloadTracker after each chunk, on the worker thread. */
    void onProgress(String fromUri, long contentLength, long byteCount) {
        long now = SystemClock.uptimeMillis();
        // At most one PROGRESS every 500 ms, except that the chunk reaching contentLength always
        // reports. getContentLength() gives -1 for an unknown length, and then that exception
        // never applies.
        if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS || byteCount == contentLength) {
            lastProgress = now;
            Intent broadcast = broadcast("PROGRESS", fromUri);
            broadcast.putExtra(EXTRA + "CONTENT_LENGTH", contentLength);
            broadcast.putExtra(EXTRA + "BYTE_COUNT", byteCount);
            sendBroadcast(broadcast);
        }
    }

    private Intent broadcast(String name, String fromUri) {
        Intent broadcast = new Intent(BROADCAST + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.setPackage(getPackageName());
        broadcast.putExtra(EXTRA + "FROM_URI", fromUri);
        return broadcast;
    }

    private void download(Intent intent, DownloadTracker tracker) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // Every outcome ends with part.delete(). After a successful rename the .part file is gone;
        // otherwise the partial file is removed.
        File part = new File(toPath + ".part");
        Intent result;
        HttpURLConnection connection = null;
        try {
            if (tracker.finished) {
                throw new InterruptedException();
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any non-2xx status (404 / 100 is 4) becomes an ERROR carrying the code and response
            // message.
            if (code / 100 != 2) {
                throw new IOException(getString(R.string.download_http_error, code, connection.getResponseMessage()));
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are stripped and the type lowercased before matching, so "Text/HTML;
            // charset=UTF-8" becomes "text/html". A missing Content-Type or a missing list skips
            // the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.replaceAll(";.*", "").trim().toLowerCase())) {
                throw new IOException(getString(R.string.download_not_audio, type));
            }
            // DOWNLOADING is sent only after the status and type checks pass, so a rejected URI
            // goes straight to ERROR.
            Intent downloading = broadcast("DOWNLOADING", fromUri);
            downloading.putExtra(EXTRA + "TO_PATH", toPath);
            sendBroadcast(downloading);

            long contentLength = connection.getContentLength();
            // Backdating by one interval lets the first onProgress call broadcast at once.
            lastProgress = SystemClock.uptimeMillis() - PROGRESS_INTERVAL_MILLIS;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) != -1; ) {
                    out.write(chunk, 0, n);
                    tracker.addBytes(n);
                    // A true result abandons the copy, and the job ends as CANCELLED.
                    if (tracker.isFinished(contentLength)) {
                        throw new InterruptedException();
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(new File(toPath))) {
                // A failed rename reports only the target path as its message.
                throw new IOException(toPath);
            }
            result = broadcast("DOWNLOADED", fromUri);
            result.putExtra(EXTRA + "TO_PATH", toPath);
            result.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        } catch (InterruptedException e) {
            result = broadcast("CANCELLED", fromUri);
        } catch (IOException e) {
            result = broadcast("ERROR", fromUri);
            // getMessage() may be null, so toString() at least supplies the exception class.
            result.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        part.delete();
        // Sent last, after the connection is closed and the .part file deleted.
        sendBroadcast(result);
    }
}
