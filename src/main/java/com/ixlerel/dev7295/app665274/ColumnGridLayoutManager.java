/*
 * Extends the support grid layout manager. In landscape it picks a column count whose width is
 * close to the portrait width divided by the requested count; in portrait it keeps the requested
 * count. The count is computed on attach, and if the RecyclerView has no width yet, a one-shot
 * global layout listener repeats the computation after layout.
 */
package com.ixlerel.dev7295.app665274;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends android.support.v7.widget.GridLayoutManager {

    /**
     * Weak, so the manager does not keep the view alive; while it is empty, computeSpanCount
     * returns the requested count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * The requested count, which each computation starts from.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context,
                                   int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountListener
            implements
                ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView rv;

        public SpanCountListener(RecyclerView rv) {
            this.rv = rv;
        }

        /**
         * Removes itself first, so it runs once, then calls super.setSpanCount, which leaves the
         * requested count unchanged.
         */
        @Override
        public final void onGlobalLayout() {
            View target = rv;
            if (Build.VERSION.SDK_INT < 16) {
                target.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView rv = recyclerViewRef.get();
        if (rv == null)
            return spanCount;

        // A width of 0 means the view has not been laid out yet, so the requested count is used
        // until the listener fires.
        if (rv.getWidth() == 0) {
            rv
                    .getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountListener(rv));
            return spanCount;
        }

        Context context = rv.getContext();

        if (DisplayUtils.isLandscape(context)) {
            // Pick the span count whose column width is closest to the reference column width
            int availableWidth = rv.getWidth();
            // With portrait width 1080 and count 3 the target is 360; at width 1920, 3 columns
            // give 640 (diff 280), 4 give 480 (120), 5 give 384 (24) and 6 give 320 (40), so the
            // loop stops and picks 5.
            int targetWidth = DisplayUtils.getPortraitWidth(context) / spanCount;

            int currentDiff = Integer.MAX_VALUE;
            int previousDiff = currentDiff;
            int currentSpanCount = spanCount;
            // Tries at most nine counts, from the requested count to that count plus 8, and stops
            // at the first that is worse; a tie neither updates nor stops. The requested count is
            // the first divisor, so it must be at least 1.
            for (int i = 0; i < 9; i++) {
                int newSpanCount = spanCount + i;
                int newWidth = availableWidth / newSpanCount;
                currentDiff = Math.abs(newWidth - targetWidth);
                if (currentDiff < previousDiff) {
                    previousDiff = currentDiff;
                    currentSpanCount = newSpanCount;
                } else {
                    if (currentDiff > previousDiff) {
                        break;
                    }
                }
            }
            spanCount = currentSpanCount;
        } else {
            return spanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Set before computing, since computeSpanCount reads the view through it.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // The computed count is not recorded, so each recompute starts from the given count.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
            android.support.v7.widget.RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared, so later computations return the requested count.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Records the given count, which each recompute starts from.
        this.spanCount = spanCount;
    }
}
