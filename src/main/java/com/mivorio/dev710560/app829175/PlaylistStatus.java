/*
 * Values grouped by job (loading, expanding and saving), each with its in-progress state and its
 * outcomes, plus UNKNOWN.
 */
package com.mivorio.dev710560.app829175;

/**
 * The state of a playlist manager's last job, as stored by its setStatus.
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
