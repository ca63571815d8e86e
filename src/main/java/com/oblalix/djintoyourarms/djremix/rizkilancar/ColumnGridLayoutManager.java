/*
 * A grid layout manager that can widen or narrow its column count to match the RecyclerView's
 * actual width. It works from a given column count and, when GridSettings turns auto columns on, a
 * preferred grid width. The count is computed when the manager is attached. If the view has no
 * width yet, a one-shot global layout listener computes it again after layout. The given count
 * lives in columns, while the computed count is applied straight to the superclass.
 */
package com.oblalix.djintoyourarms.djremix.rizkilancar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columns;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
    }

    /**
     * Returns defaultCols unless the view is attached, laid out and set to auto columns. For
     * example, with width 1080, preferred grid width 600 and 2 default columns, the target is 300
     * px per column. Differences fall 240, 60, 30 for 2 to 4 columns, then rise to 84 at 5, so the
     * result is 4.
     */
    protected final int computeSpanCount(int defaultCols) {

        RecyclerView recyclerView = this.recyclerViewRef.get();

        if (recyclerView != null) {
            if (recyclerView.getWidth() == 0) {
                // Not laid out yet, recompute once the view has a width
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            } else {

                Context context = recyclerView.getContext();

                if (GridSettings.isAutoColumns(context)) {

                    int recWidth = recyclerView.getWidth();
                    int prefColWidth = GridSettings.getPreferredGridWidth(context) / defaultCols;
                    int bestCols = defaultCols;
                    int bestColsDiff = Integer.MAX_VALUE;
                    int lastColsDiff = Integer.MAX_VALUE;
                    // Pick the column count whose width is closest to the preferred one
                    for (int cols = defaultCols; cols < defaultCols + 9; ++cols) {
                        int colWidth = recWidth / cols;
                        int colsDiff = Math.abs(colWidth - prefColWidth);
                        if (colsDiff < bestColsDiff) {
                            bestCols = cols;
                            bestColsDiff = colsDiff;
                        } else if (colsDiff > lastColsDiff) {
                            break;
                        }
                        lastColsDiff = colsDiff;
                    }

                    return bestCols;
                } else {
                    return defaultCols;
                }
            }
        }

        return defaultCols;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        this.recyclerViewRef = new WeakReference<>(recyclerView);

        // The chosen count bypasses setSpanCount, so columns keeps the given count that each
        // computation starts from.
        super.setSpanCount(computeSpanCount(columns));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        // Dropping the reference makes later computations fall back to the given count.
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Public calls record the given count as the base for later auto computations.
     */
    @Override
    public void setSpanCount(int columns) {
        super.setSpanCount(columns);

        this.columns = columns;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first, so it runs once per registration. The pre-Jelly
            // Bean method name is used on older platforms.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Compute the new span count now that the view has a width
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columns));
        }
    }
}
