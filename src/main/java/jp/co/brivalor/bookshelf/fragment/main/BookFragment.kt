/*
 * Displays a shelf of books from a BookCache in two RecyclerViews, a list and a grid, and
 * updateListType shows one and hides the other according to the stored list type. Loading runs
 * refresh, then reload, then loadMore. reload empties the cache and resets paging. loadMore
 * computes the next page and records it in showLoading. successCallback appends the results and
 * calls updateViews, which recomputes hasMore and may ask for another page through
 * loadMoreIfNeeded. Scroll listeners and swipe-to-refresh feed the same path, and the host's
 * download callbacks redraw single rows.
 */
package jp.co.brivalor.bookshelf.fragment.main

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.mancj.materialsearchbar.MaterialSearchBar
import io.reactivex.functions.Consumer
import jp.co.brivalor.bookshelf.R
import jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity
import jp.co.brivalor.bookshelf.activity.main.MainActivity
import jp.co.brivalor.bookshelf.model.book.Books
import app.prefs.AppPreferences
import app.bookshelf.purchased.BookshelfNoOpListener
import app.bookshelf.purchased.BookshelfNoOpListenerB
import app.bookshelf.purchased.adapter.BookGridAdapter
import app.bookshelf.purchased.adapter.BookshelfCallbacks
import app.bookshelf.purchased.adapter.BookListAdapter
import app.bookshelf.ui.ActivityUtils
import app.bookshelf.ui.BookshelfActions
import app.bookshelf.ui.CallbackProvider
import app.bookshelf.ui.DownloadCallback
import app.state.AppContextHolder
import app.state.AppGlobals
import app.state.UserDataHolder
import app.realm.model.RealmEntity
import app.realm.ops.RealmHolder
import app.ui.bookshelf.cache.BookCache
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.threeten.bp.LocalDateTime

/**
 * Shelf of books shown as a list or a grid, paged from PAGE_SIZE-sized results. The host activity must
 * implement BookListener, CallbackProvider and TabListener.
 */
open class BookFragment : Fragment(), BookshelfCallbacks, DownloadCallback {

    /**
     * The kind of shelf a subclass shows; updateViews compares it only against PURCHASED and
     * COURSE.
     */
    enum class BookSource {
        PURCHASED,
        COURSE,
        DOWNLOAD,
        BOOKMARK
    }

    /**
     * Returns null here. setupRecyclerViews and DeleteConfirmListener dereference it with !!, so
     * they throw while it returns null, and every other caller skips its step on null.
     */
    open fun getBookContent(): BookCache? {
        return null
    }

    /**
     * Reported to TabListener on every refresh. The empty view is shown only for PURCHASED and
     * COURSE.
     */
    open val bookSource: BookSource = BookSource.PURCHASED

    /**
     * The current sort starts at the first option (release, ascending). The sort dialog replaces
     * all three fields together, and showLoading builds the sort label from sortTitle.
     */
    protected var sortBy: String = SORT_OPTIONS[0].sortBy
    protected var sortOrder: String = SORT_OPTIONS[0].sortOrder
    protected var sortTitle: Int = SORT_OPTIONS[0].sortTitle
    /**
     * currentPage is the page being requested. lastRequestedPage records it in showLoading, and
     * onStart compares the two; -1 means nothing has been requested yet.
     */
    protected var currentPage: Int = 0
    @JvmField
    var lastRequestedPage: Int = -1
    /**
     * Gate for loadMore. It is cleared when a page is requested and set again by reload, by the
     * sort dialog, or by updateViews when the last page came back full.
     */
    protected var hasMore = true
    /**
     * The book opened in the reader; onResume redraws its row and clears it, so a change made
     * while reading shows on return.
     */
    private var pendingBook: Books.Book? = null
    /**
     * Toggled by the edit button and ended by DeleteConfirmListener; exposed to the adapters
     * through isEditing.
     */
    var editMode: Boolean = false
    /**
     * The last value passed to setUserVisibleHint; onStart refreshes only while it is true.
     */
    private var visibleToUser: Boolean = false

    /**
     * A lazily created map from view id to view, cleared in onDestroyView so a new view hierarchy
     * is looked up afresh.
     */
    private var viewCache: HashMap<Int, View?>? = null
    private var bookListener: BookListener? = null
    private var callbackProvider: CallbackProvider? = null
    private var tabListener: TabListener? = null

