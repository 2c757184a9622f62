/*
 * The states such a task can be in, from not started through running to its outcome.
 */
package com.mivorio.dev316020.app332983;

/** The state of a playlist serializer or builder; CANCELLED may be set from another thread. */
enum TaskState {
    PENDING,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED
}
