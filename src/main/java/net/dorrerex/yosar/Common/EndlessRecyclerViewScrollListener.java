/*
 * Drives paging in a RecyclerView. On each scroll callback, including the zero-delta ones after a
 * layout pass, it compares the last visible position with the item count. When that position comes
 * within the five-item threshold, it calls the subclass's onLoadMore with the next page number. A
 * loading flag blocks further requests until the adapter's item count grows, and a shrinking count
 * resets paging to the starting page.
 */
package net.dorrerex.yosar.Common;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Adds the ability to load more items when scrolling done
 */

public abstract class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {

    RecyclerView.LayoutManager layoutManager;
    private int visibleThreshold = 5;
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * It starts true so that the first item count seen is recorded as already loaded before any
     * page is requested.
     */
    private boolean loading = true;
    private int startingPageIndex = 0;

    public EndlessRecyclerViewScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int lastVisibleItemPosition = 0;
        int totalItemCount = layoutManager.getItemCount();
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            lastVisibleItemPosition = findMax(lastVisibleItemPositions);
        } else if (layoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        // A drop in item count means the list was replaced, so paging restarts. An empty list also
        // re-arms loading, so the next non-empty count is accepted as the first page.
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }

        // The request issued earlier counts as finished only once the count rises past the last
        // recorded value. Until then, scrolling never requests the same page twice.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // Example: with 20 items and last visible position 16, 16 + 5 = 21 > 20, so page 1 is
        // requested. At position 15, 20 is not greater than 20, and nothing happens.
        if (!loading && (lastVisibleItemPosition + visibleThreshold) > totalItemCount) {
            currentPage++;
            onLoadMore(currentPage, totalItemCount, view);
            loading = true;
        }
    }

    // returns the maximum element from this list
    public int findMax(int[] lastVisibleItemPositions) {
        // The maximum is seeded from the first element rather than kept at 0, so an array of only
        // -1 positions yields -1, while an empty array yields 0.
        int max = 0;
        for (int i = 0; i < lastVisibleItemPositions.length; i++) {
            if (i == 0) {
                max = lastVisibleItemPositions[i];
            } else if (lastVisibleItemPositions[i] > max) {
                max = lastVisibleItemPositions[i];
            }
        }
        return max;
    }

    /**
     * The page number arrives already incremented, so with starting index 0 the first call gets
     * page 1, along with the item count at the moment of the request.
     */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
