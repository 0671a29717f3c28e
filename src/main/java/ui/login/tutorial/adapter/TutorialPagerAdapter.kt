/*
 * Supplies one ImageView per tutorial drawable to a ViewPager. instantiateItem inflates
 * item_image, sets the drawable for the position and adds the view to the container. The view
 * itself is the page key: isViewFromObject compares against it and destroyItem removes it.
 */
package ui.login.tutorial.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import jp.co.brivalor.bookshelf.R

class TutorialPagerAdapter(context: Context) : PagerAdapter() {

	private val tutorialImages: Array<Int> = arrayOf(
			R.drawable.walk_through01,
			R.drawable.walk_through02,
			R.drawable.walk_through03
	)

	/**
	 * The page count follows the array length, which is 3 here.
	 */
	override fun getCount(): Int = tutorialImages.size
	override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

	override fun instantiateItem(container: ViewGroup, position: Int): Any {
		val context = container.context

		val imageView = LayoutInflater.from(context).inflate(R.layout.item_image, container, false) as ImageView
		imageView.setImageResource(tutorialImages[position])

		container.addView(imageView)
		return imageView
	}

	override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
		val view = `object` as View
		container.removeView(view)
	}

}
