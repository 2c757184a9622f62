/*
 * Progress listener for a FileDownloader. addBytes keeps a running total of bytes, and each
 * isFinished call made while not finished forwards the source URI, the content length and that
 * total to onProgress.
 */
package com.mivorio.dev316020.app332983;

final class DownloadTracker implements ByteProgressListener {
    /**
     * Volatile, so a value written on another thread is seen by the next isFinished call.
     */
    volatile boolean finished;
    final FileDownloader downloader;
    private String fromUri;
    private long byteCount;

    DownloadTracker(FileDownloader pDownloader, String pFromUri) {
        downloader = pDownloader;
        fromUri = pFromUri;
    }

    @Override
    public final boolean isFinished(long contentLength) {
        if (!finished) {
            // Report progress so long as we haven't finished
            downloader.onProgress(fromUri, contentLength, byteCount);
        }

        return finished;
    }

    @Override
    public final void addBytes(long length) {
        // Keep track of total bytes downloaded
        byteCount += length;
    }
}
