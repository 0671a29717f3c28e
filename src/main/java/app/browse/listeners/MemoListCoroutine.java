package app.browse.listeners;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import c.r;
import c.v.d;
import c.v.j.a.e_2;
import c.v.j.a.h_2;
import c.x.b.q;
import c.x.c.i_2;

import j.a.y;

import app.bookshelf.ui.ActivityUtils;

import jp.co.brivalor.bookshelf.R;
import jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity;

@e_2(c="jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity$setupLayout$6", f="BrowseViewActivity.kt", l={}, m="invokeSuspend")
public final class MemoListCoroutine extends h_2 implements q<y, View, d<? super r>, Object> {
	public MemoListCoroutine(BrowseViewActivity activity, d continuation) {
		super(3, continuation);
		this.activity = activity;
	}

	public final BrowseViewActivity activity;

	@Override
	public final Object g(Object scope, Object view, Object continuation) {
		y yVar = (y) scope;
		d cont = (d) continuation;
		i_2.e(yVar, "$this$create");
		i_2.e(cont, "continuation");
		BrowseViewActivity activity = this.activity;
		cont.c();
		r result = r.a;
		ActivityUtils.throwOnFailure(result);

		ListView memoList = (ListView) activity.getCachedView(R.id.memo_list);
		i_2.d(memoList, "memo_list");
		memoList.setVisibility(View.VISIBLE);

		// Hide MainMenu
		LinearLayout llMainMenuRoot = (LinearLayout) activity.getCachedView(R.id.ll_main_menu_root);
		i_2.d(llMainMenuRoot, "ll_main_menu_root");
		llMainMenuRoot.setVisibility(View.GONE);

		// Hide close button
		ImageButton btnClose = (ImageButton) activity.getCachedView(R.id.btn_close);
		i_2.d(btnClose, "btn_close");
		btnClose.setVisibility(View.GONE);

		return result;
	}

	@Override
	public final Object i(Object result) {
		ActivityUtils.throwOnFailure(result);

		ListView memoList = (ListView) activity.getCachedView(R.id.memo_list);
		i_2.d(memoList, "memo_list");
		memoList.setVisibility(View.VISIBLE);

		// Hide MainMenu
		LinearLayout llMainMenuRoot = (LinearLayout) activity.getCachedView(R.id.ll_main_menu_root);
		i_2.d(llMainMenuRoot, "ll_main_menu_root");
		llMainMenuRoot.setVisibility(View.GONE);

		// Hide close button
		ImageButton btnClose = (ImageButton) activity.getCachedView(R.id.btn_close);
		i_2.d(btnClose, "btn_close");
		btnClose.setVisibility(View.GONE);

		return r.a;
	}
}
