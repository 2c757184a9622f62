/*
 * Lists the stages of loading, expanding and saving a playlist together with their outcomes;
 * renaming a constant changes the names that are stored and broadcast.
 */
package com.mivorio.dev316020.app332983;

/** A playlist manager's state, stored and broadcast by name(). */
enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
