package app.browse.listeners;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import app.settings.BookReaderState;
import app.bribemex.ContentInfo;
import app.bribemex.FindResult;
import app.bribemex.Memo;
import app.bribemex.MenuInfo;
import app.bribemex.PagePosition;
import app.bribemex.ReaderSetting;
import app.bribemex.ReaderView;

import c.t.g_2;
import c.x.c.i_2;

import data.store.local.shared.prefs.AppPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.brivalor.bookshelf.R;
import jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity;

import org.json.JSONObject;

/**
 * Carries reader callbacks into the activity. Each callback reads activity.readerState again
 * instead of caching it, so a replaced state object is always the one updated.
 */
public final class BrowseViewBridge implements ReaderView.ReaderListener {
    public final BrowseViewActivity activity;

    @Override
    public void applyPageState(ContentInfo contentInfo) {
        i_2.e(contentInfo, "arg");
        BookReaderState state = this.activity.readerState;
        i_2.c(state);
        // The state is filled in before the indicator and slider refresh below, so those refreshes
        // see the new mode, layout and direction.
        state.mode = contentInfo.mode;
        state = this.activity.readerState;
        i_2.c(state);
        // Only the layout value "fix" gives 0. Any other layout is treated as reflowable (1).
        state.reflowable = !i_2.a(contentInfo.layout, "fix") ? 1 : 0;
        state = this.activity.readerState;
        i_2.c(state);
        state.direction = contentInfo.direction;
        state = this.activity.readerState;
        i_2.c(state);
        if (state.direction == 1) {
            // Mirror the page slider for this page direction
            SeekBar seekBar = (SeekBar) this.activity.getCachedView(R.id.skb_page_slider);
            i_2.d(seekBar, "skb_page_slider");
            seekBar.setRotationY(180.0f);
        }
        state = this.activity.readerState;
        i_2.c(state);
        // A negative page, for example -1, is raised to 0 before the indicator is drawn.
        if (state.currentPage < 0) {
            state = this.activity.readerState;
            i_2.c(state);
            state.currentPage = 0;
        }
        BrowseViewActivity.updatePageIndicator(this.activity);
        BrowseViewActivity.updateSeekBarProgress(this.activity);
        ReaderView readerView = this.activity.readerView;
        i_2.c(readerView);
        // The reader view becomes fully opaque again one second after the page state is applied.
        readerView.postDelayed(new Runnable() {
            @Override
            public final void run() {
                ReaderView readerView = BrowseViewBridge.this.activity.readerView;
                i_2.c(readerView);
                readerView.setAlpha(1.0f);
            }
        }, 1000);
    }

