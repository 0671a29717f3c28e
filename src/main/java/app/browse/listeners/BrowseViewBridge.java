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

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import app.prefs.AppPreferences;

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
    public void onOpenFinish(ContentInfo contentInfo) {
        Intrinsics.checkNotNullParameter(contentInfo, "arg");
        BookReaderState state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        // The state is filled in before the indicator and slider refresh below, so those refreshes
        // see the new mode, layout and direction.
        state.pageCount = contentInfo.count;
        state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        // Only the layout value "fix" gives 0. Any other layout is treated as reflowable (1).
        state.contentMode = !Intrinsics.areEqual(contentInfo.label, "fix") ? 1 : 0;
        state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        state.bindDirection = contentInfo.index;
        state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        if (state.bindDirection == 1) {
            // Mirror the page slider for this page direction
            SeekBar seekBar = (SeekBar) this.activity.findViewById(R.id.skb_page_slider);
            Intrinsics.checkNotNullExpressionValue(seekBar, "skb_page_slider");
            seekBar.setRotationY(180.0f);
        }
        state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        // A negative page, for example -1, is raised to 0 before the indicator is drawn.
        if (state.currentPage < 0) {
            state = this.activity.readerState;
            Intrinsics.checkNotNull(state);
            state.currentPage = 0;
        }
        BrowseViewActivity.updatePageIndicator(this.activity);
        BrowseViewActivity.updateSeekBarProgress(this.activity);
        ReaderView readerView = this.activity.readerView;
        Intrinsics.checkNotNull(readerView);
        // The reader view becomes fully opaque again one second after the page state is applied.
        readerView.postDelayed(new Runnable() {
            @Override
            public final void run() {
                ReaderView readerView = BrowseViewBridge.this.activity.readerView;
                Intrinsics.checkNotNull(readerView);
                readerView.setAlpha(1.0f);
            }
        }, 1000);
    }

    @Override
    public String getSettingText() {
        try {
            BookReaderState state = this.activity.readerState;
            Intrinsics.checkNotNull(state);
            HashMap hashMap = new HashMap();
            SharedPreferences sharedPreferences = AppPreferences.preferences;
            Intrinsics.checkNotNull(sharedPreferences);
            // The preference holds one JSON object for all books, keyed by book id. A missing
            // preference reads as "{}".
            String string = sharedPreferences.getString("readingInfoKey", "{}");
            JSONObject jSONObject = new JSONObject(string);
            Iterator<String> keys = jSONObject.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                Intrinsics.checkNotNullExpressionValue(next, "key");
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
    public void onMovePage(PagePosition pagePosition) {
        Intrinsics.checkNotNullParameter(pagePosition, "arg");
        // History positions are only recorded. The current page, progress and display stay
        // unchanged.
        if (pagePosition.visible) {
            BookReaderState state = this.activity.readerState;
            Intrinsics.checkNotNull(state);
            state.historyPages.add(Integer.valueOf(pagePosition.pageIndex));
            return;
        }
        BookReaderState state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        state.currentPage = pagePosition.pageIndex;
        state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        state.progress = pagePosition.scale;
        state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        if (state.contentMode == 1) {
            Intrinsics.checkNotNull(this.activity.readerState);
        }
        BrowseViewActivity.updatePageIndicator(this.activity);
        BrowseViewActivity.updateSeekBarProgress(this.activity);
    }

    @Override
    public void displayMemo(Memo memo) {
        Intrinsics.checkNotNullParameter(memo, "memo");
        StringBuilder sb = new StringBuilder();
        sb.append("m");
        // The id is "m" followed by the current epoch milliseconds.
        sb.append(System.currentTimeMillis());
        memo.annotationId = sb.toString();
        memo.color = "55ff0000";
        Button button = (Button) this.activity.findViewById(R.id.btn_memo_allpy);
        Intrinsics.checkNotNullExpressionValue(button, "btn_memo_allpy");
        button.setText("登録");
        // false marks the dialog as creating a new memo. SaveMemoSuspend branches on this flag.
        this.activity.isEditingMemo = false;
        this.activity.currentMemo = memo;
        this.activity.hideMenus();
        LinearLayout linearLayout = (LinearLayout) this.activity.findViewById(R.id.ll_memo_dialog_root);
        Intrinsics.checkNotNullExpressionValue(linearLayout, "ll_memo_dialog_root");
        linearLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean updateSetting(String str) {
        try {
            Intrinsics.checkNotNullParameter(str, "readingInfo");
            BookReaderState state = this.activity.readerState;
            Intrinsics.checkNotNull(state);
            Intrinsics.checkNotNullParameter(str, "readingInfo");
            HashMap hashMap = new HashMap();
            SharedPreferences sharedPreferences = AppPreferences.preferences;
            Intrinsics.checkNotNull(sharedPreferences);
            // Read-modify-write of the whole object: every book's entry is loaded, this book's
            // entry is replaced, and everything is written back.
            String string = sharedPreferences.getString("readingInfoKey", "{}");
            JSONObject jSONObject = new JSONObject(string);
            Iterator<String> keys = jSONObject.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                Intrinsics.checkNotNullExpressionValue(next, "key");
                // Each value is stored back as a string. A nested value such as {"p":3} is
                // rewritten as the string "{\"p\":3}" on the next save.
                hashMap.put(next, jSONObject.get(next).toString());
            }
            hashMap.put(state.bookId, str);
            SharedPreferences sharedPreferences2 = AppPreferences.preferences;
            Intrinsics.checkNotNull(sharedPreferences2);
            SharedPreferences.Editor edit = sharedPreferences2.edit();
            Map map = MapsKt.toMap(hashMap);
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
    public List<Memo> getAllMemos() {
        BookReaderState state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        return state.memos;
    }

    @Override
    public ReaderSetting getReaderSetting() {
        BookReaderState state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        return state.settings;
    }

    @Override
    public void onShowMenu(MenuInfo menuInfo) {
        Intrinsics.checkNotNullParameter(menuInfo, "arg");
        BookReaderState state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        state.currentPage = menuInfo.lineIndex;
        Intrinsics.checkNotNull(this.activity.readerState);
        LinearLayout linearLayout = (LinearLayout) this.activity.findViewById(R.id.ll_main_menu_root);
        Intrinsics.checkNotNullExpressionValue(linearLayout, "ll_main_menu_root");
        linearLayout.setVisibility(View.VISIBLE);
        ImageButton imageButton = (ImageButton) this.activity.findViewById(R.id.btn_close);
        Intrinsics.checkNotNullExpressionValue(imageButton, "btn_close");
        imageButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBinBError(String str) {
        Intrinsics.checkNotNullParameter(str, "errorMsg");
        // 0 is Toast.LENGTH_SHORT.
        Toast.makeText(this.activity, "リーダーエラー：" + str, 0).show();
    }

    @Override
    public void onWaitStop() {
    }

    @Override
    public void onSelectMemo(String str) {
        Intrinsics.checkNotNullParameter(str, "memoID");
        BookReaderState state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        // Linear search that stops at the first memo whose id matches.
        Iterator<Memo> it = state.memos.iterator();
        Memo memo;
        do {
            if (!it.hasNext()) {
                memo = null;
                break;
            }
            memo = it.next();
        } while (!Intrinsics.areEqual(memo.annotationId, str));
        // An unknown id leaves the dialog closed.
        if (memo == null) {
            return;
        }
        Button button = (Button) this.activity.findViewById(R.id.btn_memo_allpy);
        Intrinsics.checkNotNullExpressionValue(button, "btn_memo_allpy");
        button.setText("更新");
        // true marks the dialog as editing this memo, which is the same object held in
        // state.memos.
        this.activity.isEditingMemo = true;
        this.activity.currentMemo = memo;
        LinearLayout linearLayout = (LinearLayout) this.activity.findViewById(R.id.ll_memo_dialog_root);
        Intrinsics.checkNotNullExpressionValue(linearLayout, "ll_memo_dialog_root");
        linearLayout.setVisibility(View.VISIBLE);
        EditText editText = (EditText) this.activity.findViewById(R.id.et_memo_input);
        editText.setText(memo.text);
    }

    @Override
    public void onWaitStart() {
    }

    @Override
    public void onMovePageOver() {
        Toast.makeText(this.activity, "最終ページ以降に移動しようとしました。", 0).show();
    }

    @Override
    public void onMemoRegistered(Memo memo) {
        Intrinsics.checkNotNullParameter(memo, "memo");
        BookReaderState state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        // Appends without a duplicate check, then refreshes the memo list.
        state.memos.add(memo);
        this.activity.currentMemo = null;
        ArrayAdapter arrayAdapter = this.activity.memoAdapter;
        Intrinsics.checkNotNull(arrayAdapter);
        arrayAdapter.notifyDataSetChanged();
        LinearLayout linearLayout = (LinearLayout) this.activity.findViewById(R.id.ll_memo_dialog_root);
        Intrinsics.checkNotNullExpressionValue(linearLayout, "ll_memo_dialog_root");
        // Selection and menus are cleared only while the memo dialog is visible (0 is
        // View.VISIBLE).
        if (linearLayout.getVisibility() == 0) {
            ReaderView readerView = this.activity.readerView;
            Intrinsics.checkNotNull(readerView);
            readerView.scriptBridge.notifyMenuClosed();
            this.activity.hideMenus();
        }
    }

    @Override
    public void onFindResult(FindResult findResult) {
        Intrinsics.checkNotNullParameter(findResult, "result");
        StringBuilder sb = new StringBuilder();
        sb.append(findResult.startIndex);
        sb.append(" : ");
        sb.append(findResult.endIndex);
        Toast.makeText(this.activity, sb.toString(), 0).show();
    }

    @Override
    public void onReachedEnd() {
        BookReaderState state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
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
