// Stand-in for Realm Java's Realm (see RealmStore): one handle on a realm's objects; writes happen
// between beginTransaction and commitTransaction.
package io.realm;

import android.content.Context;

public class Realm {
    static Context context;
    final RealmStore store;
    private boolean inTransaction;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static synchronized void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static Realm getInstance(RealmConfiguration config) {
        if (context == null) throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        return new Realm(RealmStore.open(config));
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> c) {
        return new RealmQuery<>(store, c);
    }

    public void beginTransaction() {
        // Neither nesting nor a second writer is stopped here; Realm throws on nesting and makes
        // other threads wait.
        inTransaction = true;
    }

    public void commitTransaction() {
        checkTransaction();
        inTransaction = false;
        store.commit();
    }

    public void cancelTransaction() {
        checkTransaction();
        inTransaction = false;
        store.rollback();
    }

    public <E extends RealmObject> E copyToRealm(E obj) {
        checkTransaction();
        store.add(obj);
        // Returns the argument itself, now managed; Realm returns a separate managed copy.
        return obj;
    }

    private void checkTransaction() {
        if (!inTransaction) throw new IllegalStateException("Not in a transaction.");
    }

    /**
     * Does nothing; Realm closes the handle.
     */
    public void close() {
    }

    @Override
    public String toString() {
        return store.file.getPath();
    }
}
