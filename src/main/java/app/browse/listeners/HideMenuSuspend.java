package app.browse.listeners;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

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

@e_2(c = "jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity$setupLayout$1", f = "BrowseViewActivity.kt", l = {}, m = "invokeSuspend")
public final class HideMenuSuspend extends h_2 implements q<y, View, d<? super r>, Object> {
    public final BrowseViewActivity activity;

    @Override
    public final Object g(Object scopeArg, Object viewArg, Object continuationArg) {
        y scope = (y) scopeArg;
        View button = (View) viewArg;
        d<? super r> continuation = (d) continuationArg;
        i_2.e(scope, "$this$create");
        i_2.e(continuation, "continuation");
        HideMenuSuspend hideMenuSuspend = new HideMenuSuspend(activity, continuation);
        return hideMenuSuspend.i(r.a);
    }

    @Override
    public final Object i(Object obj) {
        ActivityUtils.throwOnFailure(obj);
        ReaderView readerView = activity.readerView;
        i_2.c(readerView);
        // The text selection is cleared before the main menu and close button are hidden.
        readerView.canvasController.clearSelection();
        LinearLayout llMainMenuRoot = (LinearLayout) activity.getCachedView(R.id.ll_main_menu_root);
        i_2.d(llMainMenuRoot, "ll_main_menu_root");
        // 8 is View.GONE, so the hidden views also give up their layout space.
        llMainMenuRoot.setVisibility(8);
        ImageButton btnClose = (ImageButton) activity.getCachedView(R.id.btn_close);
        i_2.d(btnClose, "btn_close");
        btnClose.setVisibility(8);
        return r.a;
    }

    public HideMenuSuspend(BrowseViewActivity browseViewActivity, d continuation) {
        // The arity of 3 matches the scope, view and continuation arguments of g.
        super(3, continuation);
        this.activity = browseViewActivity;
    }
}
