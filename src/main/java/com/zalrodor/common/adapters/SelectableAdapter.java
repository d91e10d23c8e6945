package com.zalrodor.common.adapters;

import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.ItemKeyProvider;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter whose items can be selected through a SelectionTracker. T is the item and K its selection
 * key. The tracker is null until setSelectionTracker is called.
 */
public abstract class SelectableAdapter<T, K> extends EmptyViewAdapter {
    private SelectionTracker<K> selectionTracker;

    public SelectableAdapter(@Nullable View emptyView) {
        super(emptyView);
    }

    public abstract T getItem(int position);

    public abstract void clear();

    public abstract K getSelectionKey(int position);

    /**
     * Returns -1 when no item has the key.
     */
    public abstract int getPositionForSelectionKey(K key);

    public abstract ItemDetailsLookup<K> getItemDetailsLookup(RecyclerView recyclerView);

    public SelectionTracker<K> getSelectionTracker() {
        return selectionTracker;
    }

    public void setSelectionTracker(SelectionTracker<K> selectionTracker) {
        this.selectionTracker = selectionTracker;
    }

    public class KeyProvider extends ItemKeyProvider<K> {
        public KeyProvider() {
            super(ItemKeyProvider.SCOPE_MAPPED);
        }

        @Override
        public K getKey(int position) {
            return getSelectionKey(position);
        }

        @Override
        public int getPosition(K key) {
            return getPositionForSelectionKey(key);
        }
    }
}
