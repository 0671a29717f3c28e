/*
 * Main bookshelf screen: it picks an online or offline set of tabs, loads the user's stored and
 * bookmarked books, and owns the queue of book downloads. onCreate builds the reader config and
 * downloader, starts a reader core version check and then loads the shelf. If there is a network
 * and a login token, it searches for the stored and bookmarked ids; otherwise it purges expired
 * books and builds the pager right away. Companion state (pageFragments, instance,
 * loggedInRestart) is shared with the fragments and helpers, and setupPager must run before search
 * events, since they index into pageFragments. The drawer menu covers login, logout, help pages,
 * contact mail and app info.
 */
package jp.co.brivalor.bookshelf.activity.main

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.edit
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import app.bribemex.BookDownloader
import app.bribemex.ReaderConfig
import app.bribemex.ReaderView
import app.bookshelf.purchased.adapter.BookFragmentPagerAdapter
import app.bookshelf.purchased.adapter.BookshelfPagerAdapter
import app.bookshelf.purchased.adapter.DownloadedPagerAdapter
import app.bookshelf.ui.ActivityUtils
import app.bookshelf.ui.BinBCoreUpdateCallback
import app.bookshelf.ui.BookshelfActions
import app.bookshelf.ui.BooksLoadedConsumer
import app.bookshelf.ui.CallbackProvider
import app.bookshelf.ui.DeleteDataClickListener
import app.bookshelf.ui.DownloadCallback
import app.bookshelf.ui.ErrorConsumer
import app.bookshelf.ui.NoOpClickListener
import app.progress.dialog.ProgressDialogFragment
import app.prefs.AppPreferences
import app.rx.api.BookSearchApi
import app.rx.callbacks.ErrorIgnoringConsumer
import app.rx.callbacks.NoopConsumer
import app.settings.DownloadReport
import app.state.AppContextHolder
import app.state.AppGlobals
import app.state.BookmarkStore
import app.state.ContextHolder
import app.state.UserDataHolder
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.mancj.materialsearchbar.MaterialSearchBar
import jp.co.brivalor.bookshelf.R
import jp.co.brivalor.bookshelf.activity.license.LicenseActivity
import jp.co.brivalor.bookshelf.activity.login.LoginActivity
import jp.co.brivalor.bookshelf.activity.web.WebActivity
import jp.co.brivalor.bookshelf.fragment.main.BookFragment
import jp.co.brivalor.bookshelf.model.book.Books
import jp.co.brivalor.bookshelf.model.user.User
import org.json.JSONArray
import java.net.MalformedURLException

/**
 * Serves as navigation, search and tab listener, and as the download CallbackProvider for the
 * shelf fragments, so those fragments call back into this one instance.
 */
class MainActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    BookFragment.BookListener,
    MaterialSearchBar.OnSearchActionListener,
    CallbackProvider,
    BookFragment.TabListener {

    companion object {

        /**
         * Fragments of the current pager adapter, indexed by tab position; null until setupPager
         * has run.
         */
        @JvmField
        var pageFragments: Array<BookFragment>? = null

        /**
         * Set at the end of onCreate so other code can reach the live activity.
         */
        var instance: MainActivity? = null
        /**
         * Set by saveLogin so that the next onRestart does a full reload instead of a refresh;
         * onRestart clears it again.
         */
        var loggedInRestart = false

        /**
         * Checks each book's expiry and, for expired ones, deletes the downloaded files and reader
         * data (only if the book was downloaded) and drops its bookmark. A null expiry, or one
         * that fails to parse, leaves the book untouched, because hasNotExpired starts true and
         * the catch swallows the error.
         */
        @JvmStatic
        fun purgeExpiredBooks(mainActivity: MainActivity, list: List<Books.Book>) {
            for (book in list) {

                val expiryDate: String? = book.expiry

                var hasNotExpired = true

                try {
                    if (expiryDate != null) {
                        val bookExpiry = org.threeten.bp.LocalDateTime.parse(
                            expiryDate
                        )
                        if (bookExpiry != null) {
                            val now = org.threeten.bp.LocalDateTime.now()

                            // This amounts to "now is after expiry": with now exactly equal to the
                            // expiry the book still counts as valid, and one second later it
                            // counts as expired.
                            if (!now.isBefore(bookExpiry) && !now.isEqual(bookExpiry)) {
                                hasNotExpired = false
                            }
                        }
                    }
                } catch (_: Exception) {
                }

                if (!hasNotExpired) {
                    if (book.download) {
                        ActivityUtils.deleteDownload(book)
                        ReaderView.deleteBook(book.id)
                    }
                    if (BookmarkStore.isBookmarked(book.id)) {
                        BookmarkStore.removeBookmark(book.id)
                    }
                }
            }
        }

        /**
         * Picks the full shelf adapter when online and the downloaded-only adapter when offline,
         * then stores its fragments, binds the pager to the tabs and highlights the first tab.
         */
        @JvmStatic
        fun setupPager(mainActivity: MainActivity) {
            val adapter: BookFragmentPagerAdapter

            if (mainActivity.isOnline)
                adapter =
                    BookshelfPagerAdapter(
                        mainActivity.supportFragmentManager
                    )
            else
                adapter =
                    DownloadedPagerAdapter(
                        mainActivity.supportFragmentManager
                    )

            // Fragments are stored before any search event can arrive, because
            // onSearchStateChanged and onSearchConfirmed index this array by the selected tab.
            pageFragments = adapter.getFragments()

            mainActivity.findViewById<ViewPager>(R.id.pager).adapter = adapter

            mainActivity.findViewById<TabLayout>(R.id.tabs).setupWithViewPager(
                mainActivity.findViewById(R.id.pager)
            )

            // Highlights the purchased tab first, so the icons match the tab the pager opens on.
            mainActivity.onTabShown(
                BookFragment.BookSource.PURCHASED
            )

            mainActivity.findViewById<MaterialSearchBar>(R.id.search_bar).setOnSearchActionListener(
                mainActivity
            )

            val searchBar =
                mainActivity.findViewById<RelativeLayout>(R.id.search_bar)

            // Search is only offered online; offline the bar is removed from layout entirely.
            searchBar.visibility = if (mainActivity.isOnline) View.VISIBLE else View.GONE
        }

        /**
         * Stores a freshly logged-in user and restarts this activity. Each edit block applies on
         * its own, so if email, id, name or token is null the !! throws after the earlier keys
         * have already been written.
         */
        @JvmStatic
        fun saveLogin(user: User, context: Context) {
            val preferences = AppPreferences.preferences!!

            preferences.edit {

                putBoolean(
                    "firstAppKey",
                    false
                )
            }

            // Bookmarks of any previous user are dropped, and the empty list is saved as a JSON
            // array string under bookmarksKey.
            BookmarkStore.bookmarks.clear()

            preferences.edit {

                putString(
                    "bookmarksKey",
                    JSONArray(
                        BookmarkStore.bookmarks
                    ).toString())
            }

            val userData = user.data

            // Sets the in-memory user before the preference writes, so code that runs after this
            // sees the new account even before the activity restarts.
            UserDataHolder.userData = userData

            preferences.edit {

                putString(
                    "userEmailKey",
                    userData!!.email!!
                )
            }

            preferences.edit {

               putString(
                   "userIdKey",
                   userData!!.id!!
               )
            }

            preferences.edit {

                putString(
                    "userNameKey",
                    userData!!.name!!
                )
            }

            preferences.edit {

                putString(
                    "userAuthTokenKey",
                    userData!!.token!!
                )
            }

            // Must be set before startActivity, because the activity that comes back to the front
            // reads it in onRestart.
            loggedInRestart = true

            val intent = Intent(
                context,
                MainActivity::class.java
            )

            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity back to the front instead
            // of stacking a new one above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

            context.startActivity(intent)
        }

        /**
         * Asks for confirmation before a different user logs in; only the login button hands the
         * user and context to DeleteDataClickListener, and cancel does nothing.
         */
        @JvmStatic
        fun showPreviousUserWarning(user: User, context: Context) {
            AlertDialog.Builder(context).apply {
                setTitle("警告")
                setMessage(
                        "あなたは前回ログインしたユーザーではありません。あなたがログインすると前回ユーザーがダウンロードした書籍が削除されます。よろしいですか？")
                setPositiveButton("ログイン", DeleteDataClickListener(user, context))
                setNegativeButton("キャンセル", NoOpClickListener.INSTANCE)
            }.show()
        }
    }

    /**
     * Built in onCreate with 20 retries and also published through AppGlobals.readerConfig.
     */
    private lateinit var downloadConfig: ReaderConfig
    /**
     * lateinit, assigned in onCreate; the version check calls VersionCheckTask on it in the same
     * method.
     */
    lateinit var bookDownloader: BookDownloader

    /**
     * Set by loadShelf from the connectivity check. It picks the pager adapter, whether search is
     * shown and which tab icons are used.
     */
    var isOnline = false
    @JvmField
    var failureCount: Int = 0
    /**
     * The book currently being downloaded; cancelDownload compares ids with it to decide between
     * cancelling and deleting.
     */
    @JvmField
    var currentBook: Books.Book? = null
    @JvmField
    val downloadState: DownloadReport =
        DownloadReport()
    /**
     * Download queue filled by queueDownload; the same book may sit in it more than once.
     */
    val downloadList = ArrayList<Books.Book>()
    /**
     * Id of the in-progress book that was cancelled through cancelDownload; logout resets it to
     * null.
     */
    @JvmField
    var cancelledBookId: String? = null
    @JvmField
    val failedBooks = ArrayList<Books.Book>()
    @JvmField
    val callbacks = ArrayList<DownloadCallback>()
    @JvmField
    var indicatorDialog: ProgressDialogFragment? = null
    @JvmField
    var contentDir = ""
    /**
     * When true, onCreate runs the remote core version check; otherwise it goes straight to
     * continueAfterCoreCheck with false.
     */
    private var checkCoreVersion = true



    /**
     * Every branch ends by closing the drawer and returning true, so any menu item counts as
     * handled, unknown ids included.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.harlequin -> {

                val loginIntent = Intent(
                    application,
                    LoginActivity::class.java
                )
                startActivity(loginIntent)
            }
            R.id.nav_help -> {
                val helpIntent =
                    Intent(
                        this,
                        WebActivity::class.java
                    )
                helpIntent.putExtra(
                    "url",
                    "https://www.ebook-service.example/help/apphelp_v2"
                )
                helpIntent.putExtra(
                    "title",
                    "ヘルプ"
                )
                startActivity(helpIntent)
            }
            R.id.nav_account -> {
                AlertDialog.Builder(this).apply {
                    setTitle("ログアウト")
                    setMessage("ログアウトしますか？")
                    // Logout: sends the logout request, clears the stored account, flags all
                    // downloads as cancelled, empties the queues and opens login.
                    setPositiveButton("はい", DialogInterface.OnClickListener { _, _ ->
                        val parameters: MutableMap<String, Any> = mutableMapOf()
                        parameters["key"] = "YOUR_ACCESS_KEY"
                        parameters["token"] = UserDataHolder.userData!!.token!!
                        parameters["email"] = UserDataHolder.userData!!.email!!
                        val logoutRequest =
                            BookSearchApi.apiService.logout(parameters)
                        // Any earlier search subscription is disposed and replaced by the logout
                        // call; its result and its errors are both ignored.
                        BookSearchApi.searchDisposable?.dispose()
                        BookSearchApi.searchDisposable = null
                        BookSearchApi.searchDisposable = BookSearchApi.subscribe(
                            logoutRequest,
                            NoopConsumer.INSTANCE,
                            ErrorIgnoringConsumer.INSTANCE
                        )
                        // The in-memory user is cleared right away, so onResume sends the user to
                        // login even if the request has not finished.
                        UserDataHolder.userData = null
                        val preferences = AppPreferences.preferences!!
                        val editor = preferences.edit()
                        editor.remove("userNameKey")
                        editor.remove("userEmailKey")
                        editor.remove("userAuthTokenKey")
                        editor.remove("planIdKey")
                        editor.remove("planNameKey")
                        editor.apply()
                        // Each task's cancelled flag is set while holding that task's lock;
                        // cancelled records whether there was at least one task.
                        var cancelled = false
                        for (task in BookDownloader.tasksByKey.values) {
                            synchronized(task.cancelled) {
                                task.cancelled = true
                                cancelled = true
                            }
                        }
                        // The half-second pause runs only when some task was flagged, giving
                        // running downloads time to see the flag before the lists below are
                        // cleared.
                        if (cancelled) {
                            try {
                                Thread.sleep(500)
                            } catch (e: InterruptedException) {
                            }

                        }
                        downloadList.clear()
                        failedBooks.clear()
                        currentBook = null
                        cancelledBookId = null

                        val loginIntent = Intent(
                            application,
                            LoginActivity::class.java
                        )
                        startActivity(loginIntent)
                    })
                    // Both dialog buttons here and in app info use DialogNoOpListener, whose codes
                    // 0 and 1 do nothing, so the dialog just closes.
                    setNegativeButton("いいえ", DialogNoOpListener.cancelListener)
                }.show()
            }
            R.id.nav_q_and_a -> {
                val faqIntent =
                    Intent(
                        this,
                        WebActivity::class.java
                    )
                faqIntent.putExtra(
                    "url",
                    "https://www.ebook-service.example/help/appfaq_v2"
                )
                faqIntent.putExtra(
                    "title",
                    "よくある質問"
                )
                startActivity(faqIntent)
            }
            R.id.nav_license -> {

                val licenseIntent = Intent(
                    application,
                    LicenseActivity::class.java
                )

                startActivity(licenseIntent)
            }
            R.id.nav_tos -> {
                val tosIntent =
                    Intent(
                        this,
                        WebActivity::class.java
                    )
                tosIntent.putExtra(
                    "url",
                    "https://www.ebook-service.example/help/appterms_v2"
                )
                tosIntent.putExtra(
                    "title",
                    "利用規約"
                )
                startActivity(tosIntent)
            }
            R.id.nav_contact -> {
                // The body puts the user id between parentheses, or a not-logged-in marker when
                // there is no user, so support can identify the account.
                val mailText =
                    "■ユーザーID\n(" + (UserDataHolder.userData?.id ?: "未ログイン") + ")\n※ユーザーIDはお問い合わせに必要な情報ですので削除しないで送信下さい。\n\n■ご利用の機種\n\n■お問い合わせ内容"
                val emailIntent = Intent("android.intent.action.SEND")
                emailIntent.putExtra("android.intent.extra.EMAIL", arrayOf("appsupport@ebook-service.example"))
                emailIntent.putExtra("android.intent.extra.SUBJECT", "[ブックビューア]お問い合わせ")
                emailIntent.putExtra("android.intent.extra.TEXT", mailText)
                emailIntent.type = "message/rfc822"
                startActivity(Intent.createChooser(emailIntent, "Send Email using:"))
            }
            R.id.nav_app -> {
                // The app info dialog shows the cached reader core version, the same value
                // onCreate checks against.
                val coreVersion = ReaderView.getCachedVersion(this)
                AlertDialog.Builder(this).apply {
                    setTitle("アプリ情報")
                    setMessage(
                            "ブックビューア\nver22.0.0\n\nBinB\nver$coreVersion")
                    setNegativeButton("閉じる", DialogNoOpListener.closeListener)
                }.show()
            }
            else -> {
            }
        }
        findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    /**
     * Closing the search clears its text and reloads the fragment of the selected tab, so the list
     * returns to its unfiltered state.
     */
    override fun onSearchStateChanged(enabled: Boolean) {
        if (!enabled) {
            findViewById<MaterialSearchBar>(R.id.search_bar)?.text =
                    ""
            pageFragments!![findViewById<TabLayout>(R.id.tabs).selectedTabPosition]!!.refresh()
        }
    }

    /**
     * Every button code is handled the same way: focus goes back to the search bar.
     */
    override fun onButtonClicked(buttonCode: Int) {

        val searchBar =
            findViewById<MaterialSearchBar>(R.id.search_bar)

        searchBar.requestFocus()
    }

    /**
     * Tab icons follow the source's ordinal: ordinal n lights tab n, for n from 0 to 3. For source
     * ordinal 2 only the downloaded tab gets its "on" icon. Offline there is a single tab, which
     * always gets the download icon.
     */
    override fun onTabShown(source: BookFragment.BookSource) {
        if (isOnline) {
            val purchasedIcon = getDrawable(
                if (source.ordinal == 0)
                    R.drawable.icon_single_on
                else
                    R.drawable.icon_single
            )

            val courseIcon = getDrawable(
                if (source.ordinal == 1)
                    R.drawable.icon_course_on
                else
                    R.drawable.icon_course
            )

            val downloadedIcon = getDrawable(
                if (source.ordinal == 2)
                    R.drawable.icon_tabdl_on
                else
                    R.drawable.icon_tabdl
            )

            val bookmarksIcon = getDrawable(
                if (source.ordinal == 3)
                    R.drawable.icon_tabfav_on
                else
                    R.drawable.icon_tabfav
            )

            findViewById<TabLayout>(R.id.tabs).getTabAt(0)?.setIcon(purchasedIcon)
            findViewById<TabLayout>(R.id.tabs).getTabAt(1)?.setIcon(courseIcon)
            findViewById<TabLayout>(R.id.tabs).getTabAt(2)?.setIcon(downloadedIcon)
            findViewById<TabLayout>(R.id.tabs).getTabAt(3)?.setIcon(bookmarksIcon)
        } else
            findViewById<TabLayout>(R.id.tabs).getTabAt(0)?.setIcon(
                getDrawable(
                    R.drawable.icon_download
                ))
    }

    /**
     * The book is appended even if already queued. cancelDownload removes every copy with the same
     * id.
     */
    override fun queueDownload(item: Books.Book) {
        // The queue flag is saved with the book before the refresh, so the shelf shows the book as
        // queued.
        item.queue = true
        ActivityUtils.saveBook(item)
        downloadList.add(item)
        BookshelfActions.refreshBookshelf(this)
    }

    /**
     * Returns the live list itself, so callers that add or remove entries change what this
     * activity holds.
     */
    override fun getCallbacks(): ArrayList<DownloadCallback> {
        return callbacks
    }

    /**
     * Removes every queued entry whose id matches the clicked book, compacting the list in place
     * and keeping the order of the rest. For [A, B, A, C] and A, dest ends at 2 and the list
     * becomes [B, C]. It returns false when the book is the one currently downloading: that
     * download is cancelled and its id kept in cancelledBookId. Any other book is deleted and true
     * is returned.
     */
    override fun cancelDownload(item: Books.Book): Boolean {
        // we only want to remove the one with the ID matching
        // the one they clicked on
        var dest = 0
        for (j in 0 .. downloadList.lastIndex) {
            val book = downloadList[j]
            if (book.id != item.id) {
                if (dest != j)
                    downloadList[dest] = book
                ++dest
            }
        }
        // Removing from the end down to dest drops the leftover tail without shifting any element
        // still in use.
        for (j in downloadList.lastIndex downTo dest) {
            downloadList.removeAt(j)
        }
        // Only the book in progress goes to the downloader; a merely queued book has its download
        // data deleted at once.
        val isCurrentDownload = currentBook?.id == item.id
        if (isCurrentDownload) {
            BookDownloader.cancel(item.id)
            cancelledBookId = item.id
        }
        else {
            ActivityUtils.deleteDownload(item)
        }
        return !isCurrentDownload
    }

    /**
     * Back first closes an open drawer; only with the drawer shut does it leave the screen.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout)!!.isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout)!!.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Order matters: the config and downloader must exist before the version check uses
     * bookDownloader, and the drawer is wired before the shelf loads.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        FirebaseAnalytics.getInstance(this)
        FirebaseMessaging.getInstance().token.addOnCompleteListener(FcmTokenListener.instance)
        // Tablets follow the user's rotation setting. Phones are locked to portrait.
        this.requestedOrientation =
            if (AppContextHolder.isTablet) ActivityInfo.SCREEN_ORIENTATION_USER else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The screen stays on while this activity is visible, so long downloads are not broken off
        // by screen timeout.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Storage write permission is requested with request code 0 when it is not yet granted;
        // the result is not awaited here.
        val permission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (permission != PackageManager.PERMISSION_GRANTED) {
            val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            requestPermissions(permissions, 0)
        }
        downloadConfig =
            ReaderConfig("jp.co.brivalor.bookshelf",
                "https://www.ebook-service.example/sws12/")
        downloadConfig.cacheDir = ""
        // The downloader retries a failing request up to 20 times with this config.
        downloadConfig.retryCount = 20

        try {
            bookDownloader =
                    BookDownloader(this, "",
                        downloadConfig)
        } catch (ex: MalformedURLException) {
        }

        // Publishes the same config instance globally for code that has no reference to this
        // activity.
        AppGlobals.readerConfig = downloadConfig
        if (checkCoreVersion) {

            val callback = BinBCoreUpdateCallback(
                this
            )

            val url = "https://www.ebook-service.example/sbv/binbapp/getRegistedCoreVer.php"
            val assetVersion = ReaderView.getLatestAssetVersion(this)
            var currentVersion = ReaderView.getCachedVersion(this)

            // With no cached core version, the version bundled in assets is used as the current
            // one.
            if (currentVersion.isEmpty())
                currentVersion = assetVersion

            // keep the higher of the two versions
            currentVersion = try {
                // Compared as floats: asset "2.5" against cached "2.4" picks "2.5". If either
                // string is not a number, the cached value is kept.
                if (assetVersion.toFloat() > currentVersion.toFloat()) assetVersion else currentVersion
            } catch (nfe: NumberFormatException) {
                currentVersion
            }

            // The check reports to BinBCoreUpdateCallback, which is handed this activity.
            val task = bookDownloader.VersionCheckTask()
            task.listener = callback
            task.url = url
            // The version check timeout here differs from the downloader's timeoutMillis.
            task.timeout = 1000
            task.currentVersion = currentVersion
            task.execute()
        } else
            BookshelfActions.continueAfterCoreCheck(this, false)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        val toggle =
            ActionBarDrawerToggle(this, drawer!!, findViewById(R.id.toolbar), R.string.navigation_drawer_open,
                R.string.navigation_drawer_close)
        drawer.addDrawerListener(toggle)
        toggle.syncState()

        // Loads the shelf for the given connectivity. Without a token or offline it purges expired
        // books and builds the pager at once; otherwise BooksLoadedConsumer handles the search
        // result.
        val loadShelf: (Boolean) -> Unit = {
            isOnline = it
            val storedBooks = ActivityUtils.storedBooks(Books.Book.Companion)
            if (UserDataHolder.userData?.token == null || !isOnline) {
                purgeExpiredBooks(this, storedBooks)
                setupPager(this)
            }
            else {
                // Maps stored books by id in stored order; a duplicate id keeps the later book.
                val storedById = LinkedHashMap<String, Books.Book>()
                for (book in storedBooks) {
                    storedById[book.id] = book
                }
                // The set removes duplicates, so a book that is both stored and bookmarked is
                // requested only once.
                val ids = storedBooks.map { it.id }.toMutableSet()
                ids.addAll(BookmarkStore.bookmarks)
                BookSearchApi.searchBooks("", "", "", ids.toList(), BooksLoadedConsumer(this, storedById),
                        ErrorConsumer(this))
            }
        }
        // Any active network counts as online; there is no check that it really reaches the
        // server.
        val isConnected = (ContextHolder.context
            ?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo != null
        loadShelf(isConnected)
        val navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView.setNavigationItemSelectedListener(this)
        // instance is set only after setup is done, so other code that reads it gets a fully built
        // activity.
        instance = this
    }

    /**
     * Runs on every return to this screen: without a token it opens login, otherwise it shows the
     * user's email as the account menu title.
     */
    override fun onResume() {
        super.onResume()

        if (UserDataHolder.userData?.token == null) {

            val intent = Intent(
                application,
                LoginActivity::class.java
            )

            startActivity(intent)

        } else {
            val navigationView = findViewById<NavigationView>(R.id.nav_view)
            val accountItem = navigationView.menu.findItem(R.id.nav_account)
            accountItem.title = UserDataHolder.userData?.email
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Handle the back button
        // It is passed on only while the drawer is open, so that onBackPressed closes the drawer.
        return if (keyCode == KeyEvent.KEYCODE_BACK && !findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            false
        } else super.onKeyDown(keyCode, event)
    }

    /**
     * Hides the keyboard from the focused view, then reloads the selected tab's fragment, which
     * picks up the confirmed search.
     */
    override fun onSearchConfirmed(text: CharSequence?) {
        val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        inputManager.hideSoftInputFromWindow(currentFocus!!.windowToken,
            InputMethodManager.HIDE_NOT_ALWAYS)

        pageFragments!![findViewById<TabLayout>(
                R.id.tabs)!!.selectedTabPosition]!!.refresh()
    }

    /**
     * After saveLogin the shelf is fully reloaded once; every other restart only refreshes it.
     */
    override fun onRestart() {
        super.onRestart()

        if (loggedInRestart) {
            BookshelfActions.reloadBookshelf(this)
            loggedInRestart = false
        } else
            BookshelfActions.refreshBookshelf(this)
    }

    /**
     * Dialog click listener whose code picks the branch: 0 and 1 do nothing, and any other code
     * throws NullPointerException. The shared cancelListener and closeListener use codes 0 and 1.
     */
    class DialogNoOpListener(
        val code: Int) :
        DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            when (code) {
                0 -> {
                }
                1 -> {
                }
                else -> throw NullPointerException()
            }
        }

        companion object {
            val cancelListener = DialogNoOpListener(0)
            val closeListener = DialogNoOpListener(1)
        }
    }

    /**
     * Logs the result of fetching the messaging registration token: a failed fetch is logged as a
     * warning with its exception, and a successful one only logs that a token arrived, without the
     * token itself.
     */
    class FcmTokenListener :
        OnCompleteListener<String> {

        override fun onComplete(task: Task<String>) {
            if (!task.isSuccessful) {
                Log.w("FCM", "Fetching FCM registration token failed", task.exception)
                return
            }
            val token = task.result
            if (token != null) {
                Log.d("FCM", "FCM registration token received")
            }
        }

        companion object {
            val instance = FcmTokenListener()
        }
    }

}
