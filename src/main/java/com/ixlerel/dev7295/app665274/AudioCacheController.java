/*
 * Declares the callback that hears each change of a cached track's status, keyed by its URI.
 */
package com.ixlerel.dev7295.app665274;

/**
 * What the offline cache reports to those who watch it.
 */
public interface AudioCacheController {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
