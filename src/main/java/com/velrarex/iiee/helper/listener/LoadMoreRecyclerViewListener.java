package com.velrarex.iiee.helper.listener;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore once when the list is scrolled to within a few rows of its end, and again only
 * after the list has grown. Call resetState when the list is reloaded or a load fails.
 */
public abstract class LoadMoreRecyclerViewListener extends RecyclerView.OnScrollListener {

    // Rows left below the last visible one when the next page is asked for
    private static final int VISIBLE_THRESHOLD = 3;
    private static final int STARTING_PAGE_INDEX = 0;

    private LinearLayoutManager mLayoutManager;
    private int mCurrentPage = STARTING_PAGE_INDEX;
    private int mPreviousTotalItemCount = 0;
    private boolean mLoading = true;

    public LoadMoreRecyclerViewListener(LinearLayoutManager layoutManager) {
        this.mLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(@NonNull RecyclerView view, int dx, int dy) {
        int totalItemCount = mLayoutManager.getItemCount();
        int lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition();

        // The list shrank, so it was replaced: start counting pages again
        if (totalItemCount < mPreviousTotalItemCount) {
            mCurrentPage = STARTING_PAGE_INDEX;
            mPreviousTotalItemCount = totalItemCount;
            mLoading = totalItemCount == 0;
        }

        // The page asked for has arrived
        if (mLoading && totalItemCount > mPreviousTotalItemCount) {
            mLoading = false;
            mPreviousTotalItemCount = totalItemCount;
        }

        if (!mLoading && lastVisibleItemPosition != RecyclerView.NO_POSITION
                && lastVisibleItemPosition + VISIBLE_THRESHOLD >= totalItemCount) {
            mCurrentPage++;
            mLoading = true;
            onLoadMore(mCurrentPage, totalItemCount, view);
        }
    }

    public void resetState() {
        mCurrentPage = STARTING_PAGE_INDEX;
        mPreviousTotalItemCount = 0;
        mLoading = true;
    }

    /**
     * page counts from 1 for the first page after the initial one; totalItemsCount is the number
     * of rows shown when the load was asked for.
     */
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
}
