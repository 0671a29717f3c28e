/*
 * Receives callbacks from the reader view and turns them into changes to the activity's
 * BookReaderState and on-screen widgets. onOpenFinish, onMovePage and onReachedEnd write page,
 * layout and progress fields into readerState, then refresh the page indicator and slider. The
 * memo callbacks switch the activity's currentMemo and isEditingMemo between the add and update
 * modes that SaveMemoSuspend later acts on. getSettingText and updateSetting share one JSON object
 * in SharedPreferences under "readingInfoKey", which holds one reading-info string per book id.
 * Every callback re-reads activity.readerState and fails fast if it is null, so the activity must
 * set it before the reader starts calling back.
 */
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

public final class BrowseViewBridge implements ReaderView.ReaderListener {
    /**
     * The activity whose state and views every callback reads and writes; it is set once, in the
     * constructor.
     */
    public final BrowseViewActivity activity;

    /**
     * Fills in page count, content mode and binding direction first, then refreshes the indicator
     * and slider at the end.
     */
    @Override
    public void onOpenFinish(ContentInfo contentInfo) {
        Intrinsics.checkNotNullParameter(contentInfo, "arg");
        BookReaderState state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        state.pageCount = contentInfo.contentLength;
        state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        // contentMode is 0 only when the content type is exactly "fix"; any other type, null
        // included, gives 1.
        state.contentMode = !Intrinsics.areEqual(contentInfo.contentType, "fix") ? 1 : 0;
        state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        state.bindDirection = contentInfo.binding;
        state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        if (state.bindDirection == 1) {
            // Mirror the page slider for this page direction
            SeekBar pageSlider = (SeekBar) this.activity.findViewById(R.id.skb_page_slider);
            Intrinsics.checkNotNullExpressionValue(pageSlider, "skb_page_slider");
            pageSlider.setRotationY(180.0f);
        }
        state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        // A negative current page, for example -1, becomes 0; pages 0 and above are kept as they
        // are.
        if (state.currentPage < 0) {
            state = this.activity.readerState;
            Intrinsics.checkNotNull(state);
            state.currentPage = 0;
        }
        BrowseViewActivity.updatePageIndicator(this.activity);
        BrowseViewActivity.updateSeekBarProgress(this.activity);
        ReaderView readerView = this.activity.readerView;
        Intrinsics.checkNotNull(readerView);
        // Full opacity comes back 1000 ms after opening finishes, posted to the reader view's own
        // queue; whatever alpha the view had before stays for that second.
        readerView.postDelayed(new Runnable() {
            @Override
            public final void run() {
                ReaderView readerView = BrowseViewBridge.this.activity.readerView;
                Intrinsics.checkNotNull(readerView);
                readerView.setAlpha(1.0f);
            }
        }, 1000);
    }

