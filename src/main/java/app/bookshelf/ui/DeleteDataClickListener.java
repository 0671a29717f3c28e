/*
 * Wipes local reading data when its dialog button is clicked. It first resets the last requested
 * page of every page fragment. It then deletes every stored RealmEntity in one transaction, clears
 * all WebView storage and removes the reader2/book directory under the reader base path. Finally,
 * it saves the given user's login with the given context.
 */
package app.bookshelf.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebStorage;

import kotlin.jvm.internal.Ref.ObjectRef;

import io.realm.Realm;

import app.bribemex.ReaderView;

import app.realm.model.RealmEntity;
import app.realm.ops.DeleteAllAction;
import app.realm.ops.RealmHolder;

import java.io.File;

import jp.co.brivalor.bookshelf.activity.main.MainActivity;
import jp.co.brivalor.bookshelf.fragment.main.BookFragment;
import jp.co.brivalor.bookshelf.model.user.User;

public final class DeleteDataClickListener implements DialogInterface.OnClickListener {
    public final User user;
    public final Context context;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        BookFragment[] fragments = MainActivity.pageFragments;
        if (fragments != null) {
            for (BookFragment fragment : fragments) {
                // Every fragment is reset to -1 before its data is removed, so none keeps a page
                // number from before the wipe.
                fragment.lastRequestedPage = -1;
            }
        }
        ObjectRef resultsRef = new ObjectRef<>();
        Realm realm = RealmHolder.realm;

        // The query results are placed in the ref so that DeleteAllAction can delete them inside
        // the transaction on the same shared realm.
        resultsRef.element = realm.where(RealmEntity.class).findAll();

        RealmHolder.realm
                .executeTransaction(new DeleteAllAction(resultsRef));

        WebStorage.getInstance().deleteAllData();
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(ReaderView.basePath);
        stringBuilder.append("/");
        stringBuilder.append("reader2");
        stringBuilder.append("/");
        // For example, a basePath of "/data/x" gives "/data/x/reader2/book".
        String bookDir = stringBuilder.append("book").toString();

        ActivityUtils.deleteRecursive(new File(bookDir));

        // Runs last, so the login is written only after the stored records and book files have
        // been removed.
        MainActivity.saveLogin(this.user, this.context);
    }

    public DeleteDataClickListener(User user, Context context) {
        this.user = user;
        this.context = context;
    }
}
