package app.realm.ops;

import c.x.c.i_2;

import g.b.e0.g_2;
import g.b.e0.n_2;
import g.b.e0.p_2;
import g.b.o_2;
import g.b.v;

import io.realm.internal.Table;

public final class DeleteFromRealmAction implements o_2.a {
    public final v object;

    public DeleteFromRealmAction(v object) {
        this.object = object;
    }

    @Override
    public final void a(o_2 realm) {
        v obj = this.object;
        i_2.f(obj, "$this$deleteFromRealm");
        // Only managed proxies can be deleted. A plain object falls through to the
        // IllegalArgumentException below.
        if (obj instanceof n_2) {
            n_2 clazz = (n_2) obj;
            if (clazz.k().c == null) {
                throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
            }
            if (clazz.k().d == null) {
                throw new IllegalStateException("Object malformed: missing Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
            }
            clazz.k().d.e();
            p_2 realmObjectProxy = clazz.k().c;
            Table table = realmObjectProxy.j();
            long objIndex = realmObjectProxy.F();
            table.a();
            // The last row is moved into the freed index, so the former last row's index changes.
            table.nativeMoveLastOver(table.n, objIndex);
            // Pointing the proxy at the shared empty row detaches it from the deleted row.
            clazz.k().c = g_2.INSTANCE;
            return;
        }
        throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
    }
}
