/*
 * The statuses fall into three groups: loading and its outcomes, expanding and its outcomes, and
 * saving and its outcomes, plus UNKNOWN.
 */
package com.mivorio.dev662530.app753284;

/**
 * Where a playlist manager is in loading, expanding or saving its playlist; kept in preferences by name.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
