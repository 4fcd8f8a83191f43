/*
 * Each working state (LOADING, EXPANDING, SAVING) is followed by outcome states of its own
 * request; UNKNOWN comes before any request.
 */
package com.evravel.djopusterbaruoffline;

/**
 * The steps of a playlist manager's load, expand and save requests. The managers store the name
 * in preferences and send it in their broadcasts, so the names must stay as they are.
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
