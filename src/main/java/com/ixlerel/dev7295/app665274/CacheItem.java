/*
 * Mutable record with public fields that default to an empty filename, status NONE, not offline
 * and size 0; empty() returns a new instance on each call, so callers may change it.
 */
package com.ixlerel.dev7295.app665274;

/**
 * One track in the offline cache: the name of its file in the cache directory, its status, whether
 * the file is downloaded, and its size.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public String filename = "";
    public CacheStatus status = CacheStatus.NONE;
    public boolean availableOffline;
    public int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
