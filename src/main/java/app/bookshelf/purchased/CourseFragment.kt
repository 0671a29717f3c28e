/*
 * Course tab. It builds a parameter map from the stored plan id, the user token and the inherited
 * search, sort and paging state, then sends a course search whose results go to the base class
 * callbacks. The plan id is read from preferences when the fragment is constructed. onResume
 * compares it with the stored value again: on a mismatch it updates the label, empties the cache
 * and resets paging before the base onResume runs. The plan button opens PlanActivity.
 */
package app.bookshelf.purchased

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.ui.bookshelf.cache.BookCache
import app.ui.bookshelf.cache.BookCacheAll
import app.rx.api.BookSearchApi
import app.state.UserDataHolder
import jp.co.brivalor.bookshelf.R
import jp.co.brivalor.bookshelf.activity.plan.PlanActivity
import jp.co.brivalor.bookshelf.fragment.main.BookFragment
import app.prefs.AppPreferences
import org.jetbrains.anko.sdk27.coroutines.onClick

class CourseFragment : BookFragment() {
	private var tabType = BookFragment.BookSource.COURSE

	private var bookCache: BookCache = BookCacheAll.INSTANCE
	/**
	 * A missing key gives an empty string, and that empty string is sent as month_id.
	 */
	private var planId: String = AppPreferences.preferences!!.getString("planIdKey", "") ?: ""

	override val bookSource: BookFragment.BookSource get() = tabType
	override fun getBookContent(): BookCache = bookCache

	override fun showLoading() {
		super.showLoading()

		val params: MutableMap<String, String> = mutableMapOf()

		val key: String = "API_KEY_PLACEHOLDER"
		params["key"] = key

		val token:String = UserDataHolder.userData?.token!!
		params["token"] = token

		params["keyword"] = searchText
		params["sort_by"] = sortBy
		params["sort_order"] = sortOrder
		params["month_id"] = planId
		// book_count is always PAGE_SIZE. page is currentPage, which onResume sets back to 0 when
		// the plan changes.
		params["book_count"] = PAGE_SIZE.toString()
		params["page"] = currentPage.toString()

		BookSearchApi.subscribe(BookSearchApi.apiService.searchCourseBooks(params), successCallback, errorCallback)
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	/**
	 * コース変更時
	 */
	override fun onResume() {

		// コース名変更時
		if (planId != (AppPreferences.preferences!!.getString("planIdKey", "") ?: "")) {
			// Shows the default label when no plan name is stored.
			requireView().findViewById<TextView>(R.id.plan_text_view).text = AppPreferences.preferences!!.getString("planNameKey", "全コース") ?: "全コース"
			planId = AppPreferences.preferences!!.getString("planIdKey", "") ?: ""
			bookCache.clearBooks()
			currentPage = 0
		}

		// Called after the plan check, so the base class resumes with the emptied cache and page 0
		// already in place.
		super.onResume()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// コース名の設定
		requireView().findViewById<TextView>(R.id.plan_text_view).text = AppPreferences.preferences!!.getString("planNameKey", "全コース") ?: "全コース"

		// 空表示の設定
		requireView().findViewById<TextView>(R.id.empty_text1).text = getString(R.string.no_course1)
		requireView().findViewById<TextView>(R.id.empty_text2).text = getString(R.string.no_course2)
		requireView().findViewById<ImageView>(R.id.empty_image).setImageResource(R.drawable.no_course)


		// Only opens the plan screen. Any plan change is picked up later by the comparison in
		// onResume.
		requireView().findViewById<Button>(R.id.plan_button).onClick {
			startActivity(Intent(context!!, PlanActivity::class.java))
		}
	}

	companion object {
		const val DEFAULT_POSITION = 0
	}
}
