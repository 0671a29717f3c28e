// Stand-in for the view accessors that the kotlin-android-extensions plugin (gone from Kotlin 2)
// generated for layout activity_browse_view: one Activity extension property per id
// BrowseViewActivity uses, each a findViewById.
package kotlinx.android.synthetic.main.activity_browse_view

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import jp.co.brivalor.bookshelf.R

/**
 * Each read calls findViewById anew and throws through !! when the id is absent, unlike the
 * plugin's accessors, which cache found views and give null for a missing one.
 */
val Activity.fl_reader_holder: FrameLayout get() = findViewById<FrameLayout>(R.id.fl_reader_holder)!!
val Activity.ll_main_menu_root: LinearLayout get() = findViewById<LinearLayout>(R.id.ll_main_menu_root)!!
val Activity.tv_page_pos: TextView get() = findViewById<TextView>(R.id.tv_page_pos)!!
val Activity.skb_page_slider: SeekBar get() = findViewById<SeekBar>(R.id.skb_page_slider)!!
val Activity.btn_memo: Button get() = findViewById<Button>(R.id.btn_memo)!!
val Activity.btn_setting: Button get() = findViewById<Button>(R.id.btn_setting)!!
val Activity.skb_font_size: SeekBar get() = findViewById<SeekBar>(R.id.skb_font_size)!!
val Activity.rg_effect: RadioGroup get() = findViewById<RadioGroup>(R.id.rg_effect)!!
val Activity.rb_effect_on: RadioButton get() = findViewById<RadioButton>(R.id.rb_effect_on)!!
val Activity.rb_effect_off: RadioButton get() = findViewById<RadioButton>(R.id.rb_effect_off)!!
val Activity.btn_close: ImageButton get() = findViewById<ImageButton>(R.id.btn_close)!!
val Activity.memo_list: ListView get() = findViewById<ListView>(R.id.memo_list)!!
val Activity.ll_memo_dialog_root: LinearLayout get() = findViewById<LinearLayout>(R.id.ll_memo_dialog_root)!!
val Activity.btn_memo_allpy: Button get() = findViewById<Button>(R.id.btn_memo_allpy)!!
val Activity.btn_memo_cancel: Button get() = findViewById<Button>(R.id.btn_memo_cancel)!!
