// In-memory stand-in for Realm's io.realm API (Realm's native core cannot load on this JVM).
// Replaces io.realm.RealmQuery: equality conditions joined by AND over the stored rows of one class.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {
    private final Class<E> clazz;
    private final List<Field> fields = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return condition(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return condition(fieldName, value);
    }

    private RealmQuery<E> condition(String fieldName, Object value) {
        for (Field field : Realm.fields(clazz)) {
            if (field.getName().equals(fieldName)) {
                fields.add(field);
                values.add(value);
                return this;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + fieldName + "' not found in class '" + clazz.getSimpleName() + "'.");
    }

    /**
     * Gives a detached copy, so setting its fields stores nothing, unlike Realm, whose findFirst
     * gives a managed object.
     */
    public E findFirst() {
        List<E> found = find();
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * A fixed snapshot, unlike Realm's findAll, whose results update as stored rows change.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(find());
    }

    // Copies of the matching rows, in insertion order.
    private List<E> find() {
        List<E> found = new ArrayList<>();
        LinkedHashMap<Object, RealmModel> table = Realm.tables.get(clazz);
        if (table == null) {
            return found;
        }
        try {
            for (RealmModel row : table.values()) {
                boolean matches = true;
                for (int i = 0; i < fields.size() && matches; i++) {
                    matches = Objects.equals(fields.get(i).get(row), values.get(i));
                }
                if (matches) {
                    found.add(clazz.cast(Realm.copy(row)));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }
}
