/*
 * Deletes a memo when its delete button is tapped: the tag holds the annotation id, the first
 * matching memo leaves the reader state, the reader view gets the whole remaining list, and the
 * memo list is refreshed.
 */
package app.browse.listeners

import android.view.View
import android.widget.ListView
import jp.co.brivalor.bookshelf.R
import jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity

/**
 * Handles the delete button on the memo list in BrowseViewActivity.
 */
class MemoDeleteListener(val activity: BrowseViewActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val memoId = view.tag as String
        val index = activity.readerState!!.memos.indexOfFirst {
            memoId == it.annotationId
        }
        // An id with no matching memo changes nothing and sends nothing to the reader view.
        if (index < 0) {
            return // Not found
        }

        activity.readerState!!.memos.removeAt(index)
        activity.readerView!!.bridge.updateAllMemo(activity.readerState!!.memos)
        activity.findViewById<ListView>(R.id.memo_list).post {
            activity.memoAdapter!!.notifyDataSetChanged()
        }
    }
}