    /**
     * Ids checked in edit mode, in the order they were checked. resetEditMode empties it, and
     * DeleteConfirmListener deletes the books it names.
     */
    var selectedIds = ArrayList<String>()

    /**
     * Returns the cached view for resId, or looks it up in the fragment's root and stores it.
     * Before a view exists it returns null and caches nothing. An id that is not found is stored
     * as null, so it is looked up again on the next call.
     */
    open fun findCachedView(resId: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        var found = cache[resId]
        if (found == null) {
            val root = view ?: return null
            found = root.findViewById(resId)
            cache[resId] = found
        }
        return found
    }

    /**
     * False here. When true, scroll paging and the hasMore update in updateViews are skipped, the
     * same as for isDownloadMode.
     */
    open fun isBookmarkMode(): Boolean {
        return false
    }

    open fun isDownloadMode(): Boolean {
        return false
    }

    /**
     * Each interface is checked in turn, and the first one the host lacks throws a
     * RuntimeException carrying the context's string. As a CallbackProvider, the host also gets
     * this fragment added to its callback list, which onDetach removes again.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is BookListener) {
            bookListener = context
        } else {
            throw RuntimeException(context.toString())
        }

        if (context is CallbackProvider) {
            callbackProvider = context
            context.getCallbacks()?.add(this)
        } else {
            throw RuntimeException(context.toString())
        }

        if (context is TabListener) {
            tabListener = context
        } else {
            throw RuntimeException(context.toString())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // This runs before inflation, when findCachedView still finds no view, so getBookContent
        // must already be non-null here; onViewCreated configures the recycler views again once
        // the layout exists.
        setupRecyclerViews()
        return inflater.inflate(R.layout.fragment_book, container, false)
    }

    /**
     * Both adapters wrap the same books list, so a change to the cache appears in either layout
     * after a notify. For the grid's column count, the orientation is read from the application
     * context's configuration, not from the activity.
     */
    private fun setupRecyclerViews() {
        val books = getBookContent()!!.books
        (findCachedView(R.id.list) as? RecyclerView)?.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = BookListAdapter(books, this@BookFragment)
        }
        (findCachedView(R.id.grid) as? RecyclerView)?.apply {
            val spanCount = if (AppContextHolder.isTablet) {
                if (AppContextHolder.appContext?.resources?.configuration?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    8
                } else {
                    5
                }
            } else {
                3
            }
            layoutManager = GridLayoutManager(context, spanCount)
            adapter = BookGridAdapter(books, this@BookFragment)
        }
    }

    /**
     * Worked example of the threshold: with range 2000 and extent 500, the next page is asked for
     * once offset reaches 1125. When the content fits on screen, range minus extent is zero or
     * less, so an offset of 0 already passes.
     */
    private fun loadMoreIfNeeded(recyclerView: RecyclerView) {

        // Download and bookmark shelves are never paged.
        if (isDownloadMode() || isBookmarkMode()) return

        val offset = recyclerView.computeVerticalScrollOffset()
        val extent = recyclerView.computeVerticalScrollExtent()
        val range = recyclerView.computeVerticalScrollRange()

        // the next page is requested once three quarters of the list have been scrolled
        if (offset < (range - extent) * 0.75) return

        if (hasMore) {
            this.loadMore()
        }
    }

    /**
     * Needs a user token and hasMore. Online, it clears hasMore so repeated scroll events cannot
     * ask for the same page twice, and it derives the page from the cached count: 60 books give
     * 60/30+1 = 3, and 45 books give 45/30+1 = 2.
     */
    private fun loadMore() {
        if (UserDataHolder.userData?.token != null && hasMore) {
            if (isOnline()) {
                hasMore = false
                currentPage = ((getBookContent()?.books ?: ArrayList()).size / PAGE_SIZE) + 1
                showLoading()
            } else {
                // When offline, only the download shelf is refilled, from local downloads
                // via hideLoading.
                val isDownloadShelf = this@BookFragment.isDownloadMode()

                // Any refresh spinner is stopped whether or not the shelf is refilled.
                hideProgress()
                if (isDownloadShelf) {
                    hideLoading()
                    updateViews()
                }
            }
        }
    }

    /**
     * Reads the online flag from MainActivity, so it depends on getMainActivity resolving.
     */
    protected fun isOnline(): Boolean {
        return getMainActivity().isOnline
    }

    /**
     * Casts the attached activity to MainActivity, so a host of any other type fails the cast.
     * When detached, it falls back to MainActivity.instance and throws if that is null.
     */
    private fun getMainActivity(): MainActivity {
        return activity?.let {
            it as MainActivity
        } ?: MainActivity.instance!!
    }


    /**
     * Wires scroll paging, swipe-to-refresh, the layout toggle, sorting and edit mode, then
     * applies the stored layout and sets up the adapters. The online state at this moment decides
     * once whether the sort button gets a handler or is hidden.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (findCachedView(R.id.list) as? RecyclerView)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                loadMoreIfNeeded(recyclerView)
            }
        })

        (findCachedView(R.id.list_refresh) as? SwipeRefreshLayout)?.setOnRefreshListener(RefreshListener(0, this))
        (findCachedView(R.id.grid_refresh) as? SwipeRefreshLayout)?.setOnRefreshListener(RefreshListener(1, this))

        (findCachedView(R.id.grid) as? RecyclerView)?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                loadMoreIfNeeded(recyclerView)
            }
        })

        (findCachedView(R.id.list_type) as ImageButton).onClick {
            // Flips the stored preference between list and grid; updateListType then swaps which
            // recycler view is visible.
            val type = if (AppPreferences.listType.isList()) AppPreferences.ListType.GRID else AppPreferences.ListType.LIST
            AppPreferences.listType = type
            updateListType()
        }

        // Sorting is offered only while online.
        if (isOnline()) {
            (findCachedView(R.id.sort) as ImageButton).onClick {
                MaterialDialog(activity!!).show {
                    // The picked index is used directly on SORT_OPTIONS, so each entry of the
                    // sorts arrays must line up with that array by position.
                    listItems(if (isDownloadMode()) R.array.download_sorts else R.array.sorts) { dialog, index, _ ->
                        dialog.dismiss()
                        val sort = SORT_OPTIONS[index]
                        // Paging is reset and the shelf emptied before the new sort is stored.
                        // With the cache empty, loadMore then computes page 0/30+1 = 1 under the
                        // new sort.
                        hasMore = true
                        currentPage = 0
                        getBookContent()?.clearBooks()
                        (findCachedView(R.id.list) as? RecyclerView)?.adapter?.notifyDataSetChanged()
                        (findCachedView(R.id.grid) as? RecyclerView)?.adapter?.notifyDataSetChanged()
                        sortBy = sort.sortBy
                        sortOrder = sort.sortOrder
                        sortTitle = sort.sortTitle
                        loadMore()
                    }
                    negativeButton(R.string.cancel)
                }
            }
        } else {
            findCachedView(R.id.sort)?.visibility = View.GONE
        }

        (findCachedView(R.id.edit) as Button).onClick {
            // While editing, a press with selections opens the confirmation dialog, with
            // DeleteConfirmListener option 0 on the positive button and 1 on the negative. With
            // nothing selected, the press just leaves edit mode; outside edit mode, it enters it.
            // Every path ends in resetEditMode, which clears the selection and relabels the
            // button.
            if (editMode) {
                val selectedCount = selectedIds.size
                if (selectedCount > 0) {
                    AlertDialog.Builder(activity!!)
                            .setTitle("${selectedIds.size}書籍削除")
                            .setMessage("ダウンロードした書籍を削除しますか？")
                            .setPositiveButton("はい", DeleteConfirmListener(0, this@BookFragment))
                            .setNegativeButton("いいえ", DeleteConfirmListener(1, this@BookFragment))
                            .show()
                } else {
                    editMode = false
                    BookFragment.resetEditMode(this@BookFragment)
                }
            } else {
                editMode = true
                BookFragment.resetEditMode(this@BookFragment)
            }
        }

        updateListType()

        // The edit button is shown only on the download shelf. Elsewhere it is INVISIBLE, so it
        // keeps its space, and it gets the edit icon.
        editMode = false
        (findCachedView(R.id.edit) as Button).visibility = if (isDownloadMode()) View.VISIBLE else View.INVISIBLE
        if (!isDownloadMode()) {
            editMode = false
            (findCachedView(R.id.edit) as Button).setBackgroundResource(R.drawable.icon_edit)
        }
        // Runs after inflation, so findCachedView can now find both recycler views and attach
        // their adapters.
        setupRecyclerViews()
    }

    /**
     * Called by setUserVisibleHint, onStart and refreshIfStale.
     */
    fun refresh() {
        tabListener?.onTabShown(bookSource)

        updateListType()

        // Reload only with a token. Without one, only the tab listener and the layout are
        // updated.
        if (UserDataHolder.userData?.token != null) {
            reload()
        }
    }

    /**
     * Each time the fragment becomes visible it refreshes, which, with a token, reloads from page
     * 1.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        this.visibleToUser = isVisibleToUser

        if (isVisibleToUser) {
            refresh()
        }
    }

    /**
     * Each refresh layout copies its recycler view's visibility, so the hidden layout's swipe
     * gesture is hidden with it. The toggle button shows the icon of the layout it would switch
     * to.
     */
    private fun updateListType() {
        val isList = AppPreferences.listType.isList()
        (findCachedView(R.id.list) as? RecyclerView)?.apply {
            this.visibility = if (isList) View.VISIBLE else View.INVISIBLE
            findCachedView(R.id.list_refresh)?.let {
                it.visibility = visibility
            }
        }
        (findCachedView(R.id.grid) as? RecyclerView)?.apply {
            this.visibility = if (isList) View.INVISIBLE else View.VISIBLE
            findCachedView(R.id.grid_refresh)?.let {
                it.visibility = visibility
            }
        }
        (findCachedView(R.id.list_type) as? ImageButton)?.apply {
            this.setBackgroundResource(if (isList) R.drawable.icon_grid else R.drawable.icon_list)
        }
    }

    /**
     * Puts paging back at the start and empties the cache. Both adapters are notified before
     * loadMore so they hold no positions past the now-empty list.
     */
    fun reload() {
        this.hasMore = true
        this.currentPage = 0
        getBookContent()?.clearBooks()
        (findCachedView(R.id.list) as? RecyclerView)?.adapter?.notifyDataSetChanged()
        (findCachedView(R.id.grid) as? RecyclerView)?.adapter?.notifyDataSetChanged()
        loadMore()
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Records the requested page, shows the progress bar and writes the current sort's title into
     * the sort label.
     */
    @SuppressLint("SetTextI18n")
    open fun showLoading() {
        // onStart compares this against currentPage.
        this@BookFragment.lastRequestedPage = currentPage
        (findCachedView(R.id.progressBar) as? ProgressBar)?.visibility = View.VISIBLE
        (findCachedView(R.id.sort_text) as? TextView)?.text = ":" + getString(sortTitle) + "順"
    }

    /**
     * Acts only when the progress bar exists. It replaces the cache's books with the locally
     * stored ones from ActivityUtils.storedBooks; offline, loadMore uses it to refill the download
     * shelf.
     */
    open fun hideLoading() {
        (findCachedView(R.id.progressBar) as? ProgressBar)?.let {
            it.visibility = View.INVISIBLE
            getBookContent()?.clearBooks()
            getBookContent()?.addBooks(ActivityUtils.storedBooks(Books.Book))
        }
    }

    /**
     * The empty view is changed only while online, so offline it keeps its last state. Both
     * adapters are redrawn before the paging checks, which download and bookmark shelves skip.
     */
    protected fun updateViews() {
        val books: List<Books.Book> = getBookContent()?.books ?: ArrayList<Books.Book>()
        if (isOnline()) {
            (findCachedView(R.id.empty_view) as? RelativeLayout)?.let {
                // The empty view is shown only for an online shelf with no books on the purchased
                // or course shelf.
                val visible = books.isEmpty() && (this.bookSource == BookSource.PURCHASED || this.bookSource == BookSource.COURSE)
                it.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            }
        }

        (findCachedView(R.id.list) as? RecyclerView)?.adapter?.notifyDataSetChanged()
        (findCachedView(R.id.grid) as? RecyclerView)?.adapter?.notifyDataSetChanged()

        if (isDownloadMode() || isBookmarkMode()) {
            return
        }

        // On page 2, for example, 60 books keep hasMore true, while 45 books show the last page
        // was short and clear it.
        hasMore = books.size >= (currentPage * PAGE_SIZE)

        // Checking the visible view's scroll position at once means a short list that fits on
        // screen keeps asking for pages. Both casts lack ?, so the visible recycler view must
        // exist.
        loadMoreIfNeeded(if (AppPreferences.listType.isList()) {
            (findCachedView(R.id.list) as RecyclerView)
        } else {
            (findCachedView(R.id.grid) as RecyclerView)
        })
    }

    /**
     * Hides the progress bar as GONE and ends any swipe spinner on both layouts.
     */
    open fun hideProgress() {
        (findCachedView(R.id.progressBar) as? ProgressBar)?.let {
            it.visibility = View.GONE
        }
        (findCachedView(R.id.list_refresh) as? SwipeRefreshLayout)?.let {
            if (it.isRefreshing) {
                it.isRefreshing = false
            }
        }
        (findCachedView(R.id.grid_refresh) as? SwipeRefreshLayout)?.let {
            if (it.isRefreshing) {
                it.isRefreshing = false
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // Refreshes only while visible and when currentPage differs from the last recorded page.
        // On first start that is 0 against -1.
        if (visibleToUser && this.currentPage != this.lastRequestedPage) {
            refresh()
        }
    }

    /**
     * The check of onStart without the visibility test, for the shelf's selected tab: it reloads
     * once paging was reset, as CourseFragment does after a course change.
     */
    fun refreshIfStale() {
        if (this.currentPage != this.lastRequestedPage) {
            refresh()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Later calls in onBookSelected and onCancelClicked then skip the listener through ?.
        bookListener = null
        // Registered again by onAttach when the fragment is reattached.
        callbackProvider?.getCallbacks()?.remove(this)
    }

    /**
     * Drops the cached views so a later view hierarchy is not served views from the destroyed one.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * A book is viewable while now is on or before its expiry. A missing expiry, or one that fails
     * to parse, counts as viewable. Expired books get an error dialog and are not opened.
     */
    override fun onBookSelected(item: Books.Book) {
        val viewable = try {
            item.expiry?.let {
                // Expects ISO-8601 local date-time text; anything else throws and is caught below
                // as viewable.
                val expiry = LocalDateTime.parse(it)
                expiry?.let {
                    LocalDateTime.now().let { now -> now.isBefore(expiry) || now.isEqual(expiry) }
                } ?: true
            } ?: true
        } catch (e: Exception) {
            true
        }
        if (!viewable) {
            AlertDialog.Builder(activity!!)
                    .setTitle("エラー")
                    .setMessage("閲覧期間が過ぎています")
                    .setPositiveButton("閉じる", BookshelfNoOpListenerB.INSTANCE)
                    .show()
            return
        }

        // Downloaded books open in the reader directly. Queued books need BookshelfActions.isAvailable to
        // pass first. Any other book goes to the host.
        if (!item.download) {
            if (item.queue) {
                // When the book is not available, only the row is redrawn, to reflect its current
                // state.
                if (!BookshelfActions.isAvailable(getMainActivity(), item.id)) {
                    notifyItemChanged(item)
                    return
                } else {
                    this.pendingBook = item
                    AppGlobals.currentBook = item
                    startActivity(Intent(activity, BrowseViewActivity::class.java))
                }
            } else {
                // For a book that is neither downloaded nor queued, the host queues a download and
                // the row is redrawn to show the new state.
                bookListener?.queueDownload(item)
                notifyItemChanged(item)
            }
        } else {
            this.pendingBook = item
            AppGlobals.currentBook = item
            startActivity(Intent(activity, BrowseViewActivity::class.java))
        }
    }

    override fun onBookmarkToggled(item: Books.Book) {
        notifyItemChanged(item)
    }

    /**
     * Finds the position with indexOf, so equality decides the match, and returns early when there
     * is no cache. Both recycler views are cast without ?, and both are notified only when both
     * adapters hold more than index items.
     */
    private fun notifyItemChanged(item: Books.Book) {
        val index: Int = getBookContent()?.books?.indexOf(item)
                ?: return

        if (((findCachedView(R.id.list) as RecyclerView).adapter?.itemCount ?: 0) > index &&
                ((findCachedView(R.id.grid) as RecyclerView).adapter?.itemCount ?: 0) > index) {
            (findCachedView(R.id.list) as RecyclerView).adapter?.notifyItemChanged(index)
            (findCachedView(R.id.grid) as RecyclerView).adapter?.notifyItemChanged(index)
        }
    }

    /**
     * For a book found in the cache or in Realm, marks it downloaded and saves it through
     * ActivityUtils; an unknown id does nothing.
     */
    override fun onDownloadSucceeded(id: String) {
        findBook(id)
                .let {
                    if (it != null) {
                        it.download = true
                        ActivityUtils.saveBook(it)
                    }
                }
    }

    /**
     * For a known id, deletes its download through ActivityUtils and redraws its row; an unknown
     * id does nothing.
     */
    override fun onDownloadStopped(id: String) {
        findBook(id)?.let {
            ActivityUtils.deleteDownload(it)
            notifyItemChanged(it)
        }
    }

    override fun onCancelClicked(item: Books.Book) {
        // The row is redrawn at once only when the book was not the one downloading; that one is
        // redrawn when its download reports the stop.
        if (bookListener?.cancelDownload(item) == true) {
            notifyItemChanged(item)
        }
    }

    /**
     * Prefers the cached book. Otherwise it loads the RealmEntity with this primary key and
     * converts it, so a book not on the shelf can still be updated. Returns null when neither has
     * it.
     */
    private fun findBook(id: String): Books.Book? {
        return getBookContent()?.booksById?.get(id)
                ?: RealmHolder.instance.findByPrimaryKey(RealmEntity::class.java, id)?.let { ActivityUtils.toBook(Books.Book, it) }
    }

    /**
     * Runs on return from the reader opened in onBookSelected and redraws that row once.
     */
    override fun onResume() {
        super.onResume()
        pendingBook?.let {
            notifyItemChanged(it)
            this.pendingBook = null
        }
    }

    /**
     * Stops the progress display and shows an error dialog only while attached to an activity.
     * hasMore stays false, so paging stays stopped until a reload or a sort resets it.
     */
    val errorCallback = Consumer<Throwable> {
        println("onError(): $it")
        this@BookFragment.hideProgress()

        activity?.let {
            AlertDialog.Builder(it)
                    .setTitle("エラー")
                    .setMessage("書籍の取得に失敗しました。")
                    .setPositiveButton("閉じる", BookshelfNoOpListener.INSTANCE)
                    .show()
        }
    }

    /**
     * Appends the page's books to the cache and runs updateViews, which decides from the new count
     * whether more pages follow.
     */
    val successCallback = Consumer<Books> {
        Log.d("データの中身", it.data.toString())
        this@BookFragment.hideProgress()

        getBookContent()?.addBooks(it.data)
        this@BookFragment.updateViews()
    }

    /**
     * Returns the live list itself, so callers that change it change the selection.
     */
    override fun getCheckedIds(): ArrayList<String> {
        return this.selectedIds
    }

    override fun isEditing(): Boolean {
        return this.editMode
    }

    /**
     * Unchecking removes one occurrence of the id. The !! throws if getBookContent returns null,
     * while an id not in the cache only skips the redraw.
     */
    override fun setBookChecked(id: String, checked: Boolean) {
        if (checked) {
            this.selectedIds.add(id)
        } else {
            this.selectedIds.remove(id)
        }
        getBookContent()
                ?.booksById!![id]?.let { notifyItemChanged(it) }
    }

    /**
     * A host hook told which shelf became active on each refresh.
     */
    interface TabListener {
        fun onTabShown(bookSource: BookSource)
    }

    /**
     * Download control on the host; onCancelClicked redraws the row only when cancelDownload
     * returns true.
     */
    interface BookListener {
        fun cancelDownload(item: Books.Book): Boolean
        fun queueDownload(item: Books.Book)
    }

    /**
     * sortBy and sortOrder describe the ordering, and sortTitle is the string resource shown in
     * the sort label.
     */
    data class SortData(val sortBy: String, val sortOrder: String, val sortTitle: Int)

    companion object {
        // number of books in one page of results
        const val PAGE_SIZE = 30

        /**
         * Indexed by the sort dialog's choice; index 0 is the default sort.
         */
        @JvmField
        val SORT_OPTIONS = arrayOf(
                SortData("release", "asc", R.string.release),
                SortData("purchase", "desc", R.string.purchase),
                SortData("expiry", "asc", R.string.expiry),
                SortData("title", "asc", R.string.title),
                SortData("writer", "asc", R.string.writer),
                SortData("author", "asc", R.string.author),
                SortData("download", "desc", R.string.download)
        )

        /**
         * Clears the selection, labels the button delete while editing and edit otherwise, and
         * calls updateViews so rows redraw in the new mode. The edit button is cast without ?, so
         * the view must exist.
         */
        @JvmStatic
        fun resetEditMode(fragment: BookFragment) {
            fragment.selectedIds.clear()
            (fragment.findCachedView(R.id.edit) as Button).text = fragment.getString(if (fragment.editMode) R.string.delete else R.string.edit)
            fragment.updateViews()
        }
    }

    /**
     * Read from MainActivity's search bar on each access; empty when the bar or its text is
     * missing.
     */
    val searchText: String
        get() {
            val searchBar = getMainActivity().findViewById<MaterialSearchBar>(R.id.search_bar)

            return searchBar?.text?.toString() ?: ""
        }
}
