/*
 * A GridLayoutManager that, on large screens, changes the number of columns so that each column's
 * width comes close to the reference width divided by the base span count. setSpanCount records
 * the base count, and the count computed from it is applied through super.setSpanCount when the
 * manager is attached to a RecyclerView. If the view has no width yet, a one-shot global layout
 * listener repeats the calculation after layout.
 */
package com.velnovex.SmileJuiceWRLDSongsOffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so a detached RecyclerView is not held by the manager; cleared again in
     * onDetachedFromWindow.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    // Picks the span count (from spanCount up to spanCount + 8) whose column width
    // is closest to the reference column width.
    protected final int calculateSpanCount(int spanCount) {
        int newCount = spanCount;
        RecyclerView recyclerView = this.recyclerRef.get();
        if (recyclerView != null) {
            // A width of 0 means the view is not laid out yet; the listener recomputes after
            // layout, and until then the base count is returned.
            if (recyclerView.getWidth() == 0) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            } else {
                float desiredColumnWidth = -1f;
                Context context = recyclerView.getContext();
                if (ScreenUtils.isLargeScreen(context)) {
                    int rangeSize = 8;
                    int viewWidth = recyclerView.getWidth();
                    // Example: reference width 1200 and base 3 give a target of 400. With
                    // viewWidth 1800, counts 3, 4 and 5 give widths 600, 450 and 360 with residues
                    // 200, 50 and 40; count 6 gives 300 with residue 100, a rise, so the loop
                    // stops and 5 is chosen.
                    desiredColumnWidth = ScreenUtils.getReferenceWidth(context) / spanCount;
                    int bestSpanCount = newCount;
                    int bestResidue = Integer.MAX_VALUE;
                    int previousResidue = Integer.MAX_VALUE;
                    for (int i = 0; i <= rangeSize; i++) {
                        int newSpanCount = spanCount + i;
                        int newColumnWidth = viewWidth / newSpanCount;
                        int newResidue = Math.abs(newColumnWidth - (int) desiredColumnWidth);
                        if (newResidue < bestResidue) {
                            bestResidue = newResidue;
                            bestSpanCount = newSpanCount;
                        } else if (newResidue > previousResidue) {
                            break;
                        }
                        previousResidue = newResidue;
                    }
                    newCount = bestSpanCount;
                } else {
                    recyclerView.getWidth();
                }
            }
        }
        return newCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerRef = new WeakReference<>(view);
        // Starts from the base count rather than the current one, so repeated attaches do not
        // build on earlier results.
        super.setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // A count set from outside becomes the base that calculateSpanCount starts from; the
        // counts that it computes are applied through super.setSpanCount and leave the base alone.
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Remove the listener
            // removeGlobalOnLayoutListener is the only form before Jelly Bean. Removing the
            // listener first makes it run once per registration.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Update the span count
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
