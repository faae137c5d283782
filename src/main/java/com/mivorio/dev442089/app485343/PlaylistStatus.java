/*
 * Names the loading, expanding and saving states of a playlist; renaming a constant leaves earlier
 * stored names matching none.
 */
package com.mivorio.dev442089.app485343;

/**
 * The state of a PlaylistManager, which keeps it in its preferences by name().
 */
public enum PlaylistStatus {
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
