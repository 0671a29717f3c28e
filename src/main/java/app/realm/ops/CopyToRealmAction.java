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
        // Reading RealmHolder.realm loads the holder, whose static block opens the shared
        // Realm. That Realm, not the realm argument, receives the copy. Copy-or-update
        // matches existing rows by primary key, so a class without one is rejected.
        RealmHolder.realm.copyToRealmOrUpdate(object, ImportFlag.CHECK_SAME_VALUES_BEFORE_SET);
    }
}
