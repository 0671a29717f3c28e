// In-memory stand-in for Realm's io.realm API (Realm's native core cannot load on this JVM).
// Replaces io.realm.Realm with the members the app calls. Rows are kept per model class by primary
// key, for as long as the process lives, and are copied on write and on read as Realm does.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;
    private static Realm defaultInstance;
    // Model class -> (primary key -> stored row), in insertion order.
    static Map<Class<?>, LinkedHashMap<Object, RealmModel>> tables = new HashMap<>();

    private boolean inTransaction;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {
    }

    // As in Realm, the first call also sets a default configuration.
    public static synchronized void init(Context context) {
        if (applicationContext == null) {
            setDefaultConfiguration(new RealmConfiguration.Builder().build());
            applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            if (applicationContext == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            }
            throw new IllegalStateException("Set default configuration by using `Realm.setDefaultConfiguration(RealmConfiguration)`.");
        }
        // One instance is shared by all callers and threads, while the library hands out a counted
        // instance per thread that has to be closed.
        if (defaultInstance == null) {
            defaultInstance = new Realm();
        }
        return defaultInstance;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    // Runs the body as one write; if it throws, the rows are put back as they were before it.
    public void executeTransaction(Transaction transaction) {
        Map<Class<?>, LinkedHashMap<Object, RealmModel>> saved = new HashMap<>();
        for (Map.Entry<Class<?>, LinkedHashMap<Object, RealmModel>> table : tables.entrySet()) {
            saved.put(table.getKey(), new LinkedHashMap<>(table.getValue()));
        }
        // A nested call is accepted here, and the inner call's finally clears the flag for the
        // outer one too. The library refuses to begin a write while one is already open.
        inTransaction = true;
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            tables = saved;
            throw e;
        } finally {
            inTransaction = false;
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object, ImportFlag... flags) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        if (!inTransaction) {
            throw new IllegalStateException("`copyOrUpdate` can only be called inside a write transaction.");
        }
        E row = copy(object);
        tables.computeIfAbsent(object.getClass(), c -> new LinkedHashMap<>()).put(keyOf(row), row);
        // The returned copy is detached, so setting its fields later changes nothing stored. The
        // library returns a managed object whose setters write through to the row.
        return copy(row);
    }

    // The instance fields Realm would persist: every non-static field below RealmObject.
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Fields marked @Ignore are stored here too, while the library leaves them out.
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object keyOf(Object row) {
        try {
            Field key = primaryKey(row.getClass());
            return key == null ? null : key.get(row);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <E> E copy(E row) {
        try {
            Constructor<?> constructor = row.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            E copy = (E) constructor.newInstance();
            for (Field field : fields(row.getClass())) {
                field.set(copy, field.get(row));
            }
            return copy;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
