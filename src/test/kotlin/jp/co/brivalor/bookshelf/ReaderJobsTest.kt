/*
 * Covers opening a book from the shelf and driving the reader screen through the bridge object
 * that the reader core calls. The first test goes through MainActivity, the book list, the
 * download queue and the stored per-book settings. The second test opens a book directly with
 * ReaderKit.openReader. It then plays the core's side by calling ReaderBridge methods by hand.
 * After each call it reads the javascript: URL the activity last loaded, which is its answer to
 * the core. ReaderKit decodes those URLs with jsArg, so argument checks compare plain JSON. After
 * every bridge call or click, the main looper is idled so posted UI work has run.
 */
package jp.co.brivalor.bookshelf

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.bribemex.BookDownloader
import app.bribemex.ReaderBridge
import app.bribemex.ReaderConfig
import app.bribemex.ReaderView
import app.prefs.AppPreferences
import app.state.AppGlobals
import jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity
import jp.co.brivalor.bookshelf.activity.main.MainActivity
import jp.co.brivalor.bookshelf.ReaderKit.drag
import jp.co.brivalor.bookshelf.ReaderKit.idle
import jp.co.brivalor.bookshelf.ReaderKit.jsArg
import jp.co.brivalor.bookshelf.ReaderKit.openReader
import jp.co.brivalor.bookshelf.ReaderKit.readerBook
import jp.co.brivalor.bookshelf.ReaderKit.touch
import jp.co.brivalor.bookshelf.model.book.Books
import kotlinx.android.synthetic.main.activity_browse_view.*
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowToast
import standin.StandInServer
import java.io.File
import java.net.URLDecoder

/** J9 (open a book in the reader) and J10 (the reader's controls, driven by the reader core's bridge callbacks). */
@RunWith(RobolectricTestRunner::class)
class ReaderJobsTest {

    @Before
    fun reset() = TestSupport.resetAppState()

