package com.ixlerel.dev7295.app665274;

/**
 * The type of the activity's cacheWatcher field, which nothing else uses.
 */
public class CacheWatcher {
}
