package app.realm.ops;

import c.x.c.s;

import g.b.m_2;
import g.b.o_2;
import g.b.z;

import io.realm.internal.OsResults;

public final class DeleteAllAction implements o_2.a {
    public final s list;

    public DeleteAllAction(s list) {
        this.list = list;
    }

    @Override
    public final void a(o_2 realm) {
        // This fails with ClassCastException unless list.n holds a z.
        z parent = (z) this.list.n;
        m_2 results = parent;
        results.n.e();
        // Empty results skip the native clear call.
        if (results.size() > 0) {
            OsResults.nativeClear(results.q.n);
        }
    }
}
