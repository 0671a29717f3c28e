/*
 * Toggles the browse screen's settings panel, flipping the settings root between visible and gone
 * on each run. Like the memo list handler, it is a three-argument suspend lambda whose view
 * argument is unused. invoke performs the toggle directly and invokeSuspend performs the same
 * toggle, so each call through either entry point flips the panel exactly once.
 */
package app.browse.listeners;

import android.view.View;
import android.widget.LinearLayout;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;

import jp.co.brivalor.bookshelf.R;
import jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity;

@DebugMetadata(c="jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity$setupLayout$7", f="BrowseViewActivity.kt", l={}, m="invokeSuspend")
public final class SettingRootToggleCoroutine extends SuspendLambda implements Function3<Object, Object, Object, Object> {
	public SettingRootToggleCoroutine(BrowseViewActivity activity, Continuation continuation) {
		super(3, continuation);
		this.activity = activity;
	}

	public final BrowseViewActivity activity;

	@Override
	public final Object invoke(Object scopeArg, Object viewArg, Object continuationArg) {
		CoroutineScope scope = (CoroutineScope) scopeArg;
		Continuation continuation = (Continuation) continuationArg;
		Intrinsics.checkNotNullParameter(scope, "$this$create");
		Intrinsics.checkNotNullParameter(continuation, "continuation");
		Unit result = Unit.INSTANCE;
		ResultKt.throwOnFailure(result);

		LinearLayout llSettingRoot = (LinearLayout) activity.findViewById(R.id.ll_setting_root);
		Intrinsics.checkNotNullExpressionValue(llSettingRoot, "ll_setting_root");
		// VISIBLE becomes GONE, and both GONE and INVISIBLE become VISIBLE, so a panel hidden
		// elsewhere with INVISIBLE opens on the next run.
		llSettingRoot.setVisibility(llSettingRoot.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

		return result;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		// A failed result is rethrown before the panel is touched.
		ResultKt.throwOnFailure(result);

		LinearLayout llSettingRoot = (LinearLayout) activity.findViewById(R.id.ll_setting_root);
		Intrinsics.checkNotNullExpressionValue(llSettingRoot, "ll_setting_root");
		llSettingRoot.setVisibility(llSettingRoot.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

		return Unit.INSTANCE;
	}
}
