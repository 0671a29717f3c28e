package app.realm.ops;

import io.realm.ImportFlag;
import io.realm.Realm;
import io.realm.RealmModel;

public final class CopyToRealmAction implements Realm.Transaction {
    public final RealmModel object;

    public CopyToRealmAction(RealmModel object) {
        this.object = object;
    }

    @Override
    public final void execute(Realm realm) {
        // Reading RealmHolder.instance loads the holder, whose static block opens the shared
        // Realm. That Realm, not the realm argument, receives the copy.
        RealmHolder realmHolder = RealmHolder.instance;
        Realm realm1 = RealmHolder.realm;
        RealmModel object = this.object;
        ImportFlag[] policies = new ImportFlag[1];
        // This is a one-element policy array, passed as the ImportFlag varargs. Copy-or-update
        // matches existing rows by primary key, so a class without one is rejected.
        policies[0] = ImportFlag.CHECK_SAME_VALUES_BEFORE_SET;
        realm1.copyToRealmOrUpdate(object, policies);
    }
}
