/*
 * Holds a list of BaseListViewItem for a list view. Changes made with setItems, clear, deleteItem,
 * deleteAt and set notify the view themselves, while add and addAll do not, so their callers must
 * call notifyDataSetChanged.
 */
package com.zalrodor.catchapp.adapters;

import android.widget.BaseAdapter;

import com.zalrodor.catchapp.models.filemanager.BaseListViewItem;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsListViewAdapter extends BaseAdapter {
    List<BaseListViewItem> items = new ArrayList<>();

    public void setItems(List<BaseListViewItem> items) {
        // Keeps the caller's list object, so later changes the caller makes to it show up here.
        this.items = items;
        notifyDataSetChanged();
    }

    public List<BaseListViewItem> getAllItems() {
        return items;
    }

    public void add(BaseListViewItem item) {
        items.add(item);
    }

    public void addAll(ArrayList<BaseListViewItem> items) {
        this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public BaseListViewItem getItem(int i) {
        // Returns null for an empty list, but any out-of-range index on a non-empty list still
        // throws.
        if (items.size() == 0) return null;
        return items.get(i);
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void deleteItem(BaseListViewItem remove) {
        items.remove(remove);
        notifyDataSetChanged();
    }

    public void deleteAt(int index) {
        items.remove(index);
        notifyDataSetChanged();
    }

    public void set(int index, BaseListViewItem item) {
        items.set(index, item);
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }
}
