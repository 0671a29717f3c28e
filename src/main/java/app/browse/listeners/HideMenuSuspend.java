/*
 * Click-handler body, as a suspend lambda with no suspension points, that closes the main menu.
 * The reader's script bridge is notified first, then the main menu root and the close button are
 * hidden. This undoes what BrowseViewBridge.onShowMenu shows. It needs activity.readerView to be
 * set and fails fast if it is not.
 */
package app.browse.listeners;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.bribemex.ReaderView;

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

@DebugMetadata(c = "jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity$setupLayout$1", f = "BrowseViewActivity.kt", l = {}, m = "invokeSuspend")
public final class HideMenuSuspend extends SuspendLambda implements Function3<Object, Object, Object, Object> {
    public final BrowseViewActivity activity;

    // Creates a new instance for each click, carrying the activity and the caller's continuation,
    // and runs the body directly; the Unit it produces is returned to the caller synchronously.
    @Override
    public final Object invoke(Object scopeArg, Object viewArg, Object continuationArg) {
        CoroutineScope scope = (CoroutineScope) scopeArg;
        View view = (View) viewArg;
        Continuation<? super Unit> continuation = (Continuation) continuationArg;
        Intrinsics.checkNotNullParameter(scope, "$this$create");
        Intrinsics.checkNotNullParameter(continuation, "continuation");
        return new HideMenuSuspend(activity, continuation).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows a failure held in result; the Unit passed by invoke goes straight through.
        ResultKt.throwOnFailure(result);
        ReaderView readerView = activity.readerView;
        Intrinsics.checkNotNull(readerView);
        readerView.scriptBridge.notifyMenuClosed();
        LinearLayout llMainMenuRoot = (LinearLayout) activity.findViewById(R.id.ll_main_menu_root);
        Intrinsics.checkNotNullExpressionValue(llMainMenuRoot, "ll_main_menu_root");
        // GONE rather than INVISIBLE, so the hidden views also give up their layout space.
        llMainMenuRoot.setVisibility(View.GONE);
        ImageButton btnClose = (ImageButton) activity.findViewById(R.id.btn_close);
        Intrinsics.checkNotNullExpressionValue(btnClose, "btn_close");
        btnClose.setVisibility(View.GONE);
        return Unit.INSTANCE;
    }

    public HideMenuSuspend(BrowseViewActivity browseViewActivity, Continuation continuation) {
        // The arity of 3 matches the scope, view and continuation arguments of invoke.
        super(3, continuation);
        this.activity = browseViewActivity;
    }
}
