/*
 * Bookmark tab of the shelf. Each online load empties the shared recent-books cache and searches
 * only the ids held in BookmarkStore, and results go to the inherited callbacks. The plan selector
 * is hidden once the view exists.
 */
package app.bookshelf.purchased

import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import app.ui.bookshelf.cache.BookCache
import app.ui.bookshelf.cache.BookCacheRecent
import app.rx.api.BookSearchApi
import app.state.BookmarkStore
import jp.co.brivalor.bookshelf.R
import jp.co.brivalor.bookshelf.fragment.main.BookFragment

class BookmarkFragment : BookFragment() {
	private val tabType = BookFragment.BookSource.BOOKMARK
	private val bookCache: BookCache = BookCacheRecent.INSTANCE
	override val bookSource: BookFragment.BookSource get() = tabType
	override fun getBookContent(): BookCache = bookCache

	override fun isBookmarkMode(): Boolean { return bookmarkEnabled }
	private val bookmarkEnabled = true

	override fun showLoading() {
		super.showLoading()

		// ログイン確認
		if (!isOnline())
			return

		// Nothing runs while offline, so earlier cache contents stay in place. When online, the
		// cache is emptied first so the search results replace it.
		bookCache.clearBooks()

		// データ取得
		val bookmarks: ArrayList<String>? = if (isBookmarkMode()) BookmarkStore.bookmarks else null
		// A null bookmark list sends no request and leaves the cache empty.
		if (bookmarks != null)
			BookSearchApi.searchBooks(searchText, sortBy, sortOrder, bookmarks, successCallback, errorCallback)
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// Bookmark では 計画セレクターViewは不要
		requireView().findViewById<RelativeLayout>(R.id.plan_view).visibility = View.GONE
	}

}
