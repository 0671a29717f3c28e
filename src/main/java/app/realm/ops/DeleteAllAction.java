package app.realm.ops;

import kotlin.jvm.internal.Ref.ObjectRef;

import io.realm.Realm;
import io.realm.RealmResults;

public final class DeleteAllAction implements Realm.Transaction {
    public final ObjectRef list;

    public DeleteAllAction(ObjectRef list) {
        this.list = list;
    }

    @Override
    public final void execute(Realm realm) {
        // This fails with ClassCastException unless list.element holds a RealmResults.
        RealmResults parent = (RealmResults) this.list.element;
        // Empty results delete nothing.
        parent.deleteAllFromRealm();
    }
}
