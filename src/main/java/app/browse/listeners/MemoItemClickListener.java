/*
 * Handles taps on the memo list by asking the reader to show where the tapped memo is. The memo is
 * looked up in readerState.memos by list position and serialised to JSON. Its inner "Memo" object
 * is then handed to a MemoScriptRunnable, which is posted to the bridge's web view.
 */
package app.browse.listeners;

import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import app.settings.BookReaderState;
import app.bribemex.Memo;
import app.bribemex.MemoScriptRunnable;
import app.bribemex.ReaderBridge;
import app.bribemex.ReaderView;

import kotlin.jvm.internal.Intrinsics;

import java.util.Objects;

import jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class MemoItemClickListener implements AdapterView.OnItemClickListener {
    public final BrowseViewActivity activity;

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        BookReaderState state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        // The row position indexes state.memos directly, so the list adapter must show the memos
        // in this list's order.
        Memo memo = state.memos.get(position);
        ReaderView readerView = this.activity.readerView;
        Intrinsics.checkNotNull(readerView);
        ReaderBridge bridge = readerView.bridge;
        Objects.requireNonNull(bridge);
        Log.i("BinB App ", "showPageByMemo");
        JSONObject memoJson;
        try {
            memoJson = memo.toJson().getJSONObject("Memo");
        } catch (JSONException e) {
            return;
        }
        WebView webView = bridge.readerView;
        MemoScriptRunnable runnable = new MemoScriptRunnable(bridge);
        runnable.memoJson = memoJson.toString();
        // Posting queues the script call on the web view's UI thread instead of running it here.
        webView.post(runnable);
    }

    public MemoItemClickListener(BrowseViewActivity browseViewActivity) {
        this.activity = browseViewActivity;
    }
}
