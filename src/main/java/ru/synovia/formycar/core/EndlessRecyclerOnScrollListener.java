package ru.synovia.formycar.core;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore when the user scrolls within visibleThreshold items of the end. It does not
 * call it again until the item count grows.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {

    private int previousTotal = 0; // The total number of items in the dataset after the last load
    private boolean loading = true; // True if we are still waiting for the last set of data to load.
    private int visibleThreshold = 5; // The minimum amount of items to have below your current scroll position before loading more.
    int firstVisibleItem, visibleItemCount, totalItemCount;

    /**
     * Rises to 2 once the first items appear, so the first onLoadMore receives 2.
     */
    private int current_page = 1;

    private RecyclerView.LayoutManager mlayoutManager;
    public static String TAG = "EndlessRecyclerOnScrollListener";

    public EndlessRecyclerOnScrollListener(RecyclerView.LayoutManager mlayoutManager) {
        this.mlayoutManager = mlayoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = mlayoutManager.getItemCount();

        // With any other layout manager firstVisibleItem keeps its previous value, which starts at
        // 0.
        if (mlayoutManager instanceof GridLayoutManager)
            firstVisibleItem =
                    ((GridLayoutManager) mlayoutManager).findFirstVisibleItemPosition();
        else if (mlayoutManager instanceof LinearLayoutManager)
            firstVisibleItem =
                    ((LinearLayoutManager) mlayoutManager).findFirstVisibleItemPosition();


        // The dataset shrank or was reset
        if (totalItemCount <= previousTotal) {
            previousTotal = totalItemCount;
            // An empty list sets loading, so the next growth counts as a finished load.
            if (totalItemCount == 0) {
                loading = true;
            }
        }
        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;
            current_page++;
        }

        // With 30 items, 6 visible and the first visible at 20, 24 <= 25 triggers a load.
        if (!loading && (totalItemCount - visibleItemCount)
                <= (firstVisibleItem + visibleThreshold)) {
            // End has been reached
            onLoadMore(current_page);

            // Blocks further calls until totalItemCount grows past previousTotal.
            loading = true;
        }
    }

    public abstract void onLoadMore(int current_page);

}
