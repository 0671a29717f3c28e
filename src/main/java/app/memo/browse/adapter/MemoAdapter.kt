/*
 * Draws each memo row of the memo list: a title, a page label and a delete button. The button's
 * tag is set to the memo's annotation id, the value that MemoDeleteListener reads back to find the
 * memo to remove.
 */
package app.memo.browse.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.TextView
import app.bribemex.Memo
import jp.co.brivalor.bookshelf.R

/**
 * Adapter for memo list (ListView) in BrowseViewActivity
 */
class MemoAdapter(
    context: Context,
    val itemLayout: Int,
    val memos: MutableList<Memo>
) : ArrayAdapter<Memo>(context, itemLayout, memos) {

    val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Read on every getView call, so it must be set before rows are drawn; while it is null, the
     * buttons get no listener.
     */
    var deleteListener: View.OnClickListener? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: inflater.inflate(itemLayout, null)
        val memo = memos[position]


        (view.findViewById<TextView>(R.id.tv_memo_title)).text = if (memo.endAddress < 0) {
            "しおり"
        } else {
            // A negative endAddress shows the fixed label in place of the memo text.
            memo.text
        }

        (view.findViewById<TextView>(R.id.tv_memo_pos)).text = "${memo.position}ページ"

        view.findViewById<Button>(R.id.btn_delete_memo).run {
            tag = memo.annotationId
            setOnClickListener(deleteListener)
        }

        return view
    }
}
