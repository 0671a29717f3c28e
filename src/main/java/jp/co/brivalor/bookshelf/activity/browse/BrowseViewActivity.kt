/*
 * Shows one book in a reader web view and lets the user navigate it, adjust display settings and
 * manage memos. onCreate builds a BookReaderState for AppGlobals.currentBook and merges in that
 * book's saved font size and memos from a JSON preference. It then hands the menu, slider, memo
 * and settings controls to listener objects that receive this activity. Finally it builds a local
 * file URL for the reader page from readerMode and either loads it or marks it pending. The
 * companion helpers copy readerState's position into the page indicator and slider, and onDestroy
 * tears down the view and saves the settings.
 */
package jp.co.brivalor.bookshelf.activity.browse

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import app.settings.BookReaderState
import app.state.AppContextHolder
import app.state.AppGlobals
import app.browse.listeners.BrowseViewBridge
import app.browse.listeners.ClearMemoInputSuspend
import app.browse.listeners.EffectToggleListener
import app.browse.listeners.FontSizeSeekListener
import app.browse.listeners.HideMenuSuspend
import app.browse.listeners.MemoDeleteListener
import app.browse.listeners.MemoItemClickListener
import app.browse.listeners.MemoListCoroutine
import app.browse.listeners.SaveMemoSuspend
import app.browse.listeners.SeekBarListener
import app.browse.listeners.SettingRootToggleCoroutine
import app.memo.browse.adapter.MemoAdapter
import app.bribemex.BookDownloader
import app.bribemex.ReaderConfig
import app.bribemex.Memo
import app.bribemex.ReaderMainHtmlFilter
import app.bribemex.ReaderView
import org.jetbrains.anko.sdk27.coroutines.onClick
import androidx.appcompat.app.AppCompatActivity
import jp.co.brivalor.bookshelf.R
import kotlinx.android.synthetic.main.activity_browse_view.*
import kotlinx.coroutines.CoroutineScope
import org.json.JSONException
import org.json.JSONObject
import app.prefs.AppPreferences
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.HashMap

class BrowseViewActivity : AppCompatActivity() {

