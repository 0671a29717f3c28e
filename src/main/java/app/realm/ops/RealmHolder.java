package app.realm.ops;

import kotlin.jvm.internal.Intrinsics;

import io.realm.Realm;
import io.realm.RealmModel;

/**
 * Holds one Realm opened from the default configuration. The static block sets it once, and the
 * ops actions and RealmEntity queries share it.
 */
public final class RealmHolder {
    public static final RealmHolder instance = new RealmHolder();
    public static Realm realm;

    // Opens the Realm for the default configuration once, when the class is loaded
    static {
        realm = Realm.getDefaultInstance();
    }

    /**
     * Looks the object up by its "id" field. Returns null when nothing matches.
     */
    public final <T extends RealmModel> T findByPrimaryKey(Class<T> clazz, String primaryKey) {
        Intrinsics.checkNotNullParameter(clazz, "obj");
        Intrinsics.checkNotNullParameter(primaryKey, "primaryKey");
        return realm.where(clazz).equalTo("id", primaryKey).findFirst();
    }
}
