package app.realm.ops;

import kotlin.jvm.internal.Ref.ObjectRef;

import io.realm.Realm;
import io.realm.RealmResults;

public final class DeleteAllAction implements Realm.Transaction {
    public final ObjectRef resultsRef;

    public DeleteAllAction(ObjectRef resultsRef) {
        this.resultsRef = resultsRef;
    }

    @Override
    public final void execute(Realm realm) {
        // This fails with ClassCastException unless resultsRef.element holds a RealmResults.
        RealmResults results = (RealmResults) this.resultsRef.element;
        // Empty results delete nothing.
        results.deleteAllFromRealm();
    }
}