    @Test
    fun tappingDownloadedBookOpensItInTheReader() {
        // Logs in the first account through TestSupport and clears the activity launch that the
        // login leaves.
        TestSupport.logIn(StandInServer.ACCOUNTS[0])
        shadowOf(TestSupport.app()).nextStartedActivity   // the MainActivity saveLogin starts; the test starts its own
        // Granted before MainActivity starts, so no permission request is added to the launch
        // queue.
        shadowOf(TestSupport.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.answerCoreDialog()
        // A lambda, so each call looks the RecyclerView up again in the first page fragment's
        // current view.
        val list = { MainActivity.pageFragments!![0].view!!.findViewById<RecyclerView>(R.id.list)!! }
        // Only rows attached to the RecyclerView are searched; a book scrolled out of view has no
        // row, hence the scroll before looking for bk002.
        fun row(id: String) = (0 until list().childCount).map { list().getChildAt(it) }
            .firstOrNull { (it.tag as Books.Book).id == id }
        TestSupport.waitFor { row("bk007") != null }

        row("bk007")!!.performClick()   // expired in 2022
        assertEquals("閲覧期間が過ぎています",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Scrolls to bk002's index in the shelf content, so its row gets attached.
        list().scrollToPosition(MainActivity.pageFragments!![0].getBookContent()!!.books.indexOfFirst { it.id == "bk002" })
        TestSupport.waitFor { row("bk002") != null }
        row("bk002")!!.performClick()   // not downloaded yet: queued and downloaded from the content server
        // The download is done when the activity has no current book and the row's book is marked
        // downloaded.
        TestSupport.waitFor { main.currentBook == null && (row("bk002")!!.tag as Books.Book).download }
        assertNull(shadowOf(main).nextStartedActivity)
        // bk002 was read before: font size 4 and one memo stored under its id
        val memo = JSONObject("""{"ID":"m1","SelStr":"坊","Pos":2,"Memo":{"StartAddress":1,"EndAddress":3,"Text":"覚え"}}""")
        // readerSettingKey holds one JSON object keyed by book id; each value is a JSON string
        // with ReaderSetting and a Memo array, written before the book is opened.
        AppPreferences.preferences!!.edit().putString("readerSettingKey",
            JSONObject().put("bk002", JSONObject().put("ReaderSetting", JSONObject().put("FontSize", 4))
                .put("Memo", org.json.JSONArray().put(memo)).toString()).toString()).commit()

        // Now downloaded, so the click opens the reader and sets AppGlobals.currentBook.
        row("bk002")!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(BrowseViewActivity::class.java.name, intent.component!!.className)
        assertEquals("bk002", AppGlobals.currentBook!!.id)
        val reader = Robolectric.buildActivity(BrowseViewActivity::class.java, intent).setup().get()
        idle()
        // The stored font size and memo are loaded into the reader state and the memo list.
        val state = reader.readerState!!
        assertEquals(4, state.settings.fontSize)
        assertEquals("覚え", state.memos.single().text)
        assertEquals(1, reader.memoAdapter!!.count)
        // Opening also writes the settings back under bk002, with the memo as readerState
        // serializes it.
        val saved = JSONObject(JSONObject(AppPreferences.preferences!!.getString("readerSettingKey", "")!!).getString("bk002"))
        assertEquals(4, saved.getJSONObject("ReaderSetting").getInt("FontSize"))
        assertEquals(state.memos.single().toJson().toString(), saved.getJSONArray("Memo").getJSONObject(0).toString())
        // contentType 1: mode 2, the speed page copied with its content info pointed at the local book
        val root = ReaderView.basePath + "/reader2"
        val config = AppGlobals.readerConfig
        // The book's contentType 1 puts the reader in mode 2 and loads the local speed2 page with
        // cid, baseurl and the two keys from ReaderConfig.
        assertEquals(2, reader.readerView!!.readerMode)
        assertEquals("file://$root/speed/speed2.html?cid=bk002&baseurl=file://$root/book/&k=${config.encode("bk002")}" +
            "&k2=${config.encodeToken("bk002", true)}", shadowOf(reader.readerView).lastLoadedUrl)
        // the pages' scripts may not read other local files or other origins
        val web = reader.readerView!!.settings
        // Both cross-file access settings must be off.
        assertFalse(web.allowFileAccessFromFileURLs || web.allowUniversalAccessFromFileURLs)
        val speed2 = File("$root/speed/speed2.html").readText()
        // The copied speed page points its content info at the local book's bookInfo.txt.
        assertTrue(speed2.contains("file://$root/book/bk002/bookInfo.txt\" data-binbsp-recommend=\"./blank.html#blank"))
        // The original server-side content-info path must no longer appear.
        assertFalse(speed2.contains("../php/apis/bibGetCntntInfo.php"))
        // The downloaded book's text files are on disk under its id.
        assertTrue(File("$root/book/bk002/text/0003.ttx").exists())
    }

    @Test
    fun readerControlsTalkToTheCoreAndSaveOnClose() {
        // contentType 0, downloaded with the app's downloader before the reader opens.
        val controller = openReader(readerBook("bk001", 0))
        val activity = controller.get()
        val web = activity.readerView!!
        // The bridge the activity registered under the name BinBApp; calling it plays the core's
        // side.
        val core = shadowOf(web).getJavascriptInterface("BinBApp") as ReaderBridge
        // The activity answers the core by loading javascript: URLs, so the last loaded URL is its
        // latest answer.
        fun js(): String = shadowOf(web).lastLoadedUrl
        val prefs = AppPreferences.preferences!!

        // open finish: fixed layout bound on the right mirrors the slider; the reader settings are pushed
        core.callbackOpenFinish("""{"contentType":"fix","contentLength":120,"bind":1}""")
        idle()
        // Fixed layout bound on the right (bind 1) turns the slider 180 degrees around the Y axis.
        assertEquals(180f, activity.skb_page_slider.rotationY)
        assertEquals("""{"UseEffect":true,"UseWebFont":true,"FontSize":2,"SpeedViewMode":0}""", jsArg(js(), "BBAppUpdateSetting"))
        // A rate of 0.25 is shown as "25%" and sets progress 2500, so the slider runs 0 to 10000
        // over the whole book.
        core.callbackMovePage("""{"currentPos":30,"registHistory":false,"currentRate":0.25}""")
        idle()
        assertEquals("25%", activity.tv_page_pos.text.toString())
        assertEquals(2500, activity.skb_page_slider.progress)

        // the menu shows; the slider's drag end moves the reader; tapping outside hides the menu
        core.callbackShowMenu("""{"currentPos":30}""")
        idle()
        assertEquals(View.VISIBLE, activity.ll_main_menu_root.visibility)
        assertEquals(View.VISIBLE, activity.btn_close.visibility)
        // Dragging to the middle sends BBAppMoveRate with the state's progress, which must land
        // between 0.4 and 0.6.
        drag(activity.skb_page_slider, 0.5f)
        assertEquals(JSONObject().put("rate", activity.readerState!!.progress).toString(), jsArg(js(), "BBAppMoveRate"))
        assertTrue(activity.readerState!!.progress in 0.4f..0.6f)

        // font size and effect: saved to preferences and sent to the reader
        activity.btn_setting.performClick()
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_setting_root)!!.visibility)
        val fontBar = activity.skb_font_size
        // A touch at the far end selects font size 4; it is saved and sent to the core on
        // ACTION_DOWN, before the finger lifts.
        touch(fontBar, MotionEvent.ACTION_DOWN, 1f)
        assertEquals(4, prefs.getInt("browseFontSizeKey", 0))
        assertEquals("""{"UseEffect":true,"UseWebFont":true,"FontSize":4,"SpeedViewMode":0}""", jsArg(js(), "BBAppUpdateSetting"))
        // Lifts the finger to end the touch on the font bar.
        touch(fontBar, MotionEvent.ACTION_UP, 1f)
        // Turning effects off updates the effect preference and resends the whole setting.
        activity.rb_effect_off.performClick()
        idle()
        assertFalse(prefs.getBoolean("browseEffectKey", true))
        assertEquals("""{"UseEffect":false,"UseWebFont":true,"FontSize":4,"SpeedViewMode":0}""", jsArg(js(), "BBAppUpdateSetting"))
        // A tap outside the menu tells the core to hide its menu and hides the app's menu.
        activity.ll_main_menu_root.performClick()
        idle()
        assertEquals("javascript:window.BBAppHideMenu();", js())
        assertEquals(View.GONE, activity.ll_main_menu_root.visibility)

        // a memo from a selection: dialog, 登録, sent to the core, registered back
        core.callbackDispMemo("""{"SelStr":"吾輩","Pos":3,"Memo":"{\"StartAddress\":10,\"EndAddress\":12}"}""")
        idle()
        val input = activity.findViewById<TextView>(R.id.et_memo_input)!!
        val apply = activity.findViewById<Button>(R.id.btn_memo_allpy)!!
        assertEquals(View.VISIBLE, activity.ll_memo_dialog_root.visibility)
        assertEquals("登録", apply.text.toString())
        input.text = "猫の名前"
        apply.performClick()
        idle()
        // The new memo goes to the core with the selected text and the typed text.
        val sent = JSONObject(jsArg(js(), "BBAppAddMemo"))
        assertEquals("吾輩", sent.getString("SelStr"))
        assertEquals("猫の名前", sent.getJSONObject("Memo").getString("Text"))
        // Echoes the memo back the way the core reports it, with Memo turned into a string again.
        core.callbackMemoRegSuccess(sent.put("Memo", sent.getJSONObject("Memo").toString()).toString())
        idle()
        val memo = activity.readerState!!.memos.single()
        assertEquals("javascript:window.BBAppHideMenu();", js())
        assertEquals(View.GONE, activity.ll_memo_dialog_root.visibility)
        // The core asks for the memos, and the list it gets back carries the registered memo's id.
        core.callbackGetMemo("")
        idle()
        assertEquals(memo.annotationId, JSONObject(jsArg(js(), "BBAppGetMemoOK")).getJSONArray("items").getJSONObject(0).getString("ID"))

        // edited: 更新 sends every memo again
        core.callbackSelectMemo("""{"ID":"${memo.annotationId}"}""")
        idle()
        assertEquals("更新", apply.text.toString())
        assertEquals("猫の名前", input.text.toString())
        input.text = "名前はまだ無い"
        apply.performClick()
        idle()
        // Updating resends every memo through BBAppGetMemoRedraw, with each Memo as a JSON string.
        val redrawn = JSONObject(jsArg(js(), "BBAppGetMemoRedraw")).getJSONArray("items").getJSONObject(0)
        assertEquals("名前はまだ無い", JSONObject(redrawn.getString("Memo")).getString("Text"))

        // listed, jumped to, deleted
        activity.btn_memo.performClick()
        idle()
        assertEquals(View.VISIBLE, activity.memo_list.visibility)
        val row = activity.memo_list.getChildAt(0)
        assertEquals("名前はまだ無い", row.findViewById<TextView>(R.id.tv_memo_title)!!.text.toString())
        // The page label comes from the memo's Pos (3).
        assertEquals("3ページ", row.findViewById<TextView>(R.id.tv_memo_pos)!!.text.toString())
        // Tapping the row moves the reader to the memo's Memo position.
        activity.memo_list.performItemClick(row, 0, 0)
        idle()
        assertEquals(memo.toJson().getJSONObject("Memo").toString(), jsArg(js(), "BBAppMoveMemo"))
        // Deleting empties the adapter, and the redraw then carries an empty item list.
        row.findViewById<Button>(R.id.btn_delete_memo)!!.performClick()
        idle()
        assertEquals(0, activity.memoAdapter!!.count)
        assertEquals(0, JSONObject(jsArg(js(), "BBAppGetMemoRedraw")).getJSONArray("items").length())

        // reader and content settings, token key, find
        core.callbackGetReaderSetting()
        idle()
        assertEquals("""{"UseEffect":false,"UseWebFont":true,"FontSize":4,"SpeedViewMode":0}""", jsArg(js(), "BBAppGetReaderSettingOK"))
        core.callbackUdtSetting("page%3D5")
        idle()
        // The raw URL is compared here, because jsArg would percent-decode "page%3D5".
        assertEquals("javascript:window.BBAppUpdateCntSettingOK(\"{\\\"result\\\":1}\");", js())
        core.callbackGetSetting("")
        idle()
        // The stored content setting comes back exactly as it was sent, still percent-encoded.
        assertEquals("javascript:window.BBAppGetCntSettingOK(\"{\\\"result\\\":1,\\\"Data\\\":\\\"page%3D5\\\"}\");", js())
        // The token key answer is ReaderConfig's encoding of the current book id.
        core.callbackGetTokenKey()
        idle()
        assertEquals("javascript:window.BBAppGetTokenKey(\"${AppGlobals.readerConfig.encode("bk001")}\");", js())
        // A find result shows its start and end in a toast.
        core.callbackFind("""{"sts":1,"start":3,"end":7}""")
        idle()
        assertEquals("3 : 7", ShadowToast.getTextOfLatestToast())

        // closing saves the settings and memos under the book's id
        core.callbackMemoRegSuccess("""{"ID":"m9","SelStr":"猫","Pos":7,"Memo":"{\"StartAddress\":1,\"EndAddress\":2}"}""")
        // Registers a memo after the deletion, then reopens the menu, where the close button is
        // shown.
        core.callbackShowMenu("""{"currentPos":30}""")
        idle()
        activity.btn_close.performClick()
        idle()
        assertTrue(activity.isFinishing)
        // Destroying the activity completes the lifecycle before the saved settings are read.
        controller.pause().stop().destroy()
        val saved = JSONObject(JSONObject(prefs.getString("readerSettingKey", "")!!).getString("bk001"))
        assertEquals(4, saved.getJSONObject("ReaderSetting").getInt("FontSize"))
        // Only m9 is saved, because the earlier memo was deleted.
        assertEquals("m9", saved.getJSONArray("Memo").getJSONObject(0).getString("ID"))
        assertEquals(BrowseViewActivity.DEFAULT_RESULT, shadowOf(activity).resultCode)
    }
}

