// Stand-in for Realm Java's DynamicRealmObject (see RealmStore): one stored row, by field name.
package io.realm;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicRealmObject {
    private final JSONObject row;

    DynamicRealmObject(JSONObject row) {
        this.row = row;
    }

    public String getString(String fieldName) {
        // A field not in the row gives null here; Realm throws IllegalArgumentException.
        return row.isNull(fieldName) ? null : row.optString(fieldName);
    }

    public void setString(String fieldName, String value) {
        try {
            row.put(fieldName, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
