package app.realm.ops;

import c.x.c.i_2;

import g.b.a0;
import g.b.e0.g_2;
import g.b.e0.h_2;
import g.b.e0.j_2;
import g.b.e0.n_2;
import g.b.m_2;
import g.b.o_2;
import g.b.p_2;
import g.b.q;
import g.b.s;
import g.b.v;

import io.realm.RealmQuery;
import io.realm.internal.OsObjectStore;
import io.realm.internal.OsSharedRealm;
import io.realm.internal.Table;
import io.realm.internal.TableQuery;
import io.realm.internal.UncheckedRow;
import io.realm.internal.Util;
import io.realm.internal.core.DescriptorOrdering;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Holds one Realm opened from the default configuration. The static block sets it once, and the
 * ops actions and RealmEntity queries share it.
 */
public final class RealmHolder {
    public static final RealmHolder instance = new RealmHolder();
    public static o_2 realm;

    // Opens the Realm for the default configuration once, when the class is loaded
    static {
        s configuration;
        synchronized (o_2.x) {
            // The default configuration is read under the o_2.x lock, so a configuration set by
            // another thread is seen consistently.
            configuration = o_2.y;
        }
        if (configuration == null) {
            // With no default configuration, the message depends on g.b.a.u. If it is null,
            // Realm.init was never called; otherwise only the default configuration is missing.
            if (g.b.a.u == null) {
                throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
            }
            throw new IllegalStateException("Set default configuration by using `Realm.setDefaultConfiguration(RealmConfiguration)`.");
        }
        List<WeakReference<q>> cachedRealms = q.e;
        String path = configuration.c;
        q realmCache = q.b(path, true);
        OsSharedRealm.a versionId = OsSharedRealm.a.p;
        g.b.a opened;
        // Opening is serialized per file path, because every opener of the same path locks the
        // same cache.
        synchronized (realmCache) {
            q.c_2 cacheEntry = realmCache.c(o_2.class, versionId);
            boolean firstInstance = realmCache.d() == 0;
            new File(configuration.c).exists();
            // Only the first instance for this path runs the file setup. That setup runs under a
            // native lock keyed by the Realm file path.
            if (firstInstance) {
                File file;
                if (!Util.b(configuration.d)) {
                    file = new File(configuration.a_4, configuration.b_5);
                } else {
                    file = null;
                }
                Objects.requireNonNull(j_2.a(false));
                boolean nonEmpty = !Util.b(null);
                if (file != null || nonEmpty) {
                    p_2 lockedTask = new p_2(file, configuration, nonEmpty, null);
                    OsObjectStore.nativeCallWithLock(configuration.c, lockedTask);
                }
                realmCache.c = configuration;
            } else {
                realmCache.e(configuration);
            }
            if (!cacheEntry.d()) {
                Class<?> realmClass = o_2.class;
                g.b.a created;
                if (realmClass == o_2.class) {
                    created = new o_2(realmCache, versionId);
                } else {
                    if (realmClass != g.b.d.class) {
                        throw new IllegalArgumentException("The type of Realm class must be Realm or DynamicRealm.");
                    }
                    created = new g.b.d(realmCache, versionId);
                }
                cacheEntry.e(created);
            }
            Integer count = cacheEntry.a_4.get();
            // Increments this entry's open count, starting at 1 when no count is stored yet.
            cacheEntry.a_4.set(count != null ? 1 + count.intValue() : 1);
            opened = cacheEntry.b();
        }
        realm = (o_2) opened;
    }

    /**
     * Looks the object up by its "id" field. Returns null when nothing matches or when query.f is
     * set.
     */
    public final <T extends v> T findByPrimaryKey(Class<T> clazz, String key) {
        i_2.e(clazz, "obj");
        i_2.e(key, "primaryKey");
        o_2 realmInstance = realm;
        realmInstance.e();
        RealmQuery<T> query = new RealmQuery<T>(realmInstance, clazz);
        query.a("id", key);
        T result = null;
        query.b.e();
        query.b.a();
        if(!query.f) {
            long objectIndex;
            boolean descriptors_empty = DescriptorOrdering.nativeIsEmpty(query.g.n);
            // With sort or distinct descriptors, the first row of the full results is used.
            // Otherwise the native find returns the first matching index directly. Both paths
            // yield -1 when there is no match.
            if(!descriptors_empty) {
                m_2 results = query.b();
                UncheckedRow uncheckRow = results.q.a();
                n_2 mRealmProxy = (n_2) (uncheckRow != null ? results.n.g(results.o, results.p, uncheckRow) : null);
                objectIndex = mRealmProxy != null ? mRealmProxy.k().c.F() : -1L;
            } else {
                TableQuery tableQuery = query.c;
                tableQuery.a();
                objectIndex = tableQuery.nativeFind(tableQuery.o);
            }

            if(objectIndex >= 0) {
                g.b.a queryRealm = query.b;
                Class clazz1 = query.e;
                g_2 emptyRow = g_2.INSTANCE;
                Table table = queryRealm.h().c(clazz1);
                g.b.e0.o_2 mediator = queryRealm.p.j;
                g.b.e0.p_2 nRow;
                if (objectIndex != -1L) {
                    h_2 referenceIn = table.o;
                    int ignored = UncheckedRow.r;
                    long objectPtr = table.nativeGetRowPtr(table.n, objectIndex);
                    nRow = new UncheckedRow(referenceIn, table, objectPtr);
                } else {
                    nRow = emptyRow;
                }
                a0 schema = queryRealm.h();
                schema.a();
                // Builds the returned object through the schema mediator from the located row.
                result = (T) mediator.i(clazz1, queryRealm, nRow, schema.f.a(clazz1), false, Collections.emptyList());
            }
        }

        return result;
    }
}
