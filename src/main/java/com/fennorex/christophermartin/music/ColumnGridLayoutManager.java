package com.fennorex.christophermartin.music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Extends GridLayoutManager to handle orientation changes and resizing of the recycler view
 * containing the grid items
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    // The span count most recently set on this layout manager
    protected int spanCount;
    /**
     * A weak reference, so the layout manager does not keep a detached RecyclerView alive. It is
     * empty before attach and after detach, and then computeSpanCount returns its argument
     * unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    // Recalculate the span count based on the available width in the app's view window
    protected final int computeSpanCount(int spanCount) {
        RecyclerView view = recyclerViewRef.get();
        if (view == null) return spanCount;
        // Width is 0 before the first layout pass. A listener recomputes once the width is known,
        // and each call made while the width is 0 adds another listener, which removes itself
        // after one run.
        if (view.getWidth() == 0) {
            // Wait until the horizontal dimension has been determined
            view.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(view));
            return spanCount;
        }
        Context context = view.getContext();
        int newSpanCount;
        if (DisplayUtils.isTablet(context)) {
            // On tablet devices, find the span count which yields grid item widths that
            // most closely match the display width divided by the requested span count
            final int targetWidth = DisplayUtils.getDisplayWidth(context) / spanCount;
            newSpanCount = spanCount;
            int previousDifference = Integer.MAX_VALUE;
            final int iterations = 9;
            for (int i = 0; i < iterations; i++) {
                int candidateSpanCount = spanCount + i;
                int candidateWidth = view.getWidth() / candidateSpanCount;
                int difference = Math.abs(candidateWidth - targetWidth);
                if (difference < previousDifference) {
                    newSpanCount = candidateSpanCount;
                    previousDifference = difference;
                } else if (difference > previousDifference) {
                    // We've hit a minimum on the difference plot, so quit and return it
                    break;
                }
            }
        } else {
            // On other devices, keep the requested span count
            return spanCount;
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The field mirrors every setSpanCount call, so recalculation starts from the last
        // computed count, not the constructor's value. It has no initializer that would overwrite
        // a value set while the superclass constructor runs.
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener is removed before recomputing so it runs only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Assumes the RecyclerView still uses a GridLayoutManager; any other layout manager
            // throws ClassCastException.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
