package app.browse.listeners;

import android.view.View;
import android.widget.EditText;

import app.bookshelf.ui.ActivityUtils;
import app.bribemex.ReaderView;

import c.r;
import c.v.d;
import c.v.j.a.e_2;
import c.v.j.a.h_2;
import c.x.b.q;
import c.x.c.i_2;

import j.a.y;

import jp.co.brivalor.bookshelf.R;
import jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity;

@e_2(c = "jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity$setupLayout$3", f = "BrowseViewActivity.kt", l = {}, m = "invokeSuspend")
public final class ClearMemoInputSuspend extends h_2 implements q<y, View, d<? super r>, Object> {
    public final BrowseViewActivity activity;

    @Override
    public final Object g(Object scopeArg, Object viewArg, Object continuationArg) {
        y scope = (y) scopeArg;
        View button = (View) viewArg;
        d<? super r> continuation = (d) continuationArg;
        i_2.e(scope, "$this$create");
        i_2.e(continuation, "continuation");
        ClearMemoInputSuspend clearMemoInputSuspend = new ClearMemoInputSuspend(activity, continuation);
        return clearMemoInputSuspend.i(r.a);
    }

    @Override
    public final Object i(Object obj) {
        ActivityUtils.throwOnFailure(obj);
        EditText editText = (EditText) activity.getCachedView(R.id.et_memo_input);
        // The input is cleared before the menus are hidden, so the dialog opens empty the next
        // time.
        editText.setText("");
        ReaderView readerView = activity.readerView;
        i_2.c(readerView);
        readerView.canvasController.clearSelection();
        activity.hideMenus();
        return r.a;
    }

    public ClearMemoInputSuspend(BrowseViewActivity browseViewActivity, d continuation) {
        super(3, continuation);
        this.activity = browseViewActivity;
    }
}