    /**
     * Created in onCreate and set back to null in onDestroy after the web view is destroyed.
     */
    @JvmField
    var readerView: ReaderView? = null
    @JvmField
    var memoAdapter: MemoAdapter? = null
    /**
     * Null until onCreate runs; the companion helpers dereference it with !!, so they must only be
     * called after onCreate.
     */
    @JvmField
    var readerState: BookReaderState? = null
    @JvmField
    var readerConfig: ReaderConfig? = null
    @JvmField
    var currentMemo: Memo? = null
    @JvmField
    var isEditingMemo: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_browse_view)
        Log.i("BinB App Book", "onCreate")
        // Phones are locked to portrait, while tablets keep whatever orientation the system
        // chooses.
        if (!AppContextHolder.isTablet) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // The book must be chosen before this activity starts; a null currentBook throws here.
        val book = AppGlobals.currentBook!!
        val readerState = BookReaderState(book)
        this.readerState = readerState
        val restricted = readerState.isRestricted

        // Restore the saved font size and memos of this book
        val settingsByBook = HashMap<String, String>()
        // The preference holds one JSON object keyed by book id, and each value is itself a JSON
        // object stored as text; a missing key falls back to "{}", which yields an empty map.
        val allSettings = JSONObject(AppPreferences.preferences!!.getString("readerSettingKey", "{}"))
        for (key in allSettings.keys()) {
            settingsByBook[key] = allSettings.get(key).toString()
        }
        val bookSettings = settingsByBook[readerState.bookId]
        if (bookSettings != null) {
            // A JSONException stops parsing where it occurs, so a font size or memos already
            // applied before the bad entry are kept.
            try {
                val json = JSONObject(bookSettings)
                if (json.has("ReaderSetting")) {
                    readerState.settings.fontSize = json.getJSONObject("ReaderSetting").getInt("FontSize")
                }
                if (json.has("Memo")) {
                    val memoArray = json.getJSONArray("Memo")
                    for (index in 0 until memoArray.length()) {
                        readerState.memos.add(Memo(memoArray.getJSONObject(index)))
                    }
                }
            } catch (e: JSONException) {
            }
        }
        readerState.saveSettings(this)
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)

        // ***** Main Menu Section *****
        ll_main_menu_root.onClick(handler = HideMenuSuspend(this, null) as suspend CoroutineScope.(View?) -> Unit)


        // ***** Page Slider Section *****
        skb_page_slider.max = 10000
        // The slider's 0 to 10000 range stands for reading progress 0.0 to 1.0; see
        // updateSeekBarProgress.
        skb_page_slider.setOnSeekBarChangeListener(SeekBarListener(this))

        // ***** Memo Section *****
        btn_memo_cancel.onClick(handler = ClearMemoInputSuspend(this, null) as suspend CoroutineScope.(View?) -> Unit)
        // The adapter is built over readerState.memos, so the list restored above is what
        // memo_list displays.
        memoAdapter = MemoAdapter(this, R.layout.memo_list_item, readerState.memos)
        memoAdapter!!.deleteListener = MemoDeleteListener(this)
        btn_memo_allpy.onClick(handler = SaveMemoSuspend(this, null) as suspend CoroutineScope.(View?) -> Unit)
        // Restricted books hide the memo button, and the settings button copies that visibility.
        btn_memo.visibility =
            if (restricted) View.GONE else View.VISIBLE
        btn_setting.visibility = btn_memo.visibility


        // ***** Settings Root Section *****
        btn_memo.onClick(handler = MemoListCoroutine(this, null) as suspend CoroutineScope.(View?) -> Unit)
        btn_setting.onClick(handler = SettingRootToggleCoroutine(this, null) as suspend CoroutineScope.(View?) -> Unit)

        // Five font size steps, 0 to 4, with step 2 used when the preference has never been
        // written.
        skb_font_size.max = 4
        skb_font_size.progress = AppPreferences.preferences!!.getInt("browseFontSizeKey", 2)
        skb_font_size.setOnSeekBarChangeListener(FontSizeSeekListener(this, readerState))

        // The effect switch defaults to on, and the off button is always set to the opposite.
        rb_effect_on.isChecked = AppPreferences.preferences!!.getBoolean("browseEffectKey", true)
        rb_effect_off.isChecked = !rb_effect_on.isChecked

        // useEffect is set before the change listener is attached, so the starting state matches
        // the radio buttons without a callback firing.
        readerState.settings.useEffect = rb_effect_on.isChecked

        rg_effect.setOnCheckedChangeListener(EffectToggleListener(this, readerState))

        memo_list.setOnItemClickListener(MemoItemClickListener(this))
        memo_list.adapter = memoAdapter
        readerConfig = AppGlobals.readerConfig
        readerView = ReaderView(this, readerConfig)
        fl_reader_holder.addView(readerView, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Keeps the reader almost fully transparent while it stays in the layout.
        readerView!!.alpha = 0.001f
        readerView!!.setBinBEventHandler(BrowseViewBridge(this))

        // -1: reader files missing, 1: book not downloaded yet, 0: reader URL set
        val reader = readerView!!
        val contentId = readerState.bookId
        // The labeled run lets each failed check leave early with its code through return@load.
        val loadResult = run load@{
            // listFiles returns null when the reader2 directory is missing or unreadable, which
            // gives -1 and closes the activity.
            val readerFiles = File(ReaderView.basePath + "/" + "reader2").listFiles(ReaderMainHtmlFilter(reader))
                ?: return@load -1
            // An empty listing installs the reader core and carries on without listing the
            // directory again.
            if (readerFiles.size <= 0) {
                ReaderView.installCore(reader.context)
            }
            reader.contentId = contentId
            val task = BookDownloader.tasksByKey[contentId]
            reader.downloader = task
            // A download task for this book must report a readable state; with no task, dlinfo.js
            // on disk must load and be marked done; otherwise the result is 1.
            if (task != null) {
                val info = task.state
                if (info == null || !info.readable) {
                    return@load 1
                }
            }
            if (task == null) {
                val bookPath = "${ReaderView.basePath}/reader2/book/${reader.contentId}"
                val info = BookDownloader.DownloadState()
                if (!info.loadFrom("$bookPath/dlinfo.js") || !info.done) {
                    return@load 1
                }
            }
            // key is used only in the mode 2 URL, while key2 is used by modes 0, 1, 2 and the
            // fallback.
            val key = reader.readerConfig.encode(reader.contentId)
            val key2 = reader.readerConfig.encodeToken(reader.contentId, true)
            var extraParams = reader.readerConfig.extraParams
            val blankParam: String
            // Restricted books always use mode 2, which reads speed2.html and appends extraParams
            // rather than blankParam.
            if (restricted) {
                blankParam = "\" data-binbsp-recommend=\"./blank.html#blank"
                reader.readerMode = 2
                val speedPath = ReaderView.basePath + "/reader2/speed/speed.html"
                val speedCopyPath = ReaderView.basePath + "/reader2/speed/speed2.html"
                // Copy the speed reader page, pointing its content info request at the local book info
                try {
                    val source = File(speedPath)
                    // The whole file is read into one buffer sized by the file's length.
                    val bytes = ByteArray(source.length().toInt())
                    val input = BufferedInputStream(FileInputStream(source))
                    input.read(bytes)
                    input.close()
                    val html = String(bytes, Charsets.UTF_8)
                    val replaced = html.replace(
                        "../php/apis/bibGetCntntInfo.php",
                        "file://${ReaderView.basePath}/reader2/book/${reader.contentId}/bookInfo.txt\" data-binbsp-recommend=\"./blank.html#blank"
                    )
                    // extraParams is cleared only once the read and the replace have succeeded; if
                    // reading fails, the configured value stays in the URL.
                    extraParams = ""
                    val output = FileOutputStream(File(speedCopyPath))
                    output.write(replaced.toByteArray())
                    output.close()
                } catch (e: IOException) {
                    // The error is only printed, and the URL is still built and loaded even if
                    // speed2.html was not written.
                    println(e)
                }
            } else {
                blankParam = "&addblank=true"
            }
            val readerRoot = "${ReaderView.basePath}/reader2"
            val url = when (reader.readerMode) {
                0 -> "file://$readerRoot/core/binbReader.html?cid=${reader.contentId}&baseurl=file://$readerRoot/book/&k2=$key2$blankParam"
                1 -> "file://$readerRoot/main.html?cid=${reader.contentId}&baseurl=file://$readerRoot/book/&k2=$key2$blankParam"
                2 -> "file://$readerRoot/speed/speed2.html?cid=${reader.contentId}&baseurl=file://$readerRoot/book/&k=$key&k2=$key2$extraParams"
                3 -> "file://$readerRoot/core/binbReader.html?cid=${reader.contentId}&baseurl=file://$readerRoot/book/&dURL=${reader.readerConfig.swsUrl}$blankParam$extraParams"
                else -> {
                    // An unknown mode is reset to 0 and gets the core page with debug=true added.
                    reader.readerMode = 0
                    "file://$readerRoot/core/binbReader.html?cid=${reader.contentId}&debug=true&baseurl=file://$readerRoot/book/&k2=$key2$blankParam"
                }
            }
            // The URL is kept in pendingUrl either way; when layout is not ready, only the
            // loadPending flag is set and nothing loads here.
            reader.pendingUrl = url
            if (reader.layoutReady) {
                reader.loadUrl(url)
            } else {
                reader.loadPending = true
            }
            0
        }
        // Only -1 closes the activity, with result 1; a result of 1 leaves it open with no page
        // loaded.
        if (loadResult < 0) {
            setResult(1, Intent())
            finish()
        }
        btn_close.onClick { finish() }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Hides the main menu, close button, memo list and memo dialog together.
     */
    fun hideMenus() {
        ll_main_menu_root.visibility = View.GONE
        btn_close.visibility = View.GONE
        memo_list.visibility = View.GONE
        ll_memo_dialog_root.visibility = View.GONE
    }

    /**
     * The web view is stopped, cleared of its chrome client and destroyed before the field is
     * nulled; the settings are then saved again.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.i("BinB App Book", "onDestroy")
        readerView?.run {
            stopLoading()
            webChromeClient = null
            destroy()
            readerView = null
        }
        readerState?.saveSettings(this)
        setResult(DEFAULT_RESULT, Intent())
    }

    /**
     * Back closes the menus when any one of the three panels is showing and consumes the key;
     * otherwise the default handling runs.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK && ll_main_menu_root.visibility != View.GONE) {
            hideMenus()
            true
        } else if (keyCode == KeyEvent.KEYCODE_BACK && memo_list.visibility != View.GONE) {
            hideMenus()
            true
        } else if (keyCode == KeyEvent.KEYCODE_BACK && ll_memo_dialog_root.visibility != View.GONE) {
            hideMenus()
            true
        } else super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        Log.i("BinB App Book", "onPause")
    }

    override fun onRestart() {
        super.onRestart()
        Log.i("BinB App Book", "onRestart")
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        Log.i("BinB App Book", "onRestoreInstanceState")
    }

    override fun onResume() {
        super.onResume()
        Log.i("BinB App Book", "onResume")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.i("BinB App Book", "onSaveInstanceState")
    }

    override fun onStart() {
        super.onStart()
        Log.i("BinB App Book", "onStart")
    }

    override fun onStop() {
        super.onStop()
        Log.i("BinB App Book", "onStop")
    }

    companion object {

        /**
         * Result sent from onDestroy, while a missing reader directory sends 1 from onCreate.
         */
        const val DEFAULT_RESULT = 0

        @JvmStatic
        fun updatePageIndicator(activity: BrowseViewActivity) {
            val indicator = activity.tv_page_pos
            val readerState = activity.readerState!!
            val stringBuilder = StringBuilder()
            // Restricted books show a 1-based page count; for example, currentPage 4 of 120 gives
            // "5/120". Other books show the floored percentage; for example, progress 0.456 gives
            // "45%".
            if (readerState.isRestricted) {
                stringBuilder.append(readerState.currentPage + 1).append('/')
                    .append(readerState.pageCount)
            } else {
                stringBuilder.append(Math.floor(readerState.progress * 100.0).toInt()).append('%')
            }
            indicator.text = stringBuilder.toString()
        }

        @JvmStatic
        fun updateSeekBarProgress(activity: BrowseViewActivity) {
            val seekBar = activity.skb_page_slider
            val readerState = activity.readerState!!
            seekBar.progress = (readerState.progress * 10000).toInt()
        }
    }
}
