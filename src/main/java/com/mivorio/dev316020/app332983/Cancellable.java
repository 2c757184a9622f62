package com.mivorio.dev316020.app332983;

/**
 * Something that can be cancelled.
 */
public interface Cancellable {
    /**
     * Attempt to cancel execution of the task.
     *
     * @param mayInterruptIfRunning <tt>true</tt> if the thread executing this task should
     * be interrupted; otherwise, in-progress tasks are allowed to complete.
     * @return <tt>false</tt> if the task could not be cancelled,
     * typically because it has already completed normally;
     * <tt>true</tt> otherwise.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
