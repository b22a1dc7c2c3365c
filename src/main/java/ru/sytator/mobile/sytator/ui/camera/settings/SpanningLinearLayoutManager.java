/*
 * Sizes every RecyclerView item to an equal share of the list's inner length along its
 * orientation. All three layout-params factories pass their result through spanLayoutSize.
 * checkLayoutParams rejects params whose size no longer equals the current share, which makes
 * RecyclerView rebuild them through those factories. The share comes from spanSize, which reads
 * the current size, padding and item count. It is 0 until the list is measured and has items, and
 * then params keep whatever size the parent class gave them.
 */
package ru.sytator.mobile.sytator.ui.camera.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * LinearLayoutManager that shares the list's width (or height, when vertical) equally among all
 * items, so the seven day tabs fill the row exactly.
 */
public class SpanningLinearLayoutManager extends LinearLayoutManager {

    public SpanningLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return spanLayoutSize(super.generateDefaultLayoutParams());
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return spanLayoutSize(super.generateLayoutParams(c, attrs));
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return spanLayoutSize(super.generateLayoutParams(lp));
    }

    /**
     * Params are rebuilt whenever their span no longer matches, e.g. after the list was resized.
     */
    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        // A span of 0 means no share can be worked out yet, so only the parent's own check applies
        // and existing params are kept.
        int span = spanSize(lp);
        if (span <= 0) {
            return super.checkLayoutParams(lp);
        }
        int size = getOrientation() == HORIZONTAL ? lp.width : lp.height;
        return super.checkLayoutParams(lp) && size == span;
    }

    private RecyclerView.LayoutParams spanLayoutSize(RecyclerView.LayoutParams lp) {
        int span = spanSize(lp);
        if (span > 0) {
            if (getOrientation() == HORIZONTAL) {
                lp.width = span;
            } else {
                lp.height = span;
            }
        }
        return lp;
    }

    /**
     * The item size: its equal share less its own margins along the row, or 0 while the list has
     * no size or no items yet.
     */
    private int spanSize(RecyclerView.LayoutParams lp) {
        boolean horizontal = getOrientation() == HORIZONTAL;
        int space = horizontal
                ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        if (space <= 0 || getItemCount() == 0) {
            return 0;
        }
        int margins = horizontal ? lp.leftMargin + lp.rightMargin : lp.topMargin + lp.bottomMargin;
        // Integer division drops the remainder: a 703 px row with 7 items and 4+4 px margins gives
        // 703/7 = 100, less 8, so 92 px per item, and 3 px stay unused. The max stops margins
        // larger than the share from giving a negative size.
        return Math.max(space / getItemCount() - margins, 0);
    }
}
