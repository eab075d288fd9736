// Stand-in for Realm Java's RealmQuery (see RealmStore): conditions on stored field names,
// combined left to right with AND, or with OR after or().
package io.realm;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    final RealmStore store;
    final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();
    private final List<Boolean> joinedByOr = new ArrayList<>();
    private boolean nextOr;
    private Comparator<Object> order;

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    private RealmQuery<E> add(Predicate<Object> p) {
        conditions.add(p);
        joinedByOr.add(nextOr);
        nextOr = false;
        return this;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        // An unknown field fails only when the query is evaluated, with IllegalArgumentException;
        // Realm rejects it as the condition is added.
        return add(o -> Objects.equals(RealmStore.get(o, field), value));
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return add(o -> Objects.equals(RealmStore.get(o, field), value));
    }

    public RealmQuery<E> greaterThan(String field, Date value) {
        return add(o -> {
            Date d = (Date) RealmStore.get(o, field);
            return d != null && d.after(value);
        });
    }

    public RealmQuery<E> or() {
        nextOr = true;
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmQuery<E> sort(String field, Sort sort) {
        Comparator<Object> c = Comparator.nullsFirst(Comparator.comparing(o -> (Comparable<Object>) RealmStore.get(o, field),
                Comparator.nullsFirst(Comparator.naturalOrder())));
        order = sort == Sort.DESCENDING ? c.reversed() : c;
        return this;
    }

    List<E> evaluate() {
        List<E> out = new ArrayList<>();
        synchronized (store) {
            for (E obj : store.all(clazz)) {
                boolean match = true;
                for (int i = 0; i < conditions.size(); i++) {
                    boolean c = conditions.get(i).test(obj);
                    match = i == 0 ? c : joinedByOr.get(i) ? match || c : match && c;
                }
                if (match) out.add(obj);
            }
        }
        if (order != null) out.sort(order);
        return out;
    }

    public RealmResults<E> findAll() {
        RealmResults<E> r = new RealmResults<>(this);
        r.reload();
        return r;
    }

    public RealmResults<E> findAllAsync() {
        RealmResults<E> r = new RealmResults<>(this);
        r.post();
        return r;
    }

    public E findFirst() {
        List<E> all = evaluate();
        return all.isEmpty() ? null : all.get(0);
    }
}
