// Stand-in for Realm Java's storage (Realm's native library exists only for Android, so the real
// Realm cannot start here): the objects of one realm name, kept in memory and persisted as JSON to
// its file in the app's files folder on each commit. Fields are stored under their @RealmField
// names and classes under their @RealmClass names; a file older than the configured schema version
// runs the configured migration over the stored fields first.
package io.realm;

import android.os.Handler;
import android.os.Looper;
import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();
    final File file;
    final Map<String, JSONArray> raw = new HashMap<>();
    final Map<String, List<RealmObject>> objects = new HashMap<>();
    final List<RealmResults<?>> results = new ArrayList<>();
    long version;

    private RealmStore(File file) {
        this.file = file;
    }

    static synchronized RealmStore open(RealmConfiguration config) {
        File f = new File(Realm.context.getFilesDir(), config.name);
        // Later opens of the same file reuse this store and ignore their own schema version and
        // migration; Realm throws when an open file is opened with a different configuration.
        RealmStore store = STORES.get(f.getPath());
        if (store == null) {
            store = new RealmStore(f);
            store.load(config);
            STORES.put(f.getPath(), store);
        }
        return store;
    }

    private void load(RealmConfiguration config) {
        version = config.schemaVersion;
        if (!file.exists()) return;
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            JSONObject classes = o.getJSONObject("classes");
            for (Iterator<String> it = classes.keys(); it.hasNext(); ) {
                String k = it.next();
                raw.put(k, classes.getJSONArray(k));
            }
            long stored = o.getLong("version");
            // Without a migration an older file opens as it is, and a newer one opens too; Realm
            // throws RealmMigrationNeededException for the first and refuses a schema version
            // below the file's.
            if (stored < config.schemaVersion && config.migration != null) {
                // The migrated rows reach the file only at the next commit, so until then another
                // process migrates the old file again.
                config.migration.migrate(new DynamicRealm(this), stored, config.schemaVersion);
            }
        } catch (IOException | JSONException e) {
            throw new io.realm.exceptions.RealmError("Cannot read " + file + ": " + e);
        }
    }

    static String className(Class<?> c) {
        RealmClass rc = c.getAnnotation(RealmClass.class);
        return rc != null && !rc.name().isEmpty() ? rc.name() : c.getSimpleName();
    }

    static List<Field> fields(Class<?> c) {
        List<Field> out = new ArrayList<>();
        for (Class<?> k = c; k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
                    f.setAccessible(true);
                    out.add(f);
                }
            }
        }
        return out;
    }

    static String storedName(Field f) {
        RealmField rf = f.getAnnotation(RealmField.class);
        return rf != null && !rf.name().isEmpty() ? rf.name() : f.getName();
    }

    static Object get(Object obj, String stored) {
        for (Field f : fields(obj.getClass())) {
            if (storedName(f).equals(stored)) {
                try {
                    return f.get(obj);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + stored + "' in " + obj.getClass().getSimpleName());
    }

    @SuppressWarnings("unchecked")
    synchronized <E> List<E> all(Class<E> c) {
        String name = className(c);
        List<RealmObject> list = objects.get(name);
        if (list == null) {
            list = new ArrayList<>();
            JSONArray rows = raw.remove(name);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                list.add(decode(c, rows.optJSONObject(i)));
            }
            objects.put(name, list);
        }
        return (List<E>) list;
    }

    private RealmObject decode(Class<?> c, JSONObject row) {
        try {
            RealmObject obj = (RealmObject) c.getDeclaredConstructor().newInstance();
            for (Field f : fields(c)) {
                String key = storedName(f);
                if (!row.has(key) || row.isNull(key)) continue;
                Class<?> t = f.getType();
                Object v = row.get(key);
                if (t == Date.class) v = new Date(row.getLong(key));
                else if (t == Boolean.class || t == boolean.class) v = row.getBoolean(key);
                else if (t == Long.class || t == long.class) v = row.getLong(key);
                else if (t == Integer.class || t == int.class) v = row.getInt(key);
                else if (t == Double.class || t == double.class) v = row.getDouble(key);
                else v = row.getString(key);
                f.set(obj, v);
            }
            obj.store = this;
            return obj;
        } catch (ReflectiveOperationException | JSONException e) {
            throw new io.realm.exceptions.RealmError("Cannot read " + c.getSimpleName() + ": " + e);
        }
    }

    @SuppressWarnings("unchecked")
    synchronized void add(RealmObject obj) {
        ((List<RealmObject>) (List<?>) all(obj.getClass())).add(obj);
        obj.store = this;
    }

    synchronized void remove(RealmObject obj) {
        List<RealmObject> list = objects.get(className(obj.getClass()));
        if (list != null) list.remove(obj);
        obj.store = null;
    }

    synchronized void commit() {
        try {
            JSONObject classes = new JSONObject();
            for (Map.Entry<String, JSONArray> e : raw.entrySet()) classes.put(e.getKey(), e.getValue());
            for (Map.Entry<String, List<RealmObject>> e : objects.entrySet()) {
                JSONArray rows = new JSONArray();
                for (RealmObject obj : e.getValue()) {
                    JSONObject row = new JSONObject();
                    for (Field f : fields(obj.getClass())) {
                        Object v = f.get(obj);
                        row.put(storedName(f), v instanceof Date ? ((Date) v).getTime() : v);
                    }
                    rows.put(row);
                }
                classes.put(e.getKey(), rows);
            }
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new JSONObject().put("version", version).put("classes", classes).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
        for (RealmResults<?> r : new ArrayList<>(results)) r.post();
    }

    synchronized void rollback() {
        objects.clear();
        raw.clear();
        RealmConfiguration same = new RealmConfiguration.Builder().name(file.getName()).schemaVersion(version).build();
        // Objects handed out earlier keep their field values and drop out of the store's lists;
        // Realm shows managed objects with their committed values again.
        load(same);
    }

    static void post(Looper looper, Runnable r) {
        // A thread without a looper gets its callbacks on the main thread; Realm throws
        // IllegalStateException for async queries and listeners there.
        new Handler(looper != null ? looper : Looper.getMainLooper()).post(r);
    }
}
