/*
 * The states a playlist manager reports while it loads, expands and saves its playlist file.
 */
package com.ixlerel.dev7295.app665274;

/**
 * What a playlist manager last did with its playlist file; it is stored and broadcast by name.
 */
public enum PlaylistStatus {
  UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
  EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
