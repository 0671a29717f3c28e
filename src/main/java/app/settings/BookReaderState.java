/*
 * Holds one book's reader position, settings and memos. saveSettings merges the settings and memos
 * into a single shared-preferences JSON object that covers all books and is keyed by book id.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import app.bribemex.Memo;
import app.bribemex.ReaderSetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.brivalor.bookshelf.model.book.Books;

import kotlin.collections.MapsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.prefs.AppPreferences;

public final class BookReaderState {

    public final String bookId;
    public int currentPage;
    public int pageCount;
    public float progress;
    public int contentMode;
    public Books.Book book;
    /**
     * Starts at -1, not at a direction value.
     */
    public int bindDirection = -1;
    public ArrayList<Integer> historyPages = new ArrayList<>();
    public ReaderSetting settings = new ReaderSetting();
    public List<Memo> memos = new ArrayList<>();

    /**
     * Restricted when no book is attached or when the book's contentType is 1.
     */
    public final boolean isRestricted() {
        final Books.Book book = this.book;
        return book == null || book.contentType == 1;
    }

    /**
     * The book must be non-null, since its id is read at once into the final bookId.
     */
    public BookReaderState(Books.Book book) {
        this.bookId = book.id;
        this.book = book;
    }

    public final void saveSettings(Context context) {
        try {
            // Entry shape: {"ReaderSetting": ..., "Memo": [...]}, with memos kept in list order.
            JSONObject bookEntry = new JSONObject();
            bookEntry.put("ReaderSetting", settings.toJson());
            JSONArray memoArray = new JSONArray();
            for (Memo memo : memos) {
                memoArray.put(memo.toJson());
            }
            bookEntry.put("Memo", memoArray);

            // merge this book's settings into the stored settings of all books
            HashMap<String, String> entriesByBook = new HashMap<>();
            SharedPreferences prefs = AppPreferences.preferences;
            // With no stored value the read falls back to "{}", so the first save starts from an
            // empty object.
            String storedJson = prefs.getString("readerSettingKey", "{}");
            JSONObject allEntries = new JSONObject(storedJson);
            Iterator<String> it = allEntries.keys();
            while (it.hasNext()) {
                String key = it.next();
                entriesByBook.put(key, allEntries.get(key).toString());
            }

            // Replaces any earlier entry for this book and leaves other books as they were;
            // because the map values are Strings, each book id is stored against its entry as a
            // JSON-encoded string.
            entriesByBook.put(bookId, bookEntry.toString());
            SharedPreferences.Editor editor = AppPreferences.preferences.edit();
            Map<String, String> copy = MapsKt.toMap(entriesByBook);
            editor.putString("readerSettingKey", new JSONObject(copy).toString());
            // apply writes in the background; a JSONException thrown earlier is swallowed before
            // this point, so the stored data stays unchanged.
            editor.apply();
        } catch (JSONException ignore) {
        }
    }
}
