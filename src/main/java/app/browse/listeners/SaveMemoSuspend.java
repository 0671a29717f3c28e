/*
 * Apply-button handler body, as a suspend lambda that never suspends, that saves the memo in the
 * dialog. It reads activity.currentMemo and isEditingMemo, which are set beforehand by
 * BrowseViewBridge.displayMemo (add mode) or onSelectMemo (update mode). It copies the input text
 * into the memo and passes it to the reader bridge.
 */
package app.browse.listeners;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import app.settings.BookReaderState;
import app.bribemex.Memo;
import app.bribemex.ReaderBridge;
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

@DebugMetadata(c = "jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity$setupLayout$5", f = "BrowseViewActivity.kt", l = {}, m = "invokeSuspend")
public final class SaveMemoSuspend extends SuspendLambda implements Function3<Object, Object, Object, Object> {
    public final BrowseViewActivity activity;

    @Override
    public final Object invoke(Object scopeArg, Object viewArg, Object continuationArg) {
        CoroutineScope scope = (CoroutineScope) scopeArg;
        View view = (View) viewArg;
        Continuation<? super Unit> continuation = (Continuation) continuationArg;
        Intrinsics.checkNotNullParameter(scope, "$this$create");
        Intrinsics.checkNotNullParameter(continuation, "continuation");
        return new SaveMemoSuspend(activity, continuation).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        Memo memo = activity.currentMemo;
        // With no memo in progress, for example after onMemoRegistered has cleared it, the click
        // does nothing, not even clearing the input.
        if (memo == null) {
            return Unit.INSTANCE;
        }
        EditText memoInput = (EditText) activity.findViewById(R.id.et_memo_input);
        Intrinsics.checkNotNullExpressionValue(memoInput, "et_memo_input");
        memo.text = memoInput.getText().toString();
        memoInput.setText("");
        // Add mode only hands the memo to the bridge. The memo joins state.memos later, in
        // onMemoRegistered, which also refreshes the list and closes the menus.
        if (!activity.isEditingMemo) {
            ReaderView readerView = activity.readerView;
            Intrinsics.checkNotNull(readerView);
            ReaderBridge bridge = readerView.bridge;
            bridge.addMemo(activity.currentMemo);
        } else {
            ReaderView readerView = activity.readerView;
            Intrinsics.checkNotNull(readerView);
            ReaderBridge bridge = readerView.bridge;
            BookReaderState state = activity.readerState;
            Intrinsics.checkNotNull(state);
            bridge.updateAllMemo(state.memos);
            final ListView memoList = (ListView) activity.findViewById(R.id.memo_list);
            // The refresh is posted to the list view, so it runs on the UI thread after this
            // handler returns.
            memoList.post(new Runnable() {
                @Override
                public final void run() {
                    ArrayAdapter arrayAdapter = SaveMemoSuspend.this.activity.memoAdapter;
                    Intrinsics.checkNotNull(arrayAdapter);
                    arrayAdapter.notifyDataSetChanged();
                }
            });
            activity.hideMenus();
        }
        // Reset in both modes, so the next dialog opens in add mode unless onSelectMemo sets it
        // again.
        activity.isEditingMemo = false;
        return Unit.INSTANCE;
    }

    public SaveMemoSuspend(BrowseViewActivity browseViewActivity, Continuation continuation) {
        super(3, continuation);
        this.activity = browseViewActivity;
    }
}
