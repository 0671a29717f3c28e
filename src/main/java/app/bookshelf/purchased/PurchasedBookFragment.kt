/*
 * Shows the purchased-books list by plugging a purchased source, a recent-books cache and a
 * purchased-books search request into BookFragment, and sets the empty-state texts and image for
 * that list. Views are looked up through a small id-keyed cache that lives from onViewCreated
 * until onDestroyView clears it. Loading is started from showLoading, which sends the current
 * search, sort and page values and hands the reply to the base class's callbacks.
 */
package app.bookshelf.purchased

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import app.ui.bookshelf.cache.BookCache
import app.ui.bookshelf.cache.BookCacheRecent
import app.rx.api.BookSearchApi
import app.state.UserDataHolder
import jp.co.brivalor.bookshelf.R
import jp.co.brivalor.bookshelf.fragment.main.BookFragment

class PurchasedBookFragment : BookFragment() {

    /**
     * Maps view ids to views found in the current view hierarchy, and is emptied when that
     * hierarchy is destroyed.
     */
    private val viewCache = hashMapOf<Int, View?>()

    override val bookSource: BookSource
        get() = BookSource.PURCHASED

    override fun getBookContent(): BookCache =
        BookCacheRecent.INSTANCE

    override fun findCachedView(id: Int): View? {
        // If the fragment has no view or the id is not found, the lambda returns null from
        // findCachedView itself, so nothing is stored and a later call searches again.
        return viewCache.getOrPut(id) {
            view?.findViewById(id) ?: return null
        }
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (findCachedView(R.id.plan_view) as RelativeLayout).visibility = View.GONE
        (findCachedView(R.id.empty_text1) as TextView).text =
            getString(R.string.no_purchased1)
        (findCachedView(R.id.empty_text2) as TextView).text =
            getString(R.string.no_purchased2)
        (findCachedView(R.id.empty_image) as ImageView).setImageResource(R.drawable.no_book)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cached views belong to the destroyed hierarchy, so clearing them stops a recreated view
        // from being given views that are no longer shown.
        clearViewCache()
    }

    /**
     * 本一覧を取得する通信を開始
     */
    override fun showLoading() {
        super.showLoading()
        // Throws if no user data or token is held. Requests 30 books for the page number held in
        // currentPage.
        val request = BookSearchApi.apiService.searchPurchasedBooks(
            mapOf(
                "key" to "API_KEY_PLACEHOLDER",
                "token" to UserDataHolder.userData?.token!!,
                "keyword" to searchText,
                "sort_by" to sortBy,
                "sort_order" to sortOrder,
                "book_count" to PAGE_SIZE.toString(),
                "page" to currentPage.toString()
            )
        )
        // The reply goes to the success and error callbacks defined by BookFragment.
        BookSearchApi.subscribe(request, successCallback, errorCallback)
    }
}
