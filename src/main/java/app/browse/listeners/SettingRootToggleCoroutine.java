package app.browse.listeners;

import android.view.View;
import android.widget.LinearLayout;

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

@e_2(c="jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity$setupLayout$7", f="BrowseViewActivity.kt", l={}, m="invokeSuspend")
public final class SettingRootToggleCoroutine extends h_2 implements q<y, View, d<? super r>, Object> {
	public SettingRootToggleCoroutine(BrowseViewActivity activity, d continuation) {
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

		LinearLayout llSettingRoot = (LinearLayout) activity.getCachedView(R.id.ll_setting_root);
		i_2.d(llSettingRoot, "ll_setting_root");
		llSettingRoot.setVisibility(llSettingRoot.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

		return result;
	}

	@Override
	public final Object i(Object result) {
		ActivityUtils.throwOnFailure(result);

		LinearLayout llSettingRoot = (LinearLayout) activity.getCachedView(R.id.ll_setting_root);
		i_2.d(llSettingRoot, "ll_setting_root");
		llSettingRoot.setVisibility(llSettingRoot.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

		return r.a;
	}
}