    /**
     * Returns the reading-info string stored for the current book id, or "" when none is stored.
     * The whole stored object is parsed on every call, and a missing preference parses as the
     * empty object "{}". Each value is turned into text with toString.
     */
    @Override
    public String getSettingText() {
        try {
            BookReaderState state = this.activity.readerState;
            Intrinsics.checkNotNull(state);
            HashMap<String, String> entriesByBook = new HashMap<>();
            SharedPreferences sharedPreferences = AppPreferences.preferences;
            Intrinsics.checkNotNull(sharedPreferences);
            String storedJson = sharedPreferences.getString("readingInfoKey", "{}");
            JSONObject allEntries = new JSONObject(storedJson);
            Iterator<String> keys = allEntries.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Intrinsics.checkNotNullExpressionValue(key, "key");
                entriesByBook.put(key, allEntries.get(key).toString());
            }
            String bookEntry = entriesByBook.get(state.bookId);
            return bookEntry == null ? "" : bookEntry;
        } catch (Throwable thrown) {
            // Malformed stored JSON makes JSONObject throw; that exception leaves this method
            // unchanged in type, even though the method does not declare it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A move that is not a history entry sets currentPage and progress from the position, then
     * refreshes the indicator and slider.
     */
    @Override
    public void onMovePage(PagePosition pagePosition) {
        Intrinsics.checkNotNullParameter(pagePosition, "arg");
        // History positions are only recorded. The current page, progress and display stay
        // unchanged.
        if (pagePosition.addToHistory) {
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
        state.progress = pagePosition.rate;
        state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        if (state.contentMode == 1) {
            Intrinsics.checkNotNull(this.activity.readerState);
        }
        BrowseViewActivity.updatePageIndicator(this.activity);
        BrowseViewActivity.updateSeekBarProgress(this.activity);
    }

    /**
     * Takes the memo the reader passes in as a new one and opens the memo dialog in add mode.
     */
    @Override
    public void displayMemo(Memo memo) {
        Intrinsics.checkNotNullParameter(memo, "memo");
        // The id is "m" followed by the current time in milliseconds; a time of 1234 would give
        // "m1234".
        StringBuilder idBuilder = new StringBuilder();
        idBuilder.append("m");
        idBuilder.append(System.currentTimeMillis());
        memo.annotationId = idBuilder.toString();
        memo.color = "55ff0000";
        Button applyButton = (Button) this.activity.findViewById(R.id.btn_memo_allpy);
        Intrinsics.checkNotNullExpressionValue(applyButton, "btn_memo_allpy");
        // The register label together with isEditingMemo false makes SaveMemoSuspend hand this
        // memo to bridge.addMemo. The menus are hidden before the dialog is made visible.
        applyButton.setText("登録");
        this.activity.isEditingMemo = false;
        this.activity.currentMemo = memo;
        this.activity.hideMenus();
        LinearLayout memoDialog = (LinearLayout) this.activity.findViewById(R.id.ll_memo_dialog_root);
        Intrinsics.checkNotNullExpressionValue(memoDialog, "ll_memo_dialog_root");
        memoDialog.setVisibility(View.VISIBLE);
    }

    /**
     * Read-modify-write of the per-book map: every stored entry is copied, the current book's
     * entry is replaced or added, and the whole object is written back, so other books' entries
     * survive. Values are written back as JSON strings, so getSettingText later returns exactly
     * the readingInfo text passed in here.
     */
    @Override
    public boolean updateSetting(String readingInfo) {
        try {
            Intrinsics.checkNotNullParameter(readingInfo, "readingInfo");
            BookReaderState state = this.activity.readerState;
            Intrinsics.checkNotNull(state);
            HashMap<String, String> entriesByBook = new HashMap<>();
            SharedPreferences sharedPreferences = AppPreferences.preferences;
            Intrinsics.checkNotNull(sharedPreferences);
            String storedJson = sharedPreferences.getString("readingInfoKey", "{}");
            JSONObject allEntries = new JSONObject(storedJson);
            Iterator<String> keys = allEntries.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Intrinsics.checkNotNullExpressionValue(key, "key");
                entriesByBook.put(key, allEntries.get(key).toString());
            }
            entriesByBook.put(state.bookId, readingInfo);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            Map<String, String> entries = MapsKt.toMap(entriesByBook);
            JSONObject merged = new JSONObject(entries);
            editor.putString("readingInfoKey", merged.toString());
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a getSettingText call right after already sees the new value. The
            // method reports true, and failures show up only as exceptions.
            editor.apply();
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the live memo list held in readerState, not a copy; the add, select and registration
     * paths all work on this same list.
     */
    @Override
    public List<Memo> getAllMemos() {
        BookReaderState state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        return state.memos;
    }

    /**
     * Hands the reader the settings object kept in readerState.
     */
    @Override
    public ReaderSetting getReaderSetting() {
        BookReaderState state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        return state.settings;
    }

    /**
     * Records the page the menu was opened on, then shows the main menu and its close button;
     * HideMenuSuspend hides both again.
     */
    @Override
    public void onShowMenu(MenuInfo menuInfo) {
        Intrinsics.checkNotNullParameter(menuInfo, "arg");
        BookReaderState state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        state.currentPage = menuInfo.pageIndex;
        Intrinsics.checkNotNull(this.activity.readerState);
        LinearLayout mainMenu = (LinearLayout) this.activity.findViewById(R.id.ll_main_menu_root);
        Intrinsics.checkNotNullExpressionValue(mainMenu, "ll_main_menu_root");
        mainMenu.setVisibility(View.VISIBLE);
        ImageButton closeButton = (ImageButton) this.activity.findViewById(R.id.btn_close);
        Intrinsics.checkNotNullExpressionValue(closeButton, "btn_close");
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Reader errors are shown only as a short toast, with the message after a fixed prefix; no
     * state changes.
     */
    @Override
    public void onBinBError(String errorMessage) {
        Intrinsics.checkNotNullParameter(errorMessage, "errorMsg");
        Toast.makeText(this.activity, "リーダーエラー：" + errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onWaitStop() {
    }

    /**
     * Finds the first memo whose annotationId equals memoId by a linear scan; if none matches, the
     * call is ignored and no dialog opens.
     */
    @Override
    public void onSelectMemo(String memoId) {
        Intrinsics.checkNotNullParameter(memoId, "memoID");
        BookReaderState state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        Iterator<Memo> it = state.memos.iterator();
        Memo memo;
        do {
            if (!it.hasNext()) {
                memo = null;
                break;
            }
            memo = it.next();
        } while (!Intrinsics.areEqual(memo.annotationId, memoId));
        if (memo == null) {
            return;
        }
        // Switches the dialog into update mode: isEditingMemo true makes SaveMemoSuspend resend
        // the whole list through updateAllMemo instead of adding a memo. The input is prefilled
        // with the memo's current text.
        Button applyButton = (Button) this.activity.findViewById(R.id.btn_memo_allpy);
        Intrinsics.checkNotNullExpressionValue(applyButton, "btn_memo_allpy");
        applyButton.setText("更新");
        this.activity.isEditingMemo = true;
        this.activity.currentMemo = memo;
        LinearLayout memoDialog = (LinearLayout) this.activity.findViewById(R.id.ll_memo_dialog_root);
        Intrinsics.checkNotNullExpressionValue(memoDialog, "ll_memo_dialog_root");
        memoDialog.setVisibility(View.VISIBLE);
        EditText memoInput = (EditText) this.activity.findViewById(R.id.et_memo_input);
        memoInput.setText(memo.text);
    }

    @Override
    public void onWaitStart() {
    }

    /**
     * Shown when the reader is asked to go past the last page; reader state is left as it is.
     */
    @Override
    public void onMovePageOver() {
        Toast.makeText(this.activity, "最終ページ以降に移動しようとしました。", Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs once the reader has registered a memo. The memo joins state.memos and the adapter
     * redraws the list. currentMemo is cleared, so a second press of apply does nothing in
     * SaveMemoSuspend.
     */
    @Override
    public void onMemoRegistered(Memo memo) {
        Intrinsics.checkNotNullParameter(memo, "memo");
        BookReaderState state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        state.memos.add(memo);
        this.activity.currentMemo = null;
        ArrayAdapter memoAdapter = this.activity.memoAdapter;
        Intrinsics.checkNotNull(memoAdapter);
        memoAdapter.notifyDataSetChanged();
        LinearLayout memoDialog = (LinearLayout) this.activity.findViewById(R.id.ll_memo_dialog_root);
        Intrinsics.checkNotNullExpressionValue(memoDialog, "ll_memo_dialog_root");
        // Selection and menus are cleared only while the memo dialog is visible.
        if (memoDialog.getVisibility() == View.VISIBLE) {
            ReaderView readerView = this.activity.readerView;
            Intrinsics.checkNotNull(readerView);
            readerView.scriptBridge.notifyMenuClosed();
            this.activity.hideMenus();
        }
    }

    /**
     * Shows the find result as "start : end"; for example, 12 and 18 give "12 : 18".
     */
    @Override
    public void onFindResult(FindResult findResult) {
        Intrinsics.checkNotNullParameter(findResult, "result");
        StringBuilder message = new StringBuilder();
        message.append(findResult.startIndex);
        message.append(" : ");
        message.append(findResult.endIndex);
        Toast.makeText(this.activity, message.toString(), Toast.LENGTH_SHORT).show();
    }

    /**
     * At the end of the content, progress is forced to 1.0 before both refreshes, whatever
     * fraction was stored before.
     */
    @Override
    public void onReachedEnd() {
        BookReaderState state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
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
        // T is inferred as RuntimeException at each call site, so the compiler accepts the throw,
        // and the unchecked cast is erased at runtime. The original exception therefore propagates
        // unchanged. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(...)"; no value is ever returned.
        throw (T) thrown;
    }
}
