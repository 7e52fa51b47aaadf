package com.mivorio.dev572857.app607068;

/** What a playlist manager last did. Stored by name, so the names must not change. */
public enum PlaylistStatus {
    /**
     * Reordering these values does not affect stored names, but renaming one does.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
