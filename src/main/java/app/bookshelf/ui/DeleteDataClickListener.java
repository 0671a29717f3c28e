package app.bookshelf.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebStorage;

import c.x.c.i_2;
import c.x.c.s;

import g.b.m_2;
import g.b.o_2;
import g.b.v;
import g.b.z;

import app.bribemex.ReaderView;

import app.realm.model.RealmEntity;
import app.realm.ops.DeleteAllAction;
import app.realm.ops.RealmHolder;

import io.realm.internal.ObservableCollection;
import io.realm.internal.OsResults;
import io.realm.internal.OsSharedRealm;
import io.realm.internal.Table;
import io.realm.internal.TableQuery;
import io.realm.internal.core.DescriptorOrdering;

import java.io.File;

import jp.co.brivalor.bookshelf.activity.main.MainActivity;
import jp.co.brivalor.bookshelf.fragment.main.BookFragment;
import jp.co.brivalor.bookshelf.model.user.User;

/**
 * Dialog button handler that wipes local book data and web storage, then relaunches the main
 * screen for the same user.
 */
public final class DeleteDataClickListener implements DialogInterface.OnClickListener {
    public final User user;
    public final Context context;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Every cached fragment is reset to -1, meaning no page loaded. The array may still be
        // null if no fragment has been created.
        BookFragment[] bookFragmentArr = MainActivity.bookFragments;
        if (bookFragmentArr != null) {
            for (BookFragment bookFragment : bookFragmentArr) {
                bookFragment.lastLoadedPage = -1;
            }
        }
        RealmHolder realmHolder = RealmHolder.instance;
        i_2.e(RealmEntity.class, "obj");
        s resultsRef = new s<>();
        o_2 realm = RealmHolder.realm;
        realm.e();

        // An empty ordering, so the results come back in no particular sort order.
        DescriptorOrdering descriptorOrdering = new DescriptorOrdering();

        TableQuery tableQuery;
        if (!v.class.isAssignableFrom(RealmEntity.class)) {
            tableQuery = null;
        } else {
            Table entityTable = realm.w.b(RealmEntity.class).c;
            // A where-clause with no conditions, so the query matches every RealmEntity row.
            long wherePtr = entityTable.nativeWhere(entityTable.n);
            tableQuery = new TableQuery(entityTable.o, entityTable, wherePtr);
        }

        realm.e();
        realm.a();
        OsSharedRealm osSharedRealm = realm.r;
        int resultsVersion = OsResults.v;

        tableQuery.a();

        long resultsPtr = OsResults.nativeCreateResults(osSharedRealm.getNativePtr(), tableQuery.o, descriptorOrdering.n);
        Table table = tableQuery.n;
        OsResults osResults = new OsResults(osSharedRealm, table, resultsPtr);

        m_2 realmResults = new z<>(realm, osResults, RealmEntity.class);

        realmResults.n.e();
        OsResults query =
                realmResults.q;

        if (!query.r) {
            OsResults.nativeEvaluateQueryIfNeeded(query.n, false);
            g.b.e0.d listener = new g.b.e0.d();
            if (!query.r) {
                query.r = true;
                query.t.b(new ObservableCollection.a(listener));
            }
        }

        // The delete action reads the results from this holder rather than taking them directly.
        resultsRef.n = realmResults;

        RealmHolder.realm
                .l(new DeleteAllAction(resultsRef));

        String str = ReaderView.baseDir;
        // Clears web storage for every origin used by this app's WebViews, not just the reader's.
        WebStorage.getInstance().deleteAllData();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ReaderView.baseDir);
        stringBuilder.append("/");
        stringBuilder.append("reader2");
        stringBuilder.append("/");
        // For example, a baseDir of "/data/x" gives "/data/x/reader2/book".
        String bookDir = stringBuilder.append("book").toString();

        BookshelfActions.deleteDirectory(new File(bookDir));

        // Relaunch comes last, so the new screen starts after both the store and the book
        // directory are emptied.
        MainActivity.relaunch(this.user, this.context);
    }

    public DeleteDataClickListener(User user, Context context) {
        this.user = user;
        this.context = context;
    }
}
