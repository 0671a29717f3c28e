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

import c.x.c.i_2;

import java.util.Objects;

import jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class MemoItemClickListener implements AdapterView.OnItemClickListener {
    public final BrowseViewActivity activity;

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        BookReaderState state = this.activity.readerState;
        i_2.c(state);
        // The click position indexes state.memos directly, so the adapter must list memos in the
        // same order.
        Memo memo = state.memos.get(i);
        ReaderView readerView = this.activity.readerView;
        i_2.c(readerView);
        ReaderBridge bridge = readerView.bridge;
        // Throws NullPointerException when the view has no bridge.
        Objects.requireNonNull(bridge);
        Log.i("BinB App ", "showPageByMemo");
        JSONObject memoJson;
        try {
            memoJson = memo.toJson().getJSONObject("Memo");
        } catch (JSONException e) {
            return;
        }
        WebView webView = bridge.webView;
        MemoScriptRunnable runnable = new MemoScriptRunnable(bridge);
        runnable.memoJson = ReaderBridge.encode(memoJson.toString());
        // The script runs on the web view's thread, not within this click callback.
        webView.post(runnable);
    }

    public MemoItemClickListener(BrowseViewActivity browseViewActivity) {
        this.activity = browseViewActivity;
    }
}
