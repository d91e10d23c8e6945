/*
 * Listener for collection changes: nothing changed, a whole-collection change, or additions,
 * updates and removals at one position or over a range.
 */
package com.zalrodor.catchapp.interfaces;

public interface ICMMediaStoreCollectionChanged {
    void onNothingChanged();
    void onCollectionChanged();

    void onAdded(int itemPosition);
    void onRangeAdded(int positionStart, int itemCount);

    void onChanged(int itemPosition);

    void onRemoved(int itemPosition);
    void onRangeRemoved(int positionStart, int itemCount);
}