/** Helpers of the reader tests (J9, J10 and their rules). */
internal object ReaderKit {

    /** A fresh start has no reader config either (MainActivity sets it). */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Marked as downloaded, with an expiry far ahead, so the reader treats the book as ready and
     * valid.
     */
    fun readerBook(id: String, contentType: Int) = Books.Book(id = id, authorList = listOf("夏目漱石"), created = null,
        direction = "rtl", expiry = "2030-12-31T23:59:59", image = null, originalAuthorList = null, purchase = null,
        release = null, title = id, contentType = contentType).apply { download = true }

    /** What start-up leaves for the reader: its config (MainActivity) and the bundled core installed. */
    fun prepareReader() {
        // Sets up what MainActivity's start would: the reader config, the cached core version,
        // then the bundled core.
        val app = TestSupport.app()
        AppGlobals.readerConfig = ReaderConfig("jp.co.brivalor.bookshelf", "https://www.ebook-service.example/sws12/")
        ReaderView.getCachedVersion(app)
        ReaderView.installCore(app)
    }

    /** Downloads [book] with the app's own downloader from the stand-in, then opens it as BookFragment does. */
    fun openReader(book: Books.Book): ActivityController<BrowseViewActivity> {
        val app = TestSupport.app()
        TestSupport.server()
        prepareReader()
        // The app's own downloader, pointed at the config's content target.
        val downloader = BookDownloader(app, "", AppGlobals.readerConfig)
        val task = downloader.BookDownloadTask(app)
        task.bookId = book.id
        // The task downloads from the downloader's target URL.
        task.baseUrl = downloader.target.url
        // download() is called on this thread, and the reader is only built after it returns.
        task.download()
        // BrowseViewActivity reads the book to open from AppGlobals.currentBook, not from the
        // intent.
        AppGlobals.currentBook = book
        val controller = Robolectric.buildActivity(BrowseViewActivity::class.java, Intent(app, BrowseViewActivity::class.java))
        controller.setup()
        idle()
        return controller
    }

