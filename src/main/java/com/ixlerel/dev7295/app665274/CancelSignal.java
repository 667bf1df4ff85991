/*
 * The volatile field makes a cancel() on one thread visible to isCancelled() on another; nothing
 * resets it.
 */
package com.ixlerel.dev7295.app665274;

/**
 * A flag one thread raises and the thread doing the work reads.
 */
public class CancelSignal implements CancellableTask {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
