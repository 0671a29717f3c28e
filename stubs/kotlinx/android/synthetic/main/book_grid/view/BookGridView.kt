// Stand-in for the view accessors that the kotlin-android-extensions plugin (gone from Kotlin 2)
// generated for layout book_grid: one View extension property per id BookGridAdapter uses, each a
// findViewById on the inflated cell.
package kotlinx.android.synthetic.main.book_grid.view

import android.view.View
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import jp.co.brivalor.bookshelf.R

/**
 * A missing id throws through !!, where the plugin's accessor gives null.
 */
val View.grid_thumb: ImageView get() = findViewById<ImageView>(R.id.grid_thumb)!!
val View.read_mark: ImageView get() = findViewById<ImageView>(R.id.read_mark)!!
val View.dl_mark: ImageView get() = findViewById<ImageView>(R.id.dl_mark)!!
val View.bookmark_btn: ImageButton get() = findViewById<ImageButton>(R.id.bookmark_btn)!!
val View.duration: TextView get() = findViewById<TextView>(R.id.duration)!!
val View.progressbar: ProgressBar get() = findViewById<ProgressBar>(R.id.progressbar)!!
val View.delete_checkbox: CheckBox get() = findViewById<CheckBox>(R.id.delete_checkbox)!!
val View.cancel_btn: ImageButton get() = findViewById<ImageButton>(R.id.cancel_btn)!!
