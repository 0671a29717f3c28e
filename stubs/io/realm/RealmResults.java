// In-memory stand-in for Realm's io.realm API (Realm's native core cannot load on this JVM).
// Replaces io.realm.RealmResults: a read-only list of the rows a query found.
package io.realm;

import java.util.AbstractList;
import java.util.List;
import java.util.Map;

public class RealmResults<E> extends AbstractList<E> {
    private final List<E> rows;

    RealmResults(List<E> rows) {
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    // Removes every row in these results from the store; false when there were none.
    public boolean deleteAllFromRealm() {
        // Nothing here requires a write transaction, unlike Realm, which throws when called
        // outside one.
        if (rows.isEmpty()) {
            return false;
        }
        for (E row : rows) {
            Map<Object, RealmModel> table = Realm.tables.get(row.getClass());
            if (table != null) {
                table.remove(Realm.keyOf(row));
            }
        }
        rows.clear();
        return true;
    }
}
