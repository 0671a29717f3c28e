/*
 * Maps books to and from RealmEntity records in the local store and clears book folders on disk.
 * storedBooks reads every record and converts each one through toBook. saveBook and deleteDownload
 * write through RealmHolder.realm transactions, and toJson and toList carry the author lists as
 * JSON text. deleteContents, deleteAll and deleteRecursive form one chain that removes everything
 * under a folder. findRequiredFiles checks a book folder for the start-up files the reader needs.
 */
package app.bookshelf.ui;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import kotlin.io.FilesKt;

import app.realm.model.RealmEntity;
import app.realm.ops.CopyToRealmAction;
import app.realm.ops.DeleteFromRealmAction;
import app.realm.ops.RealmHolder;

import jp.co.brivalor.bookshelf.model.book.Books;

/**
 * Shared helpers: the local store of downloaded books (one RealmEntity per book, keyed by the book
 * id), file deletion, and small Kotlin runtime calls made from Java.
 *
 * A book is stored as: id, title, imageUrl (image), enabled (download), count (contentType),
 * subtitle (authors), summary (original authors), link (direction), source (purchase),
 * color (release), status (expiry) and note (created). The author lists are kept as JSON arrays.
 */
public final class ActivityUtils {

    /**
     * Start-up files the reader needs before a book can be opened while it downloads, as name
     * endings of the files in the book folder.
     */
    private static final String[] REQUIRED_FILES = {".ttx", ".prop"};

    private ActivityUtils() {
    }

    /**
     * Every stored book, downloaded or still queued.
     */
    public static List<Books.Book> storedBooks(Books.Book.Companion companion) {
        // Passed an empty field map, so no field narrows the search.
        List<RealmEntity> entities = RealmEntity.findAllByFields(Collections.<String, Object>emptyMap());
        List<Books.Book> books = new ArrayList<>();
        for (RealmEntity entity : entities) {
            books.add(toBook(companion, entity));
        }
        return books;
    }

    /**
     * A stored record as a Book. It counts as queued, and as downloaded when enabled is set, as
     * BookCache marks books that have a record.
     */
    public static Books.Book toBook(Books.Book.Companion companion, RealmEntity entity) {
        // The constructor arguments follow the Book order, not the record's: subtitle and summary
        // become the author and original-author lists. Text that is not a JSON array yields a null
        // list rather than an error.
        Books.Book book = new Books.Book(entity.id, toList(entity.subtitle), entity.note, entity.link,
                entity.status, entity.imageUrl, toList(entity.summary), entity.source, entity.color,
                entity.title, entity.count);
        book.download = entity.enabled;
        // Every record stands for a book that was queued, so queue is true whatever enabled says.
        book.queue = true;
        return book;
    }

    /**
     * Stores the book, or updates its record, with enabled taken from download.
     */
    public static void saveBook(Books.Book book) {
        // Every field is copied on each save, so a save replaces all stored values with the book's
        // current ones.
        RealmEntity entity = new RealmEntity();
        entity.id = book.id;
        entity.title = book.getTitle();
        // toJson keeps null as null, so a book without authors reads back with a null list, not an
        // empty one.
        entity.subtitle = toJson(book.getAuthorList());
        entity.summary = toJson(book.getOriginalAuthorList());
        entity.imageUrl = book.getImage();
        entity.link = book.getDirection();
        entity.source = book.getPurchase();
        entity.color = book.getRelease();
        entity.status = book.expiry;
        entity.note = book.getCreated();
        entity.enabled = book.download;
        entity.count = book.contentType;
        RealmHolder.realm.executeTransaction(new CopyToRealmAction(entity));
    }

    /**
     * Deletes the book's record. The book is no longer queued or downloaded, so its row shows
     * neither progress nor the download mark.
     */
    public static void deleteDownload(Books.Book book) {
        // A missing record skips the delete but still clears queue and download below, so the call
        // also works for a book that was never saved.
        RealmEntity entity = RealmHolder.instance.findByPrimaryKey(RealmEntity.class, book.id);
        if (entity != null) {
            RealmHolder.realm.executeTransaction(new DeleteFromRealmAction(entity));
        }
        book.queue = false;
        book.download = false;
    }

    /**
     * A Collection reports its size directly; any other Iterable would have to be walked, so
     * defaultSize is returned instead. For example, a List of 3 gives 3, while a non-Collection
     * iterable with defaultSize 10 gives 10.
     */
    public static int sizeOrDefault(Iterable<?> iterable, int defaultSize) {
        return iterable instanceof Collection ? ((Collection<?>) iterable).size() : defaultSize;
    }

    public static void deleteRecursive(File file) {
        // Kotlin's deleteRecursively removes a file, or a folder with everything beneath it; its
        // Boolean result is not passed on.
        FilesKt.deleteRecursively(file);
    }

    /**
     * Deletes each file or folder; a null array (an unreadable folder) deletes nothing.
     */
    public static void deleteAll(File[] files) {
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteRecursive(file);
        }
    }

    /**
     * Empties the folder and keeps the folder itself.
     */
    public static void deleteContents(File dir) {
        // listFiles gives null when dir is not a readable folder, and deleteAll treats that as
        // nothing to delete.
        deleteAll(dir.listFiles());
    }

    /**
     * Counts the required start-up files (REQUIRED_FILES when names is null) that no file in the
     * root folder ends with yet, and puts the first three missing names in prevs. The downloader
     * fetches those first; at 0 the book is readable.
     */
    public static int findRequiredFiles(String root, String[] names, String[] prevs) {
        // The names are matched as endings with endsWith, so ".ttx" matches "book.ttx".
        String[] required = names != null ? names : REQUIRED_FILES;
        // Only the folder's own entries are listed, so a file in a subfolder such as text/0001.ttx
        // does not count. A missing root gives null, and then every required name counts as
        // missing.
        String[] present = new File(root).list();
        int missing = 0;
        for (String name : required) {
            boolean found = false;
            if (present != null) {
                for (String file : present) {
                    if (file.endsWith(name)) {
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                // Names beyond prevs.length are counted but not stored, and slots past the count
                // keep their earlier values. For example, after a call that finds .ttx and .prop
                // missing, a later call missing only .prop writes prevs[0] and leaves prevs[1] as
                // .prop, so callers go by the returned count.
                if (missing < prevs.length) {
                    prevs[missing] = name;
                }
                missing++;
            }
        }
        return missing;
    }

    private static String toJson(List<String> list) {
        // The list is written as a JSON array, so [a, b] is stored as ["a","b"].
        return list != null ? new JSONArray(list).toString() : null;
    }

    private static List<String> toList(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            List<String> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        } catch (JSONException e) {
            // Text that is not a JSON array gives null, the same as a missing value, so toBook
            // does not throw on such a record.
            return null;
        }
    }
}
