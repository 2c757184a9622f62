package com.mivorio.dev316020.app332983;

/**
 * A {@link Cancellable} handle.
 */
public interface CancellableFuture extends Cancellable {
}
