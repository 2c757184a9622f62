package com.mivorio.dev316020.app332983;

/**
 * Receives byte counts during a transfer and decides, on each poll, whether it should stop.
 */
public interface ByteProgressListener {
    // Keep adding incremental changes (i.e. this is the total number of bytes since the last call)
    void addBytes(long length);

    // Notify whether to continue processing, or whether the job is finished
    boolean isFinished(long contentLength);
}
