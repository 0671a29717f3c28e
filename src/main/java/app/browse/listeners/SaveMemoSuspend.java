package app.browse.listeners;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import app.bookshelf.ui.ActivityUtils;
import app.settings.BookReaderState;
import app.bribemex.Memo;
import app.bribemex.ReaderBridge;
import app.bribemex.ReaderView;

import c.r;
import c.v.d;
import c.v.j.a.e_2;
import c.v.j.a.h_2;
import c.x.b.q;
import c.x.c.i_2;

import j.a.y;

import java.util.List;

import jp.co.brivalor.bookshelf.R;
import jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity;

@e_2(c = "jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity$setupLayout$5", f = "BrowseViewActivity.kt", l = {}, m = "invokeSuspend")
public final class SaveMemoSuspend extends h_2 implements q<y, View, d<? super r>, Object> {
    public final BrowseViewActivity activity;

    @Override
    public final Object g(Object scopeArg, Object viewArg, Object continuationArg) {
        y $this$create = (y) scopeArg;
        View button = (View) viewArg;
        d<? super r> continuation = (d) continuationArg;
        i_2.e($this$create, "$this$create");
        i_2.e(continuation, "continuation");
        SaveMemoSuspend saveMemoSuspend = new SaveMemoSuspend(activity, continuation);
        return saveMemoSuspend.i(r.a);
    }

    @Override
    public final Object i(Object obj) {
        ActivityUtils.throwOnFailure(obj);
        // Does nothing when no memo is being created or edited.
        Memo memo = activity.currentMemo;
        if (memo == null) {
            return r.a;
        }
        i_2.c(memo);
        EditText editText = (EditText) activity.getCachedView(R.id.et_memo_input);
        i_2.d(editText, "et_memo_input");
        // The text is copied into the memo before the input is cleared. Reversing these two steps
        // would save an empty text.
        memo.text = editText.getText().toString();
        ((EditText) activity.getCachedView(R.id.et_memo_input)).setText("");
        // A new memo is sent on its own. An edited memo is already in state.memos, so the whole
        // list is sent again.
        if (!activity.isSetUp) {
            ReaderView readerView = activity.readerView;
            i_2.c(readerView);
            ReaderBridge bridge = readerView.bridge;
            Memo memo2 = activity.currentMemo;
            bridge.addMemo(memo2);
        } else {
            ReaderView readerView2 = activity.readerView;
            i_2.c(readerView2);
            ReaderBridge bridge2 = readerView2.bridge;
            BookReaderState state = activity.readerState;
            i_2.c(state);
            List<Memo> memos = state.memos;
            bridge2.updateAllMemo(memos);
            final ListView memoList = (ListView) activity.getCachedView(R.id.memo_list);
            // The adapter refresh is posted to the list view, so it runs after the current UI
            // work.
            memoList.post(new Runnable() {
                @Override
                public final void run() {
                    ArrayAdapter arrayAdapter = SaveMemoSuspend.this.activity.memoAdapter;
                    i_2.c(arrayAdapter);
                    arrayAdapter.notifyDataSetChanged();
                }
            });
            // Only the edit path hides the menus here.
            activity.hideMenus();
        }
        // Both paths reset the flag, so the next dialog defaults to creating a new memo.
        activity.isSetUp = false;
        return r.a;
    }

    public SaveMemoSuspend(BrowseViewActivity browseViewActivity, d continuation) {
        super(3, continuation);
        this.activity = browseViewActivity;
    }
}
