package com.zalrodor.common.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrodor.common.interfaces.IRVItemClickListener;

/**
 * Row holder that forwards clicks and long clicks on its row to the listener. T is the row's item,
 * L the item type the listener takes.
 */
public abstract class ClickableViewHolder<T extends L, L> extends RecyclerView.ViewHolder {

    public ClickableViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    protected void bind(T item, IRVItemClickListener<L> listener) {
        itemView.setOnClickListener(v -> listener.onItemClick(item));
        itemView.setOnLongClickListener(v -> {
            listener.onItemLongClick(item);
            return true;
        });
    }
}
