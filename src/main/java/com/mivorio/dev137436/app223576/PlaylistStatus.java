package com.mivorio.dev137436.app223576;

/**
 * What the playlist manager last did, kept in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Load outcomes come first, then expand, then save, each with its error outcome.
     */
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
