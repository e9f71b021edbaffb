package com.tallaren.laguindia;

/**
 * State of a playlist manager's last load, expand or save; stored by name.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, EXPANDING, SAVING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVED, ERROR_SAVING
}
