/*
 * Click-handler body, run as a Kotlin suspend lambda, that cancels memo entry. It empties the memo
 * text box, tells the reader's script bridge that the menu closed, and hides the activity's menus.
 * Nothing in it suspends, so all of this work finishes inside the call.
 */
package app.browse.listeners;

import android.view.View;
import android.widget.EditText;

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

@DebugMetadata(c = "jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity$setupLayout$3", f = "BrowseViewActivity.kt", l = {}, m = "invokeSuspend")
public final class ClearMemoInputSuspend extends SuspendLambda implements Function3<Object, Object, Object, Object> {
    public final BrowseViewActivity activity;

    // Each call builds a fresh instance bound to the given continuation and runs its body at once
    // with Unit as the incoming result.
    @Override
    public final Object invoke(Object scopeArg, Object viewArg, Object continuationArg) {
        CoroutineScope scope = (CoroutineScope) scopeArg;
        View view = (View) viewArg;
        Continuation<? super Unit> continuation = (Continuation) continuationArg;
        Intrinsics.checkNotNullParameter(scope, "$this$create");
        Intrinsics.checkNotNullParameter(continuation, "continuation");
        return new ClearMemoInputSuspend(activity, continuation).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the incoming result holds a failure; the Unit passed by invoke goes straight
        // through.
        ResultKt.throwOnFailure(result);
        EditText memoInput = (EditText) activity.findViewById(R.id.et_memo_input);
        memoInput.setText("");
        ReaderView readerView = activity.readerView;
        Intrinsics.checkNotNull(readerView);
        readerView.scriptBridge.notifyMenuClosed();
        activity.hideMenus();
        return Unit.INSTANCE;
    }

    public ClearMemoInputSuspend(BrowseViewActivity browseViewActivity, Continuation continuation) {
        super(3, continuation);
        this.activity = browseViewActivity;
    }
}
