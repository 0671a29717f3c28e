// In-memory stand-in for Realm's io.realm API (Realm's native core cannot load on this JVM).
// Replaces io.realm.RealmObject: the base class of the app's model, and deletion of a stored row.
package io.realm;

import java.util.Map;

public abstract class RealmObject implements RealmModel {

    // A row is "managed" when the store holds one of its class with the same primary key.
    public static <E extends RealmModel> void deleteFromRealm(E object) {
        // No write transaction is needed here, while the library throws when a row is deleted
        // outside one.
        Map<Object, RealmModel> table = Realm.tables.get(object.getClass());
        Object key = Realm.keyOf(object);
        if (table == null || key == null || !table.containsKey(key)) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        table.remove(key);
    }

    public final void deleteFromRealm() {
        deleteFromRealm(this);
    }
}
