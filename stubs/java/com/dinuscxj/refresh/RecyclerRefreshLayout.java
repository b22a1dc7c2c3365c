// Stand-in for RecyclerRefreshLayout (com.dinuscxj.refresh, pull-to-refresh layout, not served):
// wraps one content view (a RecyclerView); pulling it down while it is scrolled to the top and
// letting go past the threshold starts a refresh: the refresh view (an IRefreshStatus) shows its
// running state and OnRefreshListener.onRefresh is called. setRefreshing(false) ends it.
package com.dinuscxj.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class RecyclerRefreshLayout extends FrameLayout {
    private static final float DRAG_RATE = 0.5f;
    private static final int REFRESH_DISTANCE_DP = 64;
    private static final int REFRESHING_OFFSET_DP = 16;

    public interface OnRefreshListener {
        void onRefresh();
    }

    /** NORMAL: the content moves down with the pull; PINNED / FLOAT: only the refresh view moves. */
    public enum RefreshStyle {
        NORMAL,
        PINNED,
        FLOAT
    }

    private final int touchSlop;
    private final float refreshDistance;
    private final float refreshingOffset;

    @Nullable
    private OnRefreshListener listener;
    @Nullable
    private View refreshView;
    private RefreshStyle refreshStyle = RefreshStyle.NORMAL;
    private boolean refreshing;

    private boolean dragging;
    private boolean pastThreshold;
    private float initialDownY;
    private float initialMotionY;

    public RecyclerRefreshLayout(@NonNull Context context) {
        this(context, null);
    }

    public RecyclerRefreshLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshDistance = REFRESH_DISTANCE_DP * density;
        refreshingOffset = REFRESHING_OFFSET_DP * density;
    }

    public void setOnRefreshListener(@Nullable OnRefreshListener listener) {
        this.listener = listener;
    }

    /** The view must implement IRefreshStatus; it replaces any earlier one. */
    public void setRefreshView(@NonNull View view, @NonNull ViewGroup.LayoutParams layoutParams) {
        if (!(view instanceof IRefreshStatus)) {
            throw new ClassCastException("The refresh view must implement IRefreshStatus");
        }
        if (refreshView != null) removeView(refreshView);
        refreshView = view;
        addView(view, new LayoutParams(layoutParams.width, layoutParams.height,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        view.setVisibility(refreshing ? VISIBLE : GONE);
        status().reset();
        if (refreshing) {
            status().refreshing();
            placeRefreshView(refreshingOffset);
        }
    }

    public void setRefreshStyle(@NonNull RefreshStyle refreshStyle) {
        this.refreshStyle = refreshStyle;
    }

    /** Shows or ends the running state; does not call the listener (a pull does). */
    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) return;
        this.refreshing = refreshing;
        dragging = false;
        if (refreshView == null) return;
        if (refreshing) {
            refreshView.setVisibility(VISIBLE);
            placeRefreshView(refreshingOffset);
            status().refreshing();
        } else {
            status().refreshComplete();
            finishPull();
        }
    }

    /** Whether a refresh is running (a test hook here). */
    public boolean isRefreshing() {
        return refreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canStartPull()) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialDownY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canStartPull() && !dragging) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialDownY = ev.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                startDragIfPulled(ev.getY());
                if (dragging) pull(Math.max(0f, (ev.getY() - initialMotionY) * DRAG_RATE));
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    float pulled = Math.max(0f, (ev.getY() - initialMotionY) * DRAG_RATE);
                    if (pulled >= refreshDistance) {
                        startRefreshFromPull();
                    } else {
                        finishPull();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    finishPull();
                }
                return true;
        }
        return true;
    }

    private boolean canStartPull() {
        View target = target();
        return isEnabled() && !refreshing && refreshView != null
                && target != null && !target.canScrollVertically(-1);
    }

    private void startDragIfPulled(float y) {
        if (!dragging && y - initialDownY > touchSlop) {
            dragging = true;
            pastThreshold = false;
            initialMotionY = initialDownY + touchSlop;
            refreshView.setVisibility(VISIBLE);
            status().pullToRefresh();
        }
    }

    private void pull(float pulled) {
        boolean past = pulled >= refreshDistance;
        if (past != pastThreshold) {
            pastThreshold = past;
            if (past) status().releaseToRefresh();
            else status().pullToRefresh();
        }
        status().pullProgress(pulled, pulled / refreshDistance);
        placeRefreshView(Math.min(pulled, refreshDistance));
        View target = target();
        if (refreshStyle == RefreshStyle.NORMAL && target != null) target.setTranslationY(pulled);
    }

    private void startRefreshFromPull() {
        refreshing = true;
        // The refresh view jumps straight to its running place and the content snaps back at once,
        // whereas the library animates both moves.
        placeRefreshView(refreshingOffset);
        View target = target();
        if (target != null) target.setTranslationY(0f);
        status().refreshing();
        if (listener != null) listener.onRefresh();
    }

    /**
     * Content and refresh view return to rest in one step and reset() follows at once, with no
     * animation back to the start as the library runs.
     */
    private void finishPull() {
        View target = target();
        if (target != null) target.setTranslationY(0f);
        if (refreshView != null) {
            refreshView.setTranslationY(0f);
            refreshView.setVisibility(GONE);
            status().reset();
        }
    }

    private void placeRefreshView(float offset) {
        if (refreshView != null) refreshView.setTranslationY(offset);
    }

    private IRefreshStatus status() {
        return (IRefreshStatus) refreshView;
    }

    /** The content: the first child that is not the refresh view. */
    @Nullable
    private View target() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != refreshView) return child;
        }
        return null;
    }
}
