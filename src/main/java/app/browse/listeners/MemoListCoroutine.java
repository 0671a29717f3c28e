/*
 * Opens the memo list on the browse screen by showing the memo list view and hiding the main menu
 * root and the close button. The class is a three-argument suspend lambda that takes a coroutine
 * scope, a view and a continuation, and it never reads the view argument. invoke does the work
 * directly and returns Unit. invokeSuspend repeats the same steps, so either entry point leaves
 * the same visible state. Running it again changes nothing further, because each step sets a fixed
 * visibility.
 */
package app.browse.listeners;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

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

@DebugMetadata(c="jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity$setupLayout$6", f="BrowseViewActivity.kt", l={}, m="invokeSuspend")
public final class MemoListCoroutine extends SuspendLambda implements Function3<Object, Object, Object, Object> {
	public MemoListCoroutine(BrowseViewActivity activity, Continuation continuation) {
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
		// Unit is never a failure result, so this check cannot throw here.
		ResultKt.throwOnFailure(result);

		ListView memoList = (ListView) activity.findViewById(R.id.memo_list);
		Intrinsics.checkNotNullExpressionValue(memoList, "memo_list");
		memoList.setVisibility(View.VISIBLE);

		// Hide MainMenu
		LinearLayout llMainMenuRoot = (LinearLayout) activity.findViewById(R.id.ll_main_menu_root);
		Intrinsics.checkNotNullExpressionValue(llMainMenuRoot, "ll_main_menu_root");
		// GONE is used rather than INVISIBLE so the menu gives up its layout space.
		llMainMenuRoot.setVisibility(View.GONE);

		// Hide close button
		ImageButton btnClose = (ImageButton) activity.findViewById(R.id.btn_close);
		Intrinsics.checkNotNullExpressionValue(btnClose, "btn_close");
		btnClose.setVisibility(View.GONE);

		return result;
	}

	@Override
	public final Object invokeSuspend(Object result) {
		// A failed result passed in is rethrown before any view is touched.
		ResultKt.throwOnFailure(result);

		ListView memoList = (ListView) activity.findViewById(R.id.memo_list);
		Intrinsics.checkNotNullExpressionValue(memoList, "memo_list");
		memoList.setVisibility(View.VISIBLE);

		// Hide MainMenu
		LinearLayout llMainMenuRoot = (LinearLayout) activity.findViewById(R.id.ll_main_menu_root);
		Intrinsics.checkNotNullExpressionValue(llMainMenuRoot, "ll_main_menu_root");
		llMainMenuRoot.setVisibility(View.GONE);

		// Hide close button
		ImageButton btnClose = (ImageButton) activity.findViewById(R.id.btn_close);
		Intrinsics.checkNotNullExpressionValue(btnClose, "btn_close");
		btnClose.setVisibility(View.GONE);

		return Unit.INSTANCE;
	}
}
