package com.zalrodor.common.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.ItemDetailsLookup;

import com.zalrodor.common.interfaces.IRVItemClickListener;

/**
 * Clickable row that takes part in selection: it gives the ItemDetailsLookup its details and marks
 * the row activated while it is selected.
 */
public abstract class SelectableViewHolder<T extends L, L> extends ClickableViewHolder<T, L> {

    public SelectableViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    protected void bind(T item, IRVItemClickListener<L> listener, boolean isSelected) {
        bind(item, listener);
        itemView.setActivated(isSelected);
    }

    /**
     * Raw type, so subclasses may return ItemDetails of any key type. Null means not selectable.
     */
    public abstract ItemDetailsLookup.ItemDetails getItemDetails();
}
