package app.realm.ops;

import kotlin.jvm.internal.Intrinsics;

import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmObject;

public final class DeleteFromRealmAction implements Realm.Transaction {
    public final RealmModel object;

    public DeleteFromRealmAction(RealmModel object) {
        this.object = object;
    }

    @Override
    public final void execute(Realm realm) {
        Intrinsics.checkParameterIsNotNull(object, "$this$deleteFromRealm");
        // Only objects stored in the Realm can be deleted. Any other object gets an
        // IllegalArgumentException.
        RealmObject.deleteFromRealm(object);
    }
}
