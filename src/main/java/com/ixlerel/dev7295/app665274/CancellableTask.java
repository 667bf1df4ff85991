/*
 * In CancelSignal, cancel() is one-way and isCancelled() reports it.
 */
package com.ixlerel.dev7295.app665274;

/**
 * A step that another thread may ask to stop.
 */
public interface CancellableTask {
    void cancel();

    boolean isCancelled();
}
