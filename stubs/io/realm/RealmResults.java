// Stand-in for Realm Java's RealmResults (see RealmStore): a live list of a query's matches; its
// change listeners are called on its thread once an async query has loaded and after each commit.
package io.realm;

import android.os.Looper;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final Looper looper = Looper.myLooper();
    @SuppressWarnings("rawtypes")
    private final List<OrderedRealmCollectionChangeListener> listeners = new ArrayList<>();
    private List<E> items = new ArrayList<>();
    private boolean loaded;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    void reload() {
        items = query.evaluate();
        loaded = true;
    }

    @SuppressWarnings("unchecked")
    void post() {
        RealmStore.post(looper, () -> {
            reload();
            OrderedCollectionChangeSet changes = new OrderedCollectionChangeSet() {};
            // Runs after every commit of this file even if the matches did not change, with an
            // empty change set; Realm calls listeners only on change and lists what changed.
            for (OrderedRealmCollectionChangeListener l : new ArrayList<>(listeners)) {
                l.onChange(this, changes);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    @SuppressWarnings("rawtypes")
    public void addChangeListener(OrderedRealmCollectionChangeListener l) {
        listeners.add(l);
        synchronized (query.store) {
            if (!query.store.results.contains(this)) query.store.results.add(this);
        }
    }

    @SuppressWarnings("rawtypes")
    public void removeChangeListener(OrderedRealmCollectionChangeListener l) {
        listeners.remove(l);
        if (listeners.isEmpty()) {
            synchronized (query.store) {
                query.store.results.remove(this);
            }
        }
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        synchronized (query.store) {
            query.store.results.remove(this);
        }
    }

    @Override
    public E get(int i) {
        return items.get(i);
    }

    @Override
    public int size() {
        return items.size();
    }
}
