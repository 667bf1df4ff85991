/*
 * Two plain constants with no data or behaviour of their own.
 */
package com.ixlerel.dev7295.app665274;

/**
 * How the player gets remote tracks: streamed, or played from the offline cache.
 */
public enum PlayerType {
  STREAM, CACHE
}
