package jp.co.brivalor.bookshelf

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import app.bookshelf.ui.ActivityUtils
import app.prefs.AppPreferences
import app.realm.model.RealmEntity
import app.realm.ops.RealmHolder
import app.state.BookmarkStore
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.getRecyclerView
import com.google.android.material.tabs.TabLayout
import com.mancj.materialsearchbar.MaterialSearchBar
import jp.co.brivalor.bookshelf.activity.main.MainActivity
import jp.co.brivalor.bookshelf.activity.plan.PlanActivity
import jp.co.brivalor.bookshelf.fragment.main.BookFragment
import jp.co.brivalor.bookshelf.model.book.Books
import jp.co.brivalor.bookshelf.model.plan.PlanData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.io.File
import java.time.Duration

/** J5, J6, J7, J11, J12: the shelf's tabs, the offline shelf and purge, the course plans, bookmarks, edit-mode delete. */
@RunWith(RobolectricTestRunner::class)
class ShelfJobsTest {

    @Before
    fun reset() = TestSupport.resetAppState()

    // taro owns bk001, bk003, bk006 and sr001-sr036: 39 books, more than a page of 30
    private val taro get() = StandInServer.ACCOUNTS[1]
    private lateinit var controller: ActivityController<MainActivity>

    /** The user's login is stored, as when the app is launched after an earlier login. saveLogin also flags the
     *  restart of the MainActivity it brings back; none is running here, so that flag is cleared. */
    private fun logIn(account: StandInServer.Account) {
        TestSupport.logIn(account)
        MainActivity.loggedInRestart = false
    }

    /** A book stored as downloaded, with a file in its book folder, as a finished download leaves it. */
    private fun storeDownloaded(id: String, expiry: String?): File {
        val book = Books.Book(id, listOf("a"), null, "rtl", expiry, "https://www.ebook-store.example/covers/$id.png", null,
            null, null, "t-$id", 0)
        book.download = true
        ActivityUtils.saveBook(book)
        val dir = File(TestSupport.app().filesDir, "reader2/book/$id")
        dir.mkdirs()
        File(dir, "book.ttx").writeText("<p>$id</p>")
        return dir
    }

    /** MainActivity as the launcher starts it; the reader-core dialog is answered キャンセル, which shows the shelf. */
    private fun startShelf(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        TestSupport.answerCoreDialog()
        TestSupport.waitFor { main.findViewById<ViewPager>(R.id.pager).adapter != null }
        return main
    }

    private fun fragment(tab: Int): BookFragment = MainActivity.pageFragments!![tab]

    private fun idsOf(tab: Int) = fragment(tab).getBookContent()!!.books.map { it.id }

    /** Lets the tab's requests finish, then checks the ids it shows. */
    private fun assertShows(tab: Int, expected: List<String>) {
        waitUntil { idsOf(tab) == expected }
        settle()
        assertEquals(expected, idsOf(tab))
    }

    /** Waits for the tab's first books and lets the shelf lay them out. */
    private fun loaded(tab: Int) {
        waitUntil { idsOf(tab).isNotEmpty() }
        settle()
    }

    /** Runs the main looper, its clock moving on so the views lay out (the pager fills its pages then), until
     *  [done] holds or 10 s have passed; the assertion that follows tells what is missing. */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun settle() {
        TestSupport.waitFor { true }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        Thread.sleep(300)
        TestSupport.waitFor { true }
    }

    private fun <T : View> view(tab: Int, id: Int): T = fragment(tab).requireView().findViewById(id)

    private fun iconOf(tabs: TabLayout, tab: Int) = shadowOf(tabs.getTabAt(tab)!!.icon).createdFromResId

    private fun row(tab: Int, rv: Int, position: Int): View =
        view<RecyclerView>(tab, rv).findViewHolderForAdapterPosition(position)!!.itemView

    private fun click(v: View) {
        v.performClick()
        settle()
    }

