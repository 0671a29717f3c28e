/*
 * Keeps bookmarked ids in a static list that is loaded from shared preferences when the class
 * loads. Each add or remove rewrites the whole list as a JSON array.
 */
package app.state;

import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;

import app.prefs.AppPreferences;

public final class BookmarkStore {

    public static ArrayList<String> bookmarks;

    static {
        ArrayList<String> loaded = new ArrayList<>();
        SharedPreferences prefs = AppPreferences.preferences;
        // A missing key gives an empty list.
        String value = prefs.getString("bookmarksKey", "[]");
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0, size = array.length(); i < size; i++) {
                loaded.add(array.get(i).toString());
            }
            bookmarks = loaded;
        } catch (Throwable e) {
            // A parse failure escapes static initialization, and the JVM reports it as an
            // ExceptionInInitializerError.
            throw rethrowUnchecked(e);
        }
    }

    public static final void addBookmark(String id) {
        // No duplicate check, so adding an id twice stores it twice.
        bookmarks.add(id);
        SharedPreferences prefs = AppPreferences.preferences;
        SharedPreferences.Editor editor = prefs.edit();
        JSONArray array = new JSONArray(bookmarks);
        editor.putString("bookmarksKey", array.toString());
        editor.apply();
    }

    public static final void removeBookmark(String id) {
        // Removes only the first occurrence of the id.
        bookmarks.remove(id);
        SharedPreferences prefs = AppPreferences.preferences;
        SharedPreferences.Editor editor = prefs.edit();
        JSONArray array = new JSONArray(bookmarks);
        editor.putString("bookmarksKey", array.toString());
        editor.apply();
    }

    public static final boolean isBookmarked(String id) {
        return bookmarks.contains(id);
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception leave without a throws clause; the method
        // never returns normally.
        throw (T) thrown;
    }
}
