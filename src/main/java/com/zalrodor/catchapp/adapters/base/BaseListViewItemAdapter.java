/*
 * Keeps the adapter's rows in one list and pairs each change to that list with the matching notify
 * call inherited from SelectableAdapter, so only the affected positions are redrawn. Selection
 * keys are the items' Uris: getSelectionKey reads the Uri at a position, and
 * getPositionForSelectionKey scans the list to turn a Uri back into a position.
 */
package com.zalrodor.catchapp.adapters.base;

import android.net.Uri;
import android.view.View;

import com.zalrodor.catchapp.models.filemanager.BaseListViewItem;
import com.zalrodor.common.adapters.SelectableAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class BaseListViewItemAdapter<T extends BaseListViewItem> extends SelectableAdapter<T, Uri> {
	private List<T> items = new ArrayList<>();

	protected BaseListViewItemAdapter(View emptyView) {
		super(emptyView);
	}

	/**
	 * The caller's list is stored as is, not copied, so later changes made through that reference
	 * skip the notify calls.
	 */
	public void setItems(List<T> _items) {
		items = _items;
		notifyDataSetChanged();
	}

	public List<T> getItems() {
		return items;
	}

	public void add(int index, T item){
		items.add(index, item);
		notifyItemInserted(index);
	}

	public void add(T item){
		items.add(item);
		notifyItemInserted(items.size() - 1);
	}

	/**
	 * The old size is read before appending, so the inserted range starts at the old end: 3 items
	 * plus 2 new ones gives notifyItemRangeInserted(3, 2).
	 */
	public void addAll(List<? extends T> _items){
		int prevSize = items.size();
		int addSize = _items.size();
		items.addAll(_items);
		notifyItemRangeInserted(prevSize, addSize);
	}

	/**
	 * Position -1 and an empty list both yield null; any other out-of-range position reaches
	 * List.get and throws.
	 */
	@Override
	public T getItem(int position) {
		if (position == -1)
			return null;

		if (items.size() == 0) {
			return null;
		}
		return items.get(position);
	}

	@Override
	public void clear(){
		// The size is taken before clearing, because afterwards it is 0 and the removed range
		// would be empty.
		int size = items.size();
		items.clear();
		notifyItemRangeRemoved(0, size);
	}

	public void delete(T item){
		// The position is looked up first because the notify call needs it; the item is removed
		// only when it is present.
		int position = items.indexOf(item);
		if (position >= 0){
			items.remove(item);
			notifyItemRemoved(position);
		}
	}

	public void deleteAt(int position){
		// Positions at or past the end are ignored: with 3 items only 0 to 2 are removed.
		if(items.size() - 1 >= position){
			items.remove(position);
			notifyItemRemoved(position);
		}
	}

	public void set(int position, T item){
		// The same end check as deleteAt applies, so set never appends.
		if(items.size() - 1 >= position){
			items.set(position, item);
			notifyItemChanged(position);
		}
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		// The id is the item's hashCode, so it stays stable only while that hash does not change.
		return items.get(position).hashCode();
	}

	@Override
	public Uri getSelectionKey(int position) {
		return items.get(position).getUri();
	}

	@Override
	public int getPositionForSelectionKey(Uri key) {
		// Null items are skipped, and -1 means that no item has this Uri.
		for (T item : items) {
			if (item != null && Objects.equals(key, item.getUri()))
				return items.indexOf(item);
		}

		return -1;
	}
}
