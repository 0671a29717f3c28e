/*
 * Robolectric unit tests that call BookDownloader tasks, ReaderView's core install, ZipExtractor,
 * ActivityUtils.findRequiredFiles and DownloadStatusCallback directly, without the UI. Tasks are
 * built from downloader(), and background methods such as doInBackground and download run on the
 * test thread. zip builds small archives in memory. Tests that use the network call
 * TestSupport.server() first.
 */
package jp.co.brivalor.bookshelf

import app.bookshelf.ui.ActivityUtils
import app.bookshelf.ui.DownloadStatusCallback
import app.bribemex.BookDownloader
import app.bribemex.DownloadStatus
import app.bribemex.ReaderConfig
import app.bribemex.ReaderView
import app.bribemex.ZipExtractor
import jp.co.brivalor.bookshelf.activity.main.MainActivity
import jp.co.brivalor.bookshelf.model.book.Books
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The rules beneath J8 and J13: download state, start-up files, resuming, failure count, core version and install. */
@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {

    /**
     * A getter, so each use reads whatever application TestSupport currently provides.
     */
    private val app get() = TestSupport.app()

    @Before
    fun reset() = TestSupport.resetAppState()

    /** The downloader as MainActivity configures it. */
    private fun downloader() =
        BookDownloader(app, "", ReaderConfig("jp.co.brivalor.bookshelf", "https://www.ebook-service.example/sws12/"))

    /**
     * Builds an archive in memory in which each entry's content is its own name, so
     * zip("main.html") holds main.html containing "main.html".
     */
    private fun zip(vararg names: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip -> names.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(it.toByteArray()) } }
        return bytes.toByteArray()
    }

    @Test
    fun versionCheckTellsWhetherTheServerCoreIsNewer() {
        TestSupport.server()
        val d = downloader()
        // doInBackground is called directly, so the check runs on the test thread and returns its
        // result.
        fun check(installed: String) = d.VersionCheckTask().apply {
            url = "https://www.ebook-service.example/sbv/binbapp/getRegistedCoreVer.php"
            currentVersion = installed
        }.doInBackground()

        val older = check("1.0")
        assertTrue(older.updateAvailable)   // the name means "an update is available"
        assertEquals(listOf("1.1", "binbcore_v1.1.zip"), listOf(older.latestVersion, older.coreUrl))
        // coreSize comes from the server's answer and only has to be positive here.
        assertTrue(older.coreSize > 0)
        val same = check("1.1")
        assertEquals(DownloadStatus.Success, same.status)
        assertFalse(same.updateAvailable)
        // An empty installed version gives Failed and no update, unlike "1.0", which counts as
        // older.
        val unreadable = check("")
        assertEquals(DownloadStatus.Failed, unreadable.status)
        assertFalse(unreadable.updateAvailable)
    }

    @Test
    fun installCoreTakesTheDownloadedCoreOnlyWhenNewerAndKeepsBooks() {
        ReaderView.getCachedVersion(app)   // sets basePath, as MainActivity does at start
        val book = File(app.filesDir, "reader2/book/bk001/book.ttx").apply { parentFile!!.mkdirs(); writeText("b") }
        val temp = File(app.filesDir, "_binbTemp").apply { mkdirs() }

        // The version comes from the name of the .cinfo entry; 0.9 is below the installed 1.0, so
        // nothing changes.
        File(temp, "binbcore_v0.9.zip").writeBytes(zip("v0.9.cinfo"))
        ReaderView.installCore(app)
        assertEquals("1.0", ReaderView.getCachedVersion(app))

        File(temp, "binbcore_v0.9.zip").delete()
        // 2.0 is newer, so its entries replace the core files while reader2/book and the book in
        // it survive.
        File(temp, "binbcore_v2.0.zip").writeBytes(zip("v2.0.cinfo", "main.html"))
        ReaderView.installCore(app)
        assertEquals("2.0", ReaderView.getCachedVersion(app))
        assertEquals("main.html", File(app.filesDir, "reader2/main.html").readText())
        assertEquals("b", book.readText())

        // a newer core cut short inside main.html: the bundled core is installed instead
        val cut = zip("v3.0.cinfo", "main.html").let { it.copyOf(String(it, Charsets.ISO_8859_1).indexOf("main.html") + 11) }
        File(temp, "binbcore_v2.0.zip").delete()
        // This archive is cut off 11 bytes after the first occurrence of main.html in its bytes,
        // so the archive cannot be read whole.
        File(temp, "binbcore_v3.0.zip").writeBytes(cut)
        ReaderView.installCore(app)
        // A failed install of a newer core falls back to the bundled 1.0 rather than keeping 2.0.
        assertEquals("1.0", ReaderView.getCachedVersion(app))
        assertTrue(File(app.filesDir, "reader2/main.html").readText().contains("Reader core placeholder"))
    }

    @Test
    fun zipExtractorRefusesEntriesOutsideItsFolder() {
        val target = File(app.filesDir, "core")
        // The ../ in the second entry would leave the target folder.
        val extractor = ZipExtractor(ByteArrayInputStream(zip("a/main.html", "../outside.txt")))
        assertThrows(SecurityException::class.java) { extractor.extractTo(target.path) }
        // Entries before the rejected one are already written when the exception is thrown.
        assertEquals("a/main.html", File(target, "a/main.html").readText())
        assertFalse(File(app.filesDir, "outside.txt").exists())
    }

    @Test
    fun downloadStateIsOrderedByDepthSavedAndLoaded() {
        val task = downloader().BookDownloadTask(app)
        task.rootDir = File(app.filesDir, "bk").apply { mkdirs() }.path
        val state = BookDownloader.DownloadState()
        listOf("img/0001.png/M.png", "book.prop", "text/0001.ttx", "book.ttx").forEach { state.addFile(it) }
        // Sorting puts paths with fewer separators first and keeps the input order among equal
        // depths, so book.prop and book.ttx come before text/0001.ttx, which comes before the
        // image.
        state.sortByDepth()
        assertEquals(listOf("book.prop", "book.ttx", "text/0001.ttx", "img/0001.png/M.png"), state.files.map { it.path })
        state.files[0].markDone()
        state.downloadedSize = 1
        state.version = "v9"
        task.state = state
        // saveState writes dlinfo.js into rootDir and reports success.
        assertTrue(task.saveState())

        val loaded = task.loadState()!!
        // With four files added, totalSize reads back as 4, and done stays false while files are
        // pending.
        assertEquals(listOf("v9", 4L, 1L, false), listOf(loaded.version, loaded.totalSize, loaded.downloadedSize, loaded.done))
        // pendingFiles skips the file marked done and keeps the sorted order.
        assertEquals(listOf("book.ttx", "text/0001.ttx", "img/0001.png/M.png"), loaded.pendingFiles().map { it.path })
        // Unparsable JSON and a missing file both load as null.
        File(task.rootDir, "dlinfo.js").writeText("{")
        assertNull(task.loadState())
        File(task.rootDir, "dlinfo.js").delete()
        assertNull(task.loadState())
    }

    @Test
    fun findRequiredFilesCountsTheMissingStartUpFilesOfTheBookFolder() {
        val dir = File(app.filesDir, "bk")
        File(dir, "text/0001.ttx").apply { parentFile!!.mkdirs(); writeText("") }   // not in the book folder itself
        val prevs = arrayOfNulls<String>(3)
        assertEquals(2, ActivityUtils.findRequiredFiles(dir.path, null, prevs))
        // Missing names are stored in REQUIRED_FILES order, and the third slot stays null.
        assertEquals(listOf(".ttx", ".prop", null), prevs.toList())
        File(dir, "book.ttx").writeText("")
        assertEquals(1, ActivityUtils.findRequiredFiles(dir.path, null, prevs))
        assertEquals(".prop", prevs[0])
        File(dir, "book.prop").writeText("")
        assertEquals(0, ActivityUtils.findRequiredFiles(dir.path, null, prevs))
    }

    @Test
    fun interruptedDownloadResumesFromDlinfo() {
        TestSupport.server()
        val d = downloader()
        d.config.contentPrefix = "https://www.ebook-service.example/sws12/sbc"   // no trailing slash
        fun download() = d.BookDownloadTask(app).apply { bookId = "bk004"; baseUrl = d.target.url }.download()
        File(app.filesDir, "reader2/book").mkdirs()   // made by the core install at start
        assertEquals(DownloadStatus.Success, download().status)

        // as if stopped before the two images: they are pending in dlinfo.js and missing on disk
        val dir = File(app.filesDir, "reader2/book/bk004")
        val info = File(dir, "dlinfo.js")
        // A downloadedSize of 6, plus the two images fetched again, gives the 8 checked after
        // resuming.
        val json = JSONObject(info.readText()).put("onDone", false).put("downloadedSize", 6)
        val files = json.getJSONArray("files")
        // Entries 6 and 7 of the saved list are the two images, which the depth order puts after
        // the six files before them.
        assertEquals(listOf("img/0001.png/M.png", "img/0002.jpg/M.jpg"), (6..7).map { files.getJSONObject(it).getString("path") })
        (6..7).forEach { files.getJSONObject(it).put("onDone", false) }
        info.writeText(json.toString())
        File(dir, "img").deleteRecursively()
        File(dir, "book.ttx").writeText("kept")   // done: not fetched again

        assertEquals(DownloadStatus.Success, download().status)
        // book.ttx still says kept, so files marked done are not downloaded again.
        assertEquals("kept", File(dir, "book.ttx").readText())
        // Images listed as M.png are saved under M_H names.
        assertTrue(File(dir, "img/0001.png/M_H.png").isFile && File(dir, "img/0002.jpg/M_H.jpg").isFile)
        val after = JSONObject(info.readText())
        assertTrue(after.getBoolean("onDone"))
        assertEquals(8, after.getInt("downloadedSize"))

        // a listed file the server lacks is tried config.retryCount times, then the download fails
        after.getJSONArray("files").put(JSONObject().put("path", "img/0009.png/M.png").put("size", 1).put("onDone", false))
        // The appended pending file and onDone false make the next download resume and try that
        // file.
        info.writeText(after.put("onDone", false).toString())
        // Runs on another thread with a 60-second limit because the retries take time; a hang
        // fails the test with TimeoutException.
        assertEquals(DownloadStatus.Failed, CompletableFuture.supplyAsync { download() }.get(60, TimeUnit.SECONDS).status)
    }

    @Test
    fun failuresPast30DropTheBookAndProgressClearsTheCount() {
        // The activity is built but not set up, so only its fields are used.
        val main = Robolectric.buildActivity(MainActivity::class.java).get()
        val d = downloader()
        val task = d.BookDownloadTask(app)
        BookDownloader.tasksByKey["bk001"] = task
        // A Book with only an id, a title and contentType 0; every other field is null.
        val book = Books.Book("bk001", null, null, null, null, null, null, null, null, "吾輩は猫である", 0)
        val callback = DownloadStatusCallback(main, book, "bk001", main)
        val failed = d.BookResult(DownloadStatus.Failed, 0, 0, "", "", false, "サーバーへの接続に失敗しました。@bk001", 772)

        // 31 failures raise failureCount to 31 without dropping the book or cancelling its task.
        repeat(31) { callback.onProgress(failed) }
        assertEquals(31, main.failureCount)
        assertTrue(main.failedBooks.isEmpty() && !task.cancelled)
        // The 32nd failure adds the book to failedBooks and cancels the task registered under
        // bk001.
        callback.onProgress(failed)
        assertEquals(listOf(book), main.failedBooks)
        assertTrue(task.cancelled)
        // A Processing report resets the count to 0, so failures count only since the last
        // progress report.
        callback.onProgress(d.BookResult(DownloadStatus.Processing, 12, 1, "", "", false))
        assertEquals(0, main.failureCount)
    }
}
