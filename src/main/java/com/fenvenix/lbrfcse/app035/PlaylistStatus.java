package com.fenvenix.lbrfcse.app035;

/**
 * The state of a playlist manager's last LOAD, EXPAND or SAVE request. The managers store it in
 * their preferences by name() and read it back with valueOf, so the names must not change.
 */
public enum PlaylistStatus {
    /** Nothing stored yet. */
    UNKNOWN,
    LOADING,
    /** The file was read and is younger than the maximum age. */
    FRESH,
    /** The file is older than the maximum age, or its time lies in the future. */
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