    /** J5 main path: four tabs, each loading its books from the book API; the list/grid choice is kept. */
    @Test
    fun onlineShelfLoadsEachOfItsFourTabs() {
        logIn(taro)
        AppPreferences.preferences!!.edit().putString("planIdKey", "202401").commit()
        storeDownloaded("bk006", null)
        BookmarkStore.addBookmark("sr002")
        val main = startShelf()

        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("単体", "月額", "ダウンロード済", "ブックマーク"), (0..3).map { tabs.getTabAt(it)!!.text })
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.search_bar).visibility)
        // purchased: page 1 (30), then page 2 (9) on scrolling to the end, each book once
        loaded(0)
        view<RecyclerView>(0, R.id.grid).scrollBy(0, 100000)
        waitUntil { idsOf(0).size == 39 }
        settle()
        assertEquals(39, idsOf(0).toSet().size)
        assertEquals(39, idsOf(0).size)
        assertEquals(R.drawable.icon_single_on, iconOf(tabs, 0))
        assertEquals(R.drawable.icon_course, iconOf(tabs, 1))

        // the shelf starts as a grid; the button switches to the list and stores the choice
        assertEquals(View.VISIBLE, view<View>(0, R.id.grid).visibility)
        click(view(0, R.id.list_type))
        assertEquals("LIST", AppPreferences.preferences!!.getString("listTypeKey", null))
        assertEquals(View.VISIBLE, view<View>(0, R.id.list).visibility)
        assertEquals(View.INVISIBLE, view<View>(0, R.id.grid).visibility)

        // course by the stored month_id, downloaded by the stored records, bookmarks by the stored ids
        val expected = mapOf(1 to listOf("bk001"), 2 to listOf("bk006"), 3 to listOf("sr002"))
        val onIcons = listOf(R.drawable.icon_course_on, R.drawable.icon_tabdl_on, R.drawable.icon_tabfav_on)
        for ((tab, ids) in expected) {
            tabs.getTabAt(tab)!!.select()
            assertShows(tab, ids)
            assertEquals(onIcons[tab - 1], iconOf(tabs, tab))
            assertEquals(R.drawable.icon_single, iconOf(tabs, 0))
            assertEquals(View.VISIBLE, view<View>(tab, R.id.list).visibility)
        }
        // a tab taken off the activity leaves its callback list, and is listed once when it is put back
        val fm = main.supportFragmentManager
        fm.beginTransaction().remove(fragment(3)).commitNow()
        assertFalse(fragment(3) in main.callbacks)
        fm.beginTransaction().add(fragment(3), "again").commitNow()
        assertEquals(1, main.callbacks.count { it === fragment(3) })
    }

    /** J5 sort: the dialog's choice re-queries page 1 in that order; scrolling to the end fetches page 2, and the
     *  short page 2 ends the paging (paging's hasMore and page number). */
    @Test
    fun sortDialogRequeriesAndScrollingFetchesTheNextPage() {
        logIn(taro)
        startShelf()
        loaded(0)

        click(view(0, R.id.sort))
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getRecyclerView().findViewHolderForAdapterPosition(3)!!.itemView.performClick() // タイトル順
        // the emptied shelf is redrawn at once: scrolling before page 1 comes binds no row of the old list
        view<RecyclerView>(0, R.id.grid).scrollBy(0, 300)
        settle()
        assertEquals(":タイトル順", view<TextView>(0, R.id.sort_text).text.toString())
        val books = fragment(0).getBookContent()!!.books
        waitUntil { books.isNotEmpty() }
        assertEquals("こころ", books[0].title)

        // page 2 comes once the list is scrolled (or at once while the grid has not laid page 1 out yet)
        settle()
        val grid = view<RecyclerView>(0, R.id.grid)
        grid.scrollBy(0, 100000)
        waitUntil { books.size == 39 }
        settle()
        // page 2 was short: scrolling near the end again fetches nothing more
        grid.scrollBy(0, -50)
        grid.scrollBy(0, 100000)
        settle()
        val titles = books.map { it.title!! }
        assertEquals(39, titles.size)
        assertEquals(39, titles.toSet().size)
        assertEquals(titles.sorted(), titles)
    }

    /** J5 search, refresh, empty view: the confirmed text filters the selected tab, a pull reloads it, and a search
     *  that finds nothing shows the empty view on the purchased and the course tab. */
    @Test
    fun searchRefreshAndEmptyView() {
        logIn(taro)
        val main = startShelf()
        loaded(0)

        val bar = main.findViewById<MaterialSearchBar>(R.id.search_bar)
        val edit = (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is EditText } as EditText
        edit.requestFocus()
        shadowOf(main).setCurrentFocus(edit)
        edit.setText("第3")
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertShows(0, listOf(3, 30, 31, 32, 33, 34, 35, 36).map { "sr%03d".format(it) })

        // a book stored meanwhile shows as downloaded once a pull reloads the tab
        storeDownloaded("sr030", "2031-12-31T23:59:59")
        assertFalse(fragment(0).getBookContent()!!.booksById["sr030"]!!.download)
        pull(view(0, R.id.grid_refresh))
        waitUntil { fragment(0).getBookContent()!!.booksById["sr030"]?.download == true }
        settle()
        assertTrue(fragment(0).getBookContent()!!.booksById["sr030"]!!.download)
        assertFalse(view<SwipeRefreshLayout>(0, R.id.grid_refresh).isRefreshing)

        assertEquals(View.INVISIBLE, view<View>(0, R.id.empty_view).visibility)
        edit.setText("存在しない")
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertShows(0, emptyList())
        assertEquals(View.VISIBLE, view<View>(0, R.id.empty_view).visibility)
        // the course tab searches with the same text
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        waitUntil { view<View>(1, R.id.empty_view).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, view<View>(1, R.id.empty_view).visibility)
        assertEquals(emptyList<String>(), idsOf(1))
    }

    /** A finger pulls the swipe-refresh layout down and lets go, which starts its spinner. The spinner's view
     *  animation, whose end calls the layout's listener, does not run in Robolectric, so the listener the app set
     *  (RefreshListener) is then called as that animation end would. */
    private fun pull(layout: SwipeRefreshLayout) {
        val t = SystemClock.uptimeMillis()
        val x = layout.width / 2f
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10f, 0))
        for (i in 1..20) layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 10f + i * 40, 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, 810f, 0))
        assertTrue(layout.isRefreshing)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle()
    }

    /** J6: offline, one tab of the stored books and no search bar; expired books are purged at start. */
    @Test
    fun offlineShelfShowsStoredBooksAndPurgesExpiredOnes() {
        logIn(taro)
        val expiredDir = storeDownloaded("bk007", "2022-09-30T23:59:59")
        val validDir = storeDownloaded("bk001", "2030-12-31T23:59:59")
        BookmarkStore.addBookmark("bk007")
        BookmarkStore.addBookmark("bk001")
        val cm = TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        val main = startShelf()

        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(1, tabs.tabCount)
        assertEquals("ダウンロード済", tabs.getTabAt(0)!!.text)
        assertEquals(R.drawable.icon_download, iconOf(tabs, 0))
        assertEquals(View.GONE, main.findViewById<View>(R.id.search_bar).visibility)
        assertShows(0, listOf("bk001"))

        assertNull(RealmHolder.instance.findByPrimaryKey(RealmEntity::class.java, "bk007"))
        assertFalse(expiredDir.exists())
        assertFalse(BookmarkStore.isBookmarked("bk007"))
        assertTrue(RealmHolder.instance.findByPrimaryKey(RealmEntity::class.java, "bk001")!!.enabled)
        assertTrue(validDir.exists())
        assertTrue(BookmarkStore.isBookmarked("bk001"))
    }

    /** J7: the course tab's plan button opens PlanActivity; choosing a plan stores it, and the course tab shows its
     *  name and reloads for it. */
    @Test
    fun choosingAPlanRelabelsAndReloadsTheCourseTab() {
        logIn(taro)
        AppPreferences.preferences!!.edit().putString("planIdKey", "202403").putString("planNameKey", "2024年3月コース")
            .commit()
        val main = startShelf()
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        assertShows(1, listOf("bk006"))
        assertEquals("2024年3月コース", view<TextView>(1, R.id.plan_text_view).text.toString())

        click(view<Button>(1, R.id.plan_button))
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(PlanActivity::class.java.name, intent.component!!.className)
        controller.pause().stop()
        val plan = Robolectric.buildActivity(PlanActivity::class.java, intent).setup().get()
        val list = plan.findViewById<ListView>(R.id.plan_list)
        waitUntil { list.adapter?.count == 4 }
        settle()
        val names = (0 until list.adapter.count).map { (list.adapter.getItem(it) as PlanData).name }
        assertEquals(listOf("全コース", "2024年1月コース", "2024年2月コース", "2024年3月コース"), names)
        val colours = (0 until 4).map { (list.adapter.getView(it, null, list).background as ColorDrawable).color }
        assertEquals(plan.getColor(R.color.selectColor), colours[3])
        assertTrue(colours.take(3).all { it == Color.WHITE })

        shadowOf(list).performItemClick(1)
        assertTrue(plan.isFinishing)
        assertEquals("202401", AppPreferences.preferences!!.getString("planIdKey", null))
        assertEquals("2024年1月コース", AppPreferences.preferences!!.getString("planNameKey", null))

        controller.restart().resume()
        assertShows(1, listOf("bk001"))
        assertEquals("2024年1月コース", view<TextView>(1, R.id.plan_text_view).text.toString())
    }

    /** J11: the bookmark button on a grid cell and on a list row toggles the stored bookmark and its icon; the
     *  bookmarks tab lists the bookmarked books. */
    @Test
    fun bookmarkButtonsToggleAndTheBookmarksTabListsThem() {
        logIn(taro)
        val main = startShelf()
        loaded(0)
        val ids = idsOf(0)

        val gridButton = row(0, R.id.grid, 0).findViewById<View>(R.id.bookmark_btn)
        click(gridButton)
        assertTrue(BookmarkStore.isBookmarked(ids[0]))
        assertEquals(R.drawable.icon_bookmark_on, shadowOf(gridButton.background).createdFromResId)
        click(view(0, R.id.list_type))
        val listButton = row(0, R.id.list, 1).findViewById<View>(R.id.bookmark_btn)
        click(listButton)
        assertEquals(R.drawable.icon_bookmark_on, shadowOf(listButton.background).createdFromResId)
        assertEquals("[\"${ids[0]}\",\"${ids[1]}\"]", AppPreferences.preferences!!.getString("bookmarksKey", null))
        click(row(0, R.id.list, 0).findViewById(R.id.bookmark_btn))
        assertFalse(BookmarkStore.isBookmarked(ids[0]))

        main.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()
        assertShows(3, listOf(ids[1]))
    }

    /** J12: on the download tab the edit button shows check boxes; confirming deletes the selected books' records
     *  and files and takes them off the shelf; cancelling keeps them. */
    @Test
    fun editModeDeletesTheSelectedDownloadsOrKeepsThemOnCancel() {
        logIn(taro)
        val dir1 = storeDownloaded("bk001", "2030-12-31T23:59:59")
        val dir6 = storeDownloaded("bk006", null)
        val main = startShelf()
        main.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        assertShows(2, listOf("bk001", "bk006"))
        val edit = view<Button>(2, R.id.edit)
        assertEquals(View.VISIBLE, edit.visibility)

        click(edit)
        assertEquals("削除", edit.text.toString())
        assertEquals(View.VISIBLE, row(2, R.id.grid, 0).findViewById<View>(R.id.delete_checkbox).visibility)
        click(row(2, R.id.grid, 0))
        click(edit)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(listOf("bk006"), idsOf(2))
        assertNull(RealmHolder.instance.findByPrimaryKey(RealmEntity::class.java, "bk001"))
        assertFalse(dir1.exists())
        assertEquals("編集", edit.text.toString())

        click(edit)
        click(row(2, R.id.grid, 0))
        click(edit)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertEquals(listOf("bk006"), idsOf(2))
        assertTrue(RealmHolder.instance.findByPrimaryKey(RealmEntity::class.java, "bk006")!!.enabled)
        assertTrue(dir6.exists())
        assertEquals(View.INVISIBLE, row(2, R.id.grid, 0).findViewById<View>(R.id.delete_checkbox).visibility)
    }
}
