// Stand-in for Realm Java's RealmSchema (see RealmStore).
package io.realm;

import org.json.JSONArray;

public class RealmSchema {
    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    public RealmObjectSchema get(String className) {
        JSONArray rows = store.raw.get(className);
        if (rows == null) {
            // An unknown class gets empty rows here; Realm returns null.
            rows = new JSONArray();
            store.raw.put(className, rows);
        }
        return new RealmObjectSchema(rows);
    }
}
