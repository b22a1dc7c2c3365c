// Stand-in for RecyclerRefreshLayout (com.dinuscxj.refresh, pull-to-refresh layout, not served):
// the states RecyclerRefreshLayout reports to its refresh view. The View given to
// RecyclerRefreshLayout.setRefreshView must implement this (ru.sytator.mobile.sytator.custom.RefreshView does).
package com.dinuscxj.refresh;

public interface IRefreshStatus {
    /** Back to the idle look (nothing pulled, not refreshing). */
    void reset();

    /** The refresh has started; show the running indicator. */
    void refreshing();

    /** The refresh has ended (setRefreshing(false)); reset() follows. */
    void refreshComplete();

    /** Pulled, but not yet far enough: letting go now refreshes nothing. */
    void pullToRefresh();

    /** Pulled far enough: letting go now starts a refresh. */
    void releaseToRefresh();

    /**
     * The pull so far: pullDistance in pixels, pullProgress its share of the distance that
     * starts a refresh (may exceed 1.0f).
     */
    void pullProgress(float pullDistance, float pullProgress);
}
