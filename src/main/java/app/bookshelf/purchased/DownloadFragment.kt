/*
 * Download tab. On each online load it empties the shared recent-books cache and searches by the
 * ids of the locally stored books. Results go to the inherited success callback. Failures go to a
 * local handler that hides both progress indicators and, while an activity is attached, shows an
 * error dialog and refreshes the views.
 */
package app.bookshelf.purchased

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import app.bookshelf.ui.ActivityUtils
import app.ui.bookshelf.cache.BookCache
import app.ui.bookshelf.cache.BookCacheRecent
import app.rx.api.BookSearchApi
import io.reactivex.functions.Consumer
import jp.co.brivalor.bookshelf.R
import jp.co.brivalor.bookshelf.fragment.main.BookFragment
import jp.co.brivalor.bookshelf.model.book.Books

/**
 * Download tab that searches by the ids of the books in the local store, with its own error
 * handler.
 */
class DownloadFragment : BookFragment() {
	private val tabType = BookFragment.BookSource.DOWNLOAD
	private val bookCache: BookCache = BookCacheRecent.INSTANCE
	override val bookSource: BookFragment.BookSource get() = tabType
	override fun getBookContent(): BookCache = bookCache

	override fun isDownloadMode(): Boolean { return downloadEnabled }
	private val downloadEnabled = true
	override fun showLoading() {
		super.showLoading()

		// ログインエラー
		if (!isOnline())
			return

		fetchBookList()
	}

	/**
	 * Public, and unlike showLoading it does no online check.
	 */
	fun fetchBookList() {
		bookCache.clearBooks()
		// An empty store still sends a search, with an empty id list.
		val ids: List<String> = ActivityUtils.storedBooks(Books.Book).map { it.id }
		BookSearchApi.searchBooks(searchText, sortBy, sortOrder, ids, successCallback, downloadErrorCallback)
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	/**
	 * Built once with the fragment, so every search receives the same instance.
	 */
	private val downloadErrorCallback = object : Consumer<Throwable> {
		override fun accept(error: Throwable?) {
			println("onError(): $error")

			// ロードインジケータ終了
			if (view?.findViewById<ProgressBar>(R.id.progressBar) != null) {
				requireView().findViewById<ProgressBar>(R.id.progressBar).setVisibility(View.GONE)
			}
			hideProgress()

			val context = activity
			// activity is null after detach. In that case no dialog is shown, and hideLoading and
			// updateViews are skipped as well.
			if (context != null) {
				AlertDialog.Builder(context).apply {
					setTitle("エラー")
					setMessage("通信に失敗しました。ソートや検索の機能が使えない状態となっております。")
					// The close button only dismisses the dialog.
					setPositiveButton("閉じる") { _, _ -> }
				}.show()

				hideLoading()
				updateViews()
			}
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		//  Download では 計画セレクターViewは不要
		requireView().findViewById<RelativeLayout>(R.id.plan_view).visibility = View.GONE
	}
}
