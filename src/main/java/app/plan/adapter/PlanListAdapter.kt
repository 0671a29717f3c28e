/*
 * Draws each plan row as its name, highlighting the plan whose id matches the one stored under
 * "planIdKey" in AppPreferences. The stored id is read again for every row, so a change shows up
 * once the list redraws.
 */
package app.plan.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import app.prefs.AppPreferences
import jp.co.brivalor.bookshelf.R
import jp.co.brivalor.bookshelf.model.plan.PlanData

/**
 * Adapter for plan lists (ListView)
 */
class PlanListAdapter(
    context: Context,
    val plans: MutableList<PlanData>
) : ArrayAdapter<PlanData>(context, R.layout.plan_list, plans) {

    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(R.layout.plan_list, null)
        val planData = plans[position]
        (view.findViewById<TextView>(R.id.plan_title)).text = planData.name

        //選択中のプランの背景色を変える
        val preferences = AppPreferences.preferences!!
        // With nothing stored the id is empty, so no row matches unless a plan's id is empty too.
        val selectedPlanId = preferences.getString("planIdKey", "") ?: ""
        // Both branches set a color because recycled rows would otherwise keep an earlier row's
        // highlight.
        if (selectedPlanId == planData.id) {
            (view.findViewById<TextView>(R.id.plan_title)).setBackgroundColor(view.findViewById<TextView>(R.id.plan_title).context.resources.getColor(R.color.selectColor))

        } else {
            (view.findViewById<TextView>(R.id.plan_title)).setBackgroundColor(Color.WHITE)
        }

        return view
    }
}
