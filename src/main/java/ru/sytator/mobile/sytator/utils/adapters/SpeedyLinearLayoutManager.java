/*
 * Changes only smooth scrolling: each request builds a new LinearSmoothScroller whose time per
 * pixel is MILLISECONDS_PER_INCH divided by the screen density, then starts it. Layout and
 * measuring stay those of LinearLayoutManager.
 */
package ru.sytator.mobile.sytator.utils.adapters;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager whose RecyclerView.smoothScrollToPosition runs faster than the default
 * (5 ms per inch instead of 25), so long event lists reach their target quickly.
 */
public class SpeedyLinearLayoutManager extends LinearLayoutManager {
    /**
     * Milliseconds per inch of scrolled distance; a smaller value gives a faster scroll.
     */
    private static final float MILLISECONDS_PER_INCH = 5f;

    public SpeedyLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller linearSmoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // At 480 dpi this is 5 / 480, about 0.0104 ms per pixel, so 1000 pixels take about
                // 11 ms.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }
}
