package com.zalrodor.common.adapters;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows the given empty view while the adapter has no items and hides it otherwise, after every
 * change of the data. The view may be null.
 */
public abstract class EmptyViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final View emptyView;

    public EmptyViewAdapter(@Nullable View emptyView) {
        this.emptyView = emptyView;
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateEmptyView();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateEmptyView();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateEmptyView();
            }
        });
    }

    private void updateEmptyView() {
        if (emptyView != null) emptyView.setVisibility(getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }
}
