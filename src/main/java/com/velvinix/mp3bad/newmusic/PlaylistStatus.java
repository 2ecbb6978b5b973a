/*
 * Status constants grouped into loading, expanding and saving phases, plus UNKNOWN.
 */
package com.velvinix.mp3bad.newmusic;

/** The playlist managers' states: kept by name in their preferences and sent as the STATUS extra. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
