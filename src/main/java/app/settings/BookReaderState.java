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
    public int bindDirection = -1;
    public ArrayList<Integer> historyPages = new ArrayList<>();
    public ReaderSetting settings = new ReaderSetting();
    public List<Memo> memos = new ArrayList<>();

    /**
     * A missing book counts as restricted, as does content type 1.
     */
    public final boolean isRestricted() {
        final Books.Book book = this.book;
        return book == null || book.contentType == 1;
    }

    public BookReaderState(Books.Book book) {
        this.bookId = book.id;
        this.book = book;
    }

    /**
     * Stores this book's settings and memos under its id, inside one JSON object shared by all
     * books. Any JSON error drops the whole save silently.
     */
    public final void saveSettings(Context context) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("ReaderSetting", settings.toJson());
            JSONArray ja = new JSONArray();
            for (Memo memo : memos) {
                ja.put(memo.toJson());
            }
            jo.put("Memo", ja);
            jo.toString();

            // merge this book's settings into the stored settings of all books
            HashMap<String, String> hashs = new HashMap<>();
            SharedPreferences prefs = AppPreferences.preferences;
            // An absent key starts from an empty object, so the first save creates the map.
            String value = prefs.getString("readerSettingKey", "{}");
            JSONObject json = new JSONObject(value);
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Other books' entries are copied as JSON text so the rewrite below keeps them.
                hashs.put(key, json.get(key).toString());
            }

            // Replaces any earlier entry for this book and leaves the others unchanged.
            hashs.put(bookId, jo.toString());
            SharedPreferences.Editor editor = AppPreferences.preferences.edit();
            Map<String, String> copy = MapsKt.toMap(hashs);
            editor.putString("readerSettingKey", new JSONObject(copy).toString());
            editor.apply();
        } catch (JSONException ignore) {
        }
    }
}
