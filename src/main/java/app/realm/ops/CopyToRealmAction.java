package app.realm.ops;

import g.b.e0.n_2;
import g.b.h_2;
import g.b.o_2;
import g.b.v;

import io.realm.exceptions.RealmPrimaryKeyConstraintException;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.Property;
import io.realm.internal.Util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class CopyToRealmAction implements o_2.a {
    public final v object;

    public CopyToRealmAction(v object) {
        this.object = object;
    }

    @Override
    public final void a(o_2 realm) {
        // Reading RealmHolder.instance loads the holder, whose static block opens the shared
        // Realm. That Realm, not the realm argument, receives the copy.
        RealmHolder realmHolder = RealmHolder.instance;
        o_2 realm1 = RealmHolder.realm;
        v object = this.object;
        h_2[] policies = new h_2[1];
        // This is a one-element policy array. Null entries are dropped, and the LinkedHashSet
        // keeps order and ignores duplicates.
        policies[0] = h_2.CHECK_SAME_VALUES_BEFORE_SET;
        Objects.requireNonNull(realm1);
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        Class<?> clazz = object.getClass();
        String className = realm1.p.j.f(clazz);
        OsSchemaInfo schemaInfo = realm1.r.getSchemaInfo();
        Objects.requireNonNull(schemaInfo);
        long nativeSchemaInfoPtr = schemaInfo.n;
        long nativePtr = OsSchemaInfo.nativeGetObjectSchemaInfo(nativeSchemaInfoPtr, className);
        OsObjectSchemaInfo info = new OsObjectSchemaInfo(nativePtr);
        Property primaryKeyProperty;
        primaryKeyProperty = OsObjectSchemaInfo.nativeGetPrimaryKeyProperty(nativePtr) == 0L ? null : new Property(OsObjectSchemaInfo.nativeGetPrimaryKeyProperty(info.n));
        // Copy-or-update matches existing rows by primary key, so a class without one is rejected
        // here. This happens before the write-transaction check runs.
        if (primaryKeyProperty == null) {
            StringBuilder sb = new StringBuilder();
            sb.append("A RealmObject with no @PrimaryKey cannot be updated: ");
            sb.append(clazz.toString());
            throw new IllegalArgumentException(sb.toString());
        }
        HashMap<v, n_2> cache = new HashMap<>();
        Set<h_2> flags = new LinkedHashSet<>();
        for(h_2 policy : policies) {
        if(policy != null) {
            flags.add(policy);
        }
        }
        realm1.e();
        if (!realm1.k()) {
            throw new IllegalStateException("`copyOrUpdate` can only be called inside a write transaction.");
        }
        if (realm1.p.j.h(Util.a(object.getClass()))) {
            throw new IllegalArgumentException("Embedded objects cannot be copied into Realm by themselves. They need to be attached to a parent object");
        }
        try {
            realm1.p.j.a(realm1, object, true, cache, flags);
        }
        catch (IllegalStateException e) {
            // Only a failure whose message starts with this text becomes a primary key constraint
            // error. Any other IllegalStateException passes through unchanged.
            if (e.getMessage().startsWith("Attempting to create an object of type")) {
                throw new RealmPrimaryKeyConstraintException(e.getMessage());
            }
            throw e;
        }
    }
}
