// Stand-in for androidx.recyclerview.selection (not served here): keeps selection keys in a Bundle.
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StorageStrategy<K> {
    private final Class<K> type;

    private StorageStrategy(Class<K> type) {
        this.type = type;
    }

    /**
     * Only Parcelable keys are kept here; the library also offers storage for long and String
     * keys.
     */
    public static <K extends Parcelable> StorageStrategy<K> createParcelableStorage(Class<K> type) {
        return new StorageStrategy<>(type);
    }

    void save(Bundle state, String key, Collection<K> keys) {
        ArrayList<Parcelable> list = new ArrayList<>();
        for (K k : keys) list.add((Parcelable) k);
        state.putParcelableArrayList(key, list);
    }

    List<K> restore(Bundle state, String key) {
        List<K> keys = new ArrayList<>();
        ArrayList<Parcelable> list = state.getParcelableArrayList(key);
        if (list != null) for (Parcelable p : list) keys.add(type.cast(p));
        return keys;
    }
}
