/*
 * Fetches the user's plans from BookSearchApi with the stored token and lists them with an extra
 * all-courses entry at the top. Tapping a row saves that plan's id and name to AppPreferences and
 * closes the screen. The two Consumer callbacks deliver either the plan list or an error dialog,
 * and planList is shared by the adapter and the click listener, so list positions map directly to
 * its entries.
 */
package jp.co.brivalor.bookshelf.activity.plan

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.ui.dialog.NoOpClickListener
import app.plan.adapter.PlanListAdapter
import app.rx.api.BookSearchApi
import app.state.UserDataHolder
import io.reactivex.functions.Consumer
import jp.co.brivalor.bookshelf.R
import jp.co.brivalor.bookshelf.model.plan.PlanData
import jp.co.brivalor.bookshelf.model.plan.Plans
import app.prefs.AppPreferences

class PlanActivity : AppCompatActivity() {
    /**
     * After a successful load, index 0 is the all-courses entry and the server's plans follow in
     * order.
     */
    var planList: MutableList<PlanData> = ArrayList()

    val plansCallback = object : Consumer<Plans> {
        override fun accept(plans: Plans) {
            val receivedPlans = plans.data
            receivedPlans.apply {
                // An empty response only shows a dialog; planList and the ListView keep whatever
                // they held before.
                if (this.size == 0) {
                    AlertDialog.Builder(this@PlanActivity).apply {
                        setTitle("エラー")
                        setMessage("プラン情報がありません。")
                        setPositiveButton("閉じる", NoOpClickListener.INSTANCE)
                        show()
                    }
                } else {
                    this@PlanActivity.planList.clear()
                    // Example: three plans from the server give a four-item list, where position 0
                    // stores an empty id and position 2 stores the second server plan.
                    this@PlanActivity.planList.add(PlanData("", "全コース"))
                    this@PlanActivity.planList.addAll(this)
                    val planListView = findViewById<ListView>(R.id.plan_list)
                    val adapter =
                        PlanListAdapter(this@PlanActivity, this@PlanActivity.planList)
                    planListView.adapter = adapter
                }
            }

        }

    }
    /**
     * On failure the error is printed to stdout and a dialog is shown; the list is not changed.
     */
    val errorCallback = object : Consumer<Throwable> {
        override fun accept(error: Throwable) {
            println("onError(): $error")
            AlertDialog.Builder(this@PlanActivity).apply {
                setTitle("エラー")
                setMessage("プランの取得に失敗しました。")
                setPositiveButton("閉じる", NoOpClickListener.INSTANCE)
                show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_plan)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = getString(R.string.plan_text)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        // Requires UserDataHolder.userData and its token to be non-null; otherwise the !! throws
        // NullPointerException before the request is sent.
        val params = mapOf(
            "key" to "YOUR_API_KEY",
            "token" to UserDataHolder.userData?.token!!
        )
        BookSearchApi.subscribe(BookSearchApi.apiService.getPlans(params), plansCallback, errorCallback)

        val planListView = findViewById<ListView>(R.id.plan_list)
        // Set before any data arrives, but rows exist to tap only after plansCallback has
        // installed the adapter.
        planListView.onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val selectedPlan = this@PlanActivity.planList[position]
                    val planId = selectedPlan.id
                    // Id and name are written through two separate editors; apply() queues each
                    // write asynchronously, so finish() does not wait for the disk.
                    val planIdEditor = AppPreferences.preferences!!.edit()
                    planIdEditor.putString("planIdKey", planId)
                    planIdEditor.apply()
                    val planName = selectedPlan.name
                    val planNameEditor = AppPreferences.preferences!!.edit()
                    planNameEditor.putString("planNameKey", planName)
                    planNameEditor.apply()
                    finish()
                }
            }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }
}