    @Override
    public String getReadingInfo() {
        try {
            BookReaderState state = this.activity.readerState;
            i_2.c(state);
            HashMap hashMap = new HashMap();
            SharedPreferences sharedPreferences = AppPreferences.preferences;
            i_2.c(sharedPreferences);
            // The preference holds one JSON object for all books, keyed by book id. A missing
            // preference reads as "{}".
            String string = sharedPreferences.getString("readingInfoKey", "{}");
            JSONObject jSONObject = new JSONObject(string);
            Iterator<String> keys = jSONObject.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                i_2.d(next, "key");
                hashMap.put(next, jSONObject.get(next).toString());
            }
            String str = (String) hashMap.get(state.bookId);
            // Returns "" when this book has no entry. A preference that fails to parse is rethrown
            // unchecked.
            return str == null ? "" : str;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onPageChanged(PagePosition pagePosition) {
        i_2.e(pagePosition, "arg");
        // Deferred positions are only queued. The current page, progress and display stay
        // unchanged.
        if (pagePosition.deferred) {
            BookReaderState state = this.activity.readerState;
            i_2.c(state);
            state.deferredPages.add(Integer.valueOf(pagePosition.page));
            return;
        }
        BookReaderState state = this.activity.readerState;
        i_2.c(state);
        state.currentPage = pagePosition.page;
        state = this.activity.readerState;
        i_2.c(state);
        state.progress = pagePosition.progress;
        state = this.activity.readerState;
        i_2.c(state);
        if (state.reflowable == 1) {
            i_2.c(this.activity.readerState);
        }
        BrowseViewActivity.updatePageIndicator(this.activity);
        BrowseViewActivity.updateSeekBarProgress(this.activity);
    }

    @Override
    public void addNewMemo(Memo memo) {
        i_2.e(memo, "memo");
        StringBuilder sb = new StringBuilder();
        sb.append("m");
        // The id is "m" followed by the current epoch milliseconds.
        sb.append(System.currentTimeMillis());
        memo.id = sb.toString();
        memo.color = "55ff0000";
        Button button = (Button) this.activity.getCachedView(R.id.btn_memo_allpy);
        i_2.d(button, "btn_memo_allpy");
        button.setText("登録");
        // false marks the dialog as creating a new memo. SaveMemoSuspend branches on this flag.
        this.activity.isSetUp = false;
        this.activity.currentMemo = memo;
        this.activity.hideMenus();
        LinearLayout linearLayout = (LinearLayout) this.activity.getCachedView(R.id.ll_memo_dialog_root);
        i_2.d(linearLayout, "ll_memo_dialog_root");
        linearLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean saveReadingInfo(String str) {
        try {
            i_2.e(str, "readingInfo");
            BookReaderState state = this.activity.readerState;
            i_2.c(state);
            i_2.e(str, "readingInfo");
            HashMap hashMap = new HashMap();
            SharedPreferences sharedPreferences = AppPreferences.preferences;
            i_2.c(sharedPreferences);
            // Read-modify-write of the whole object: every book's entry is loaded, this book's
            // entry is replaced, and everything is written back.
            String string = sharedPreferences.getString("readingInfoKey", "{}");
            JSONObject jSONObject = new JSONObject(string);
            Iterator<String> keys = jSONObject.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                i_2.d(next, "key");
                // Each value is stored back as a string. A nested value such as {"p":3} is
                // rewritten as the string "{\"p\":3}" on the next save.
                hashMap.put(next, jSONObject.get(next).toString());
            }
            hashMap.put(state.bookId, str);
            SharedPreferences sharedPreferences2 = AppPreferences.preferences;
            i_2.c(sharedPreferences2);
            SharedPreferences.Editor edit = sharedPreferences2.edit();
            Map map = g_2.X(hashMap);
            JSONObject jSONObject2 = new JSONObject(map);
            edit.putString("readingInfoKey", jSONObject2.toString());
            // apply() commits in the background. The method returns true whenever no exception is
            // thrown.
            edit.apply();
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public List<Memo> getMemos() {
        BookReaderState state = this.activity.readerState;
        i_2.c(state);
        return state.memos;
    }

    @Override
    public ReaderSetting getSettings() {
        BookReaderState state = this.activity.readerState;
        i_2.c(state);
        return state.settings;
    }

    @Override
    public void showMenu(MenuInfo menuInfo) {
        i_2.e(menuInfo, "arg");
        BookReaderState state = this.activity.readerState;
        i_2.c(state);
        state.currentPage = menuInfo.page;
        i_2.c(this.activity.readerState);
        LinearLayout linearLayout = (LinearLayout) this.activity.getCachedView(R.id.ll_main_menu_root);
        i_2.d(linearLayout, "ll_main_menu_root");
        linearLayout.setVisibility(View.VISIBLE);
        ImageButton imageButton = (ImageButton) this.activity.getCachedView(R.id.btn_close);
        i_2.d(imageButton, "btn_close");
        imageButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showError(String str) {
        i_2.e(str, "errorMsg");
        // 0 is Toast.LENGTH_SHORT.
        Toast.makeText(this.activity, "リーダーエラー：" + str, 0).show();
    }

    @Override
    public void onHidden() {
    }

    @Override
    public void editMemo(String str) {
        i_2.e(str, "memoID");
        BookReaderState state = this.activity.readerState;
        i_2.c(state);
        // Linear search that stops at the first memo whose id matches.
        Iterator<Memo> it = state.memos.iterator();
        Memo memo;
        do {
            if (!it.hasNext()) {
                memo = null;
                break;
            }
            memo = it.next();
        } while (!i_2.a(memo.id, str));
        // An unknown id leaves the dialog closed.
        if (memo == null) {
            return;
        }
        Button button = (Button) this.activity.getCachedView(R.id.btn_memo_allpy);
        i_2.d(button, "btn_memo_allpy");
        button.setText("更新");
        // true marks the dialog as editing this memo, which is the same object held in
        // state.memos.
        this.activity.isSetUp = true;
        this.activity.currentMemo = memo;
        LinearLayout linearLayout = (LinearLayout) this.activity.getCachedView(R.id.ll_memo_dialog_root);
        i_2.d(linearLayout, "ll_memo_dialog_root");
        linearLayout.setVisibility(View.VISIBLE);
        EditText editText = (EditText) this.activity.getCachedView(R.id.et_memo_input);
        editText.setText(memo.text);
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onLastPageReached() {
        Toast.makeText(this.activity, "最終ページ以降に移動しようとしました。", 0).show();
    }

    @Override
    public void saveMemo(Memo memo) {
        i_2.e(memo, "memo");
        BookReaderState state = this.activity.readerState;
        i_2.c(state);
        // Appends without a duplicate check, then refreshes the memo list.
        state.memos.add(memo);
        this.activity.currentMemo = null;
        ArrayAdapter arrayAdapter = this.activity.memoAdapter;
        i_2.c(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();
        LinearLayout linearLayout = (LinearLayout) this.activity.getCachedView(R.id.ll_memo_dialog_root);
        i_2.d(linearLayout, "ll_memo_dialog_root");
        // Selection and menus are cleared only while the memo dialog is visible (0 is
        // View.VISIBLE).
        if (linearLayout.getVisibility() == 0) {
            ReaderView readerView = this.activity.readerView;
            i_2.c(readerView);
            readerView.canvasController.clearSelection();
            this.activity.hideMenus();
        }
    }

    @Override
    public void showResult(FindResult findResult) {
        i_2.e(findResult, "result");
        StringBuilder sb = new StringBuilder();
        sb.append(findResult.code);
        sb.append(" : ");
        sb.append(findResult.message);
        Toast.makeText(this.activity, sb.toString(), 0).show();
    }

    @Override
    public void resetZoom() {
        BookReaderState state = this.activity.readerState;
        i_2.c(state);
        // 1.0 is the top of the slider scale: SeekBarListener maps 10000 to 1.0.
        state.progress = 1.0f;
        BrowseViewActivity.updateSeekBarProgress(this.activity);
        BrowseViewActivity.updatePageIndicator(this.activity);
    }

    public BrowseViewBridge(BrowseViewActivity browseViewActivity) {
        super();
        this.activity = browseViewActivity;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns normally. The return type only lets callers write "throw
        // sneakyThrow(...)".
        throw (T) thrown;
    }
}
