// Stand-in for androidx.recyclerview.selection (not served here): keeps the selected keys of a RecyclerView;
// a long press starts a selection and, while one exists, a tap toggles an item.
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SelectionTracker<K> {
    private final String id;
    private final RecyclerView recyclerView;
    private final ItemKeyProvider<K> keyProvider;
    private final ItemDetailsLookup<K> detailsLookup;
    private final StorageStrategy<K> storage;
    private final SelectionPredicate<K> predicate;
    private final Set<K> selection = new LinkedHashSet<>();
    private final List<SelectionObserver<K>> observers = new ArrayList<>();

    private SelectionTracker(Builder<K> b) {
        id = b.id;
        recyclerView = b.recyclerView;
        keyProvider = b.keyProvider;
        detailsLookup = b.detailsLookup;
        storage = b.storage;
        predicate = b.predicate;
        recyclerView.addOnItemTouchListener(new TouchHandler());
    }

    public void addObserver(SelectionObserver<K> observer) {
        observers.add(observer);
    }

    /** A copy, so callers may change the selection while they iterate it. */
    public Set<K> getSelection() {
        return new LinkedHashSet<>(selection);
    }

    public boolean isSelected(K key) {
        return selection.contains(key);
    }

    public boolean select(K key) {
        if (selection.contains(key) || !predicate.canSetStateForKey(key, true)) return false;
        if (!predicate.canSelectMultiple()) {
            for (K k : new ArrayList<>(selection)) change(k, false);
        }
        change(key, true);
        notifySelectionChanged();
        return true;
    }

    public boolean deselect(K key) {
        if (!selection.contains(key) || !predicate.canSetStateForKey(key, false)) return false;
        change(key, false);
        notifySelectionChanged();
        return true;
    }

    public boolean clearSelection() {
        if (selection.isEmpty()) return false;
        for (K k : new ArrayList<>(selection)) change(k, false);
        notifySelectionChanged();
        return true;
    }

    public void onSaveInstanceState(Bundle state) {
        storage.save(state, "selection:" + id, selection);
    }

    public void onRestoreInstanceState(Bundle state) {
        if (state == null) return;
        for (K key : storage.restore(state, "selection:" + id)) {
            if (selection.add(key)) notifyItem(key);
        }
        for (SelectionObserver<K> o : new ArrayList<>(observers)) o.onSelectionRestored();
        notifySelectionChanged();
    }

    private void change(K key, boolean selected) {
        if (selected ? !selection.add(key) : !selection.remove(key)) return;
        notifyItem(key);
        for (SelectionObserver<K> o : new ArrayList<>(observers)) o.onItemStateChanged(key, selected);
    }

    private void notifyItem(K key) {
        int position = keyProvider.getPosition(key);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (adapter != null && position >= 0) adapter.notifyItemChanged(position);
    }

    private void notifySelectionChanged() {
        for (SelectionObserver<K> o : new ArrayList<>(observers)) o.onSelectionChanged();
    }

    /**
     * Only long press and tap are handled here. The library's tracker also extends a selection by
     * dragging after a long press and selects with a mouse band. It also reports a tap made while
     * nothing is selected to an item-activated listener, and this Builder has no way to set one.
     */
    private class TouchHandler extends GestureDetector.SimpleOnGestureListener implements RecyclerView.OnItemTouchListener {
        private final GestureDetector detector = new GestureDetector(recyclerView.getContext(), this);
        private boolean handled;

        TouchHandler() {
            // Every tap counts on its own, however quickly the next one follows.
            detector.setOnDoubleTapListener(null);
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) handled = false;
            detector.onTouchEvent(e);
            // Once handled, the rest of the gesture is taken from the row, so its click does not fire too.
            return handled;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        @Override
        public void onLongPress(MotionEvent e) {
            ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
            if (details == null || details.getSelectionKey() == null) return;
            if (!predicate.canSetStateAtPosition(details.getPosition(), true)) return;
            select(details.getSelectionKey());
            handled = true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (selection.isEmpty()) return false;
            ItemDetailsLookup.ItemDetails<K> details = detailsLookup.getItemDetails(e);
            if (details == null || details.getSelectionKey() == null) return false;
            K key = details.getSelectionKey();
            boolean next = !selection.contains(key);
            if (!predicate.canSetStateAtPosition(details.getPosition(), next)) return false;
            handled = next ? select(key) : deselect(key);
            return handled;
        }
    }

    public abstract static class SelectionPredicate<K> {
        public abstract boolean canSetStateForKey(K key, boolean nextState);

        public abstract boolean canSetStateAtPosition(int position, boolean nextState);

        public abstract boolean canSelectMultiple();
    }

    public abstract static class SelectionObserver<K> {
        public void onItemStateChanged(K key, boolean selected) {
        }

        /**
         * Nothing here calls this or watches the adapter, so keys of removed items stay selected.
         * The library's tracker calls this when the adapter's data set changes.
         */
        public void onSelectionRefresh() {
        }

        public void onSelectionChanged() {
        }

        public void onSelectionRestored() {
        }
    }

    public static final class Builder<K> {
        private final String id;
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private final StorageStrategy<K> storage;
        private SelectionPredicate<K> predicate = SelectionPredicates.createSelectAnything();

        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                       ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
            this.id = selectionId;
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
            this.storage = storage;
        }

        public Builder<K> withSelectionPredicate(SelectionPredicate<K> predicate) {
            this.predicate = predicate;
            return this;
        }

        public SelectionTracker<K> build() {
            return new SelectionTracker<>(this);
        }
    }
}
