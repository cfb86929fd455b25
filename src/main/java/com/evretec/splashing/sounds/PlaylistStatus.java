package com.evretec.splashing.sounds;

/** The playlist manager's last status, as stored and broadcast by name. */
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
