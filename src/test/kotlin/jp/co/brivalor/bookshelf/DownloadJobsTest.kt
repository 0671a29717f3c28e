/*
 * Robolectric end-to-end tests of the main screen against StandInServer. Each test signs in the
 * first account, opens MainActivity, and answers or inspects the core dialog before acting. The
 * tests wait with TestSupport.waitFor and idle the main looper before reading views, because
 * downloads and layout finish asynchronously. They check the shelf's RecyclerView cells, the
 * records read by record, and the files under filesDir.
 */
package jp.co.brivalor.bookshelf

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.bribemex.ReaderView
import app.realm.model.RealmEntity
import app.realm.ops.RealmHolder
import jp.co.brivalor.bookshelf.activity.main.MainActivity
import jp.co.brivalor.bookshelf.model.book.Books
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.io.File

/** J8 (download queue) and J13 (reader-core update), each from the app's start with hanako logged in. */
@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {

    @Before
    fun reset() = TestSupport.resetAppState()

    /** Hanako logged in, MainActivity opened; a failed version check is provoked by stopping the server first. */
    private fun startLoggedIn(stopServerFirst: Boolean = false): MainActivity {
        TestSupport.logIn(StandInServer.ACCOUNTS[0])
        if (stopServerFirst) TestSupport.server().stop()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Gives null when the book has no stored record, that is, when it is neither queued nor
     * downloaded.
     */
    private fun record(id: String): RealmEntity? = RealmHolder.instance.findByPrimaryKey(RealmEntity::class.java, id)

    /** The cell now bound to book [id] in [recycler], once the window has laid it out. */
    private fun cell(recycler: RecyclerView, id: String): View {
        // Idling runs pending main-thread work, such as adapter binds and posted refreshes, before
        // the holders are looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // Only positions that have a laid-out holder are searched, and each cell's tag holds its
        // Book. first throws NoSuchElementException, which fails the test, if no visible cell has
        // that id.
        return (0 until recycler.adapter!!.itemCount).mapNotNull { recycler.findViewHolderForAdapterPosition(it)?.itemView }
            .first { (it.tag as Books.Book).id == id }
    }

    private fun View.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    @Config(qualifiers = "h1200dp")   // a tall screen: every row of the shelf in view
    fun j8_tappedBooksDownloadInTurnAndCancelStopsOrRemoves() {
        val main = startLoggedIn()
        TestSupport.answerCoreDialog()
        // The shelf is ready once the grid has bound all 12 books for this account.
        TestSupport.waitFor { MainActivity.pageFragments?.get(0)?.view?.findViewById<RecyclerView>(R.id.grid)?.adapter?.itemCount == 12 }
        val shelf = MainActivity.pageFragments!![0].requireView()
        // Both recyclers are in the layout together, and list_type switches which one is visible.
        val (list, grid) = listOf(R.id.list, R.id.grid).map { shelf.findViewById<RecyclerView>(it) }
        shelf.findViewById<View>(R.id.list_type).performClick()   // to the list
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, list.visibility)

        val rows = listOf("bk001", "bk002", "bk004").map { cell(list, it) }
        // Three taps queue three books: bk001 starts downloading at once, while bk002 and bk004
        // wait in downloadList.
        rows.forEach { it.performClick() }
        rows[2].findViewById<View>(R.id.cancel_btn).performClick()   // queued: only removed
        rows[0].findViewById<View>(R.id.cancel_btn).performClick()   // downloading: stopped
        shadowOf(Looper.getMainLooper()).idle()
        // bk002 was saved with enabled false when it was queued, so its record exists but it is
        // not yet downloaded.
        assertEquals(false, record("bk002")!!.enabled)
        val queued = cell(list, "bk002")
        assertTrue(queued.visible(R.id.progressbar) && queued.visible(R.id.cancel_btn))
        // A queued book's thumbnail is dimmed to 0.6; it returns to 1 once the book is downloaded,
        // as checked below.
        assertEquals(0.6f, queued.findViewById<ImageView>(R.id.list_thumb).alpha)
        // Cancelling a queued book deletes its record.
        assertNull(record("bk004"))
        assertFalse(cell(list, "bk004").visible(R.id.progressbar) || cell(list, "bk004").visible(R.id.cancel_btn))

        // With bk001 stopped and bk004 removed, the queue moves on to bk002, and enabled turning
        // true means its download completed.
        TestSupport.waitFor { record("bk002")?.enabled == true }
        // The stopped book has lost its record as well.
        assertNull(record("bk001"))
        val stopped = File(main.filesDir, "reader2/book/bk001/dlinfo.js")   // resumable, never finished
        // The folder may keep a dlinfo.js for resuming, but that file must not mark the book
        // finished and readable.
        assertFalse(stopped.exists() && stopped.readText().contains("\"onDone\":true,\"readable\""))
        assertFalse(File(main.filesDir, "reader2/book/bk004").exists())
        // Both layouts are checked, because each binds its own cell for the same book.
        for ((cellView, thumb) in listOf(cell(list, "bk002") to R.id.list_thumb, cell(grid, "bk002") to R.id.grid_thumb)) {
            assertEquals(100, cellView.findViewById<ProgressBar>(R.id.progressbar).progress)
            assertEquals(1f, cellView.findViewById<ImageView>(thumb).alpha)
            assertTrue(cellView.visible(R.id.dl_mark) && !cellView.visible(R.id.progressbar))
        }
        val dir = File(main.filesDir, "reader2/book/bk002")
        assertTrue(File(dir, "bookInfo.txt").readText().startsWith("BBAppGetCntntInfoOK({\"result\":1"))
        // The complete file list of a finished book: the start-up files, the text and style files,
        // images stored under _H names, and dlinfo.js.
        assertEquals(listOf("book.prop", "book.ttx", "bookInfo.txt", "content.js", "dlinfo.js", "img/0001.png/M_H.png",
            "img/0002.jpg/M_H.jpg", "img/0003.png/M_H.png", "style/book.css", "text/0001.ttx", "text/0002.ttx", "text/0003.ttx"),
            dir.walk().filter { it.isFile }.map { it.toRelativeString(dir) }.sorted().toList())
        // onDone and readable both true mark the saved state as complete.
        assertTrue(File(dir, "dlinfo.js").readText().contains("\"onDone\":true,\"readable\":true"))
    }

    /** A download that ends after the shelf was recreated (a configuration change) is recorded by the new shelf. */
    @Test
    fun downloadEndingAfterTheShelfIsRecreatedIsStillRecorded() {
        TestSupport.logIn(StandInServer.ACCOUNTS[0])
        val shelf = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestSupport.answerCoreDialog()
        TestSupport.waitFor { MainActivity.pageFragments?.get(0)?.view?.findViewById<RecyclerView>(R.id.grid)?.adapter?.itemCount == 12 }
        cell(MainActivity.pageFragments!![0].requireView().findViewById(R.id.grid), "bk002").performClick()
        // recreate destroys and rebuilds MainActivity while bk002 is downloading, so the finish
        // has to be recorded through the new instance.
        shelf.recreate()
        TestSupport.waitFor { record("bk002")?.enabled == true }
    }

    @Test
    fun j13_newerCoreIsDownloadedWithProgressAndInstalledThenShelfShows() {
        val main = startLoggedIn()
        // A newer core on the server makes the app ask first, with an AlertDialog that names the
        // new version.
        TestSupport.waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.endsWith("BinB Core ver 1.1"))
        // Accepting the dialog starts the core download.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val core = File(main.filesDir, "reader2")
        // speed/blank.html existing is taken as the sign that the core has been extracted.
        TestSupport.waitFor { File(core, "speed/blank.html").exists() }
        val progress = ShadowDialog.getLatestDialog() as AlertDialog   // the indicator, closed once downloaded
        assertEquals("ダウンロード中です... 100.0%", progress.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("データ更新", progress.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertFalse(progress.isShowing)
        assertNull(main.indicatorDialog)
        // The downloaded archive stays in the temp folder, whereas the bundled install in the next
        // test leaves no such folder.
        assertTrue(File(main.filesDir, "_binbTemp/binbcore_v1.1.zip").isFile)
        assertEquals("1.1", ReaderView.getCachedVersion(main))
        assertTrue(File(core, "main.html").readText().contains("(main) v1.1"))
        // The shelf appears only after installation, through the install callback.
        TestSupport.waitFor { MainActivity.pageFragments?.get(0)?.isResumed == true }
    }

    @Test
    fun withoutAnUpdateTheBundledCoreIsInstalled() {
        val main = startLoggedIn()
        TestSupport.answerCoreDialog()   // キャンセル
        val core = File(main.filesDir, "reader2")
        TestSupport.waitFor { File(core, "speed/blank.html").exists() }
        assertEquals("1.0", ReaderView.getCachedVersion(main))
        // Declining the update installs the bundled core without creating the temp folder.
        assertFalse(File(main.filesDir, "_binbTemp").exists())

        // Removing the core forces a fresh install at the next start.
        core.deleteRecursively()
        try {
            startLoggedIn(stopServerFirst = true)   // the check fails: a toast, then the same install
            TestSupport.waitFor { File(core, "speed/blank.html").exists() }
            assertEquals("Failed to get latest BinB Core.", ShadowToast.getTextOfLatestToast())
            assertEquals("1.0", ReaderView.getCachedVersion(main))
        } finally {
            TestSupport.server()
        }
    }
}
