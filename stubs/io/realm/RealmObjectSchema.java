// Stand-in for Realm Java's RealmObjectSchema (see RealmStore): edits the stored rows' fields.
package io.realm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealmObjectSchema {
    private final JSONArray rows;

    RealmObjectSchema(JSONArray rows) {
        this.rows = rows;
    }

    public RealmObjectSchema addField(String name, Class<?> type) {
        // Adds nothing; a row gains the field only when a value is set for it, while Realm adds it
        // to the schema.
        return this;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    public RealmObjectSchema transform(Function function) {
        for (int i = 0; i < rows.length(); i++) function.apply(new DynamicRealmObject(rows.optJSONObject(i)));
        return this;
    }

    public RealmObjectSchema removeField(String name) {
        for (int i = 0; i < rows.length(); i++) rows.optJSONObject(i).remove(name);
        return this;
    }

    public RealmObjectSchema renameField(String from, String to) {
        try {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row.has(from)) row.put(to, row.remove(from));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }
}
