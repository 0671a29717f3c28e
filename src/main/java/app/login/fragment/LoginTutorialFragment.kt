/*
 * Shows the tutorial pages in a ViewPager with a circle indicator and one button that steps
 * through them. The host activity must implement OnFragmentInteractionListener, or onAttach
 * throws. On the last page the button does one of two things: if a login token is stored it
 * finishes the activity, otherwise it replaces fragment_content with LoginFragment. A page
 * listener applies the same token check to choose the button label.
 */
package app.login.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import ui.login.tutorial.adapter.TutorialPagerAdapter
import jp.co.brivalor.bookshelf.R
import me.relex.circleindicator.CircleIndicator
import app.prefs.AppPreferences
import org.jetbrains.anko.sdk27.coroutines.onClick

class LoginTutorialFragment : Fragment() {

	// オブジェクト
	private var listener: OnFragmentInteractionListener? = null
	companion object {
		const val START_INDEX = 0
	}

	/**
	 * Being a getter, each read builds a new adapter. It yields null while no activity is
	 * attached.
	 */
	private val tutorialPagerAdapter: TutorialPagerAdapter?
		get() {
			return activity?.let {
				TutorialPagerAdapter(it)
			}
		}

	/**
	 * ビュー破棄
	 */
	override fun onDestroyView() {
		super.onDestroyView()
	}

	/**
	 * フラグメント切り離し
	 */
	override fun onDetach() {
		super.onDetach()
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		if (context is OnFragmentInteractionListener) {
			listener = context
		} else {
			throw RuntimeException("$context must implement OnFragmentInteractionListener")
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_login_tutorial, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// ビューポド
		val viewPager: ViewPager = requireView().findViewById<ViewPager>(R.id.viewpager_tutorial).apply {
			adapter = tutorialPagerAdapter
		}

		// インジケーター
		val indicator: CircleIndicator = requireView().findViewById(R.id.indicator)
		indicator.setViewPager(requireView().findViewById<ViewPager>(R.id.viewpager_tutorial))

		// 次へ
		val count = requireView().findViewById<ViewPager>(R.id.viewpager_tutorial).adapter!!.count
		// count is read once, after the adapter is set. With the adapter's three images it is 3,
		// so taps on pages 0 and 1 advance and a tap on page 2 acts.
		val btnNext: Button = requireView().findViewById(R.id.btn_next)
		btnNext.onClick {

			val currentIndex = requireView().findViewById<ViewPager>(R.id.viewpager_tutorial).getCurrentItem()

			// Example: on page 1, 1 + 1 < 3, so the pager moves to page 2. On page 2, 3 < 3 fails
			// and the else branch runs.
			if (currentIndex + 1 < count) {
				requireView().findViewById<ViewPager>(R.id.viewpager_tutorial).setCurrentItem(currentIndex + 1)
			} else {
				// ログイン済の場合
				val userToken = AppPreferences.preferences!!.getString("userAuthTokenKey", null)
				if (userToken != null) {
					activity?.finish()
				} else {
					// 未ログインの場合、ログインフラグメントへ遷移
					val fragment = LoginFragment()
					// Reached through the nullable activity, so nothing happens if the fragment is
					// detached.
					activity?.supportFragmentManager?.also {
						it.beginTransaction().apply {
							replace(R.id.fragment_content, fragment)
							commit()
						}
					}
				}
			}
		}

		// ビューポドのページ変更イベントを取得
		viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
			// Fires only when the page changes, so the button keeps its initial text until the
			// first swipe or tap.
			override fun onPageSelected(position: Int) {

				// ボタンのテキストを設定
				val btnNextTextId = if (position + 1 < count) {
					R.string.next
				} else {
					val userToken = AppPreferences.preferences!!.getString("userAuthTokenKey", null)
					if (userToken != null) {
						R.string.use
					} else {
						R.string.use_loguin
					}
				}
				requireView().findViewById<Button>(R.id.btn_next).text = getString(btnNextTextId)
			}
		})
	}

	/**
	 * Has no members. onAttach only checks that the host implements it.
	 */
	interface OnFragmentInteractionListener

}
