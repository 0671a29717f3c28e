/*
 * Checks two rules under the shelf, each from a freshly reset app state. stored() puts a book in
 * three places: a record through ActivityUtils.saveBook, an empty folder under reader2/book in
 * ReaderView.basePath, and a bookmark. The purge test makes one call to
 * MainActivity.purgeExpiredBooks and then checks each of those places per id. The sort test
 * compares string resources only and builds no activity.
 */
package jp.co.brivalor.bookshelf

import app.bookshelf.ui.ActivityUtils
import app.bribemex.ReaderView
import app.realm.model.RealmEntity
import app.realm.ops.RealmHolder
import app.state.BookmarkStore
import jp.co.brivalor.bookshelf.activity.main.MainActivity
import jp.co.brivalor.bookshelf.fragment.main.BookFragment
import jp.co.brivalor.bookshelf.model.book.Books
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.threeten.bp.LocalDateTime
import java.io.File

/** The rules beneath the shelf jobs: the expiry comparison of the start-up purge, and the sort dialog's index.
 *  (Paging's page number and hasMore are proven by ShelfJobsTest.sortDialogRequeriesAndScrollingFetchesTheNextPage.) */
@RunWith(RobolectricTestRunner::class)
class ShelfRulesTest {

    @Before
    fun reset() {
        TestSupport.resetAppState()
        // resetAppState blanks basePath, so it has to be set again after that call. stored() and
        // the folder checks build their paths from it, and the files folder is new in every test.
        ReaderView.basePath = TestSupport.app().filesDir.toString()
    }

    /** A stored, bookmarked book with a file in its book folder. */
    private fun stored(id: String, expiry: String?, downloaded: Boolean): Books.Book {
        val book = Books.Book(id, null, null, null, expiry, "https://x/$id.png", null, null, null, id, 0)
        book.download = downloaded
        ActivityUtils.saveBook(book)
        File(ReaderView.basePath, "reader2/book/$id").mkdirs()
        BookmarkStore.addBookmark(id)
        return book
    }

    /**
     * A book counts as stored while a RealmEntity whose primary key is its id can still be found.
     */
    private fun isStored(id: String) = RealmHolder.instance.findByPrimaryKey(RealmEntity::class.java, id) != null

    /** Only an expiry before now counts as expired; a later, missing or unreadable (date-only) one keeps the book. An
     *  expired downloaded book loses its record, files and bookmark; an expired queued one only its bookmark. */
    @Test
    fun purgeDeletesOnlyBooksWhoseExpiryHasPassed() {
        // The expiries lie one minute either side of this instant, in LocalDateTime's ISO form
        // with a time part. gone and queued, at now minus one minute, count as passed; soon, at
        // now plus one minute, does not.
        val now = LocalDateTime.now()
        val books = listOf(
            stored("gone", now.minusMinutes(1).toString(), true),
            stored("queued", now.minusMinutes(1).toString(), false),
            stored("soon", now.plusMinutes(1).toString(), true),
            stored("never", null, true),
            stored("dateonly", "2020-01-01", true))

        // get() only constructs the activity, without setup(), so none of its lifecycle methods
        // run before the purge.
        MainActivity.purgeExpiredBooks(Robolectric.buildActivity(MainActivity::class.java).get(), books)

        assertFalse(isStored("gone"))
        assertFalse(File(ReaderView.basePath, "reader2/book/gone").exists())
        assertFalse(BookmarkStore.isBookmarked("gone"))
        assertTrue(isStored("queued"))
        assertFalse(BookmarkStore.isBookmarked("queued"))
        for (id in listOf("soon", "never", "dateonly")) {
            assertTrue(id, isStored(id))
            assertTrue(id, File(ReaderView.basePath, "reader2/book/$id").exists())
            assertTrue(id, BookmarkStore.isBookmarked(id))
        }
    }

    /** The sort dialog's index picks SORT_OPTIONS[index]: both dialog lists must name the same sorts in that order. */
    @Test
    fun sortDialogEntriesFollowTheSortOptionsOrder() {
        val res = TestSupport.app().resources
        // Each expected entry is a sort's title with 順 appended, in SORT_OPTIONS order. Index 0 of
        // both arrays must therefore be the first option's title plus 順.
        val names = BookFragment.SORT_OPTIONS.map { res.getString(it.sortTitle) + "順" }
        // List equality compares position by position, so the same names in another order fail.
        assertEquals(names, res.getStringArray(R.array.sorts).toList())
        assertEquals(names, res.getStringArray(R.array.download_sorts).toList())
    }
}