    /** A touch on a seek bar at [fraction] of its track, as a finger gives it. */
    fun touch(bar: SeekBar, action: Int, fraction: Float) {
        // x is measured inside the padding; for width 100, padding 10 on each side and fraction
        // 0.5, x = 10 + 0.5 × 80 = 50.
        val x = bar.paddingLeft + fraction * (bar.width - bar.paddingLeft - bar.paddingRight)
        // The touch is vertically centered on the bar, and it is dispatched through the view as a
        // finger's touch would be.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, bar.height / 2f, 0))
        idle()
    }

    fun drag(bar: SeekBar, fraction: Float) {
        // A press and release at the same point, which ends the seek bar's tracking at that
        // position.
        touch(bar, MotionEvent.ACTION_DOWN, fraction)
        touch(bar, MotionEvent.ACTION_UP, fraction)
    }

    /** The string argument of a javascript:window.<fn>("...") call as the viewer gets it: the javascript: URL
     *  percent-decoded (as the WebView does; '+' stays), then the JS string literal unescaped. */
    fun jsArg(url: String, fn: String): String {
        val prefix = "javascript:window.$fn(\""
        // Fails with the URL as the message when it is not a call to fn with one quoted argument.
        assertTrue(url, url.startsWith(prefix) && url.endsWith("\");"))
        // Cuts out the text between the opening quote and the final `");`. A '+' becomes %2B
        // first, so URLDecoder keeps it as '+' instead of turning it into a space.
        val literal = URLDecoder.decode(url.substring(prefix.length, url.length - 3).replace("+", "%2B"), "UTF-8")
        return Regex("""\\(u[0-9a-fA-F]{4}|.)""").replace(literal) {
            val e = it.groupValues[1]
            when {
                e.length == 5 -> e.substring(1).toInt(16).toChar().toString()
                e == "n" -> "\n"
                else -> e
            }
        }
    }
}
