/*
 * Swipe-to-refresh handler that reloads the given fragment's shelf from its first page.
 */
package jp.co.brivalor.bookshelf.fragment.main

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class RefreshListener(val index: Int, val fragment: BookFragment) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        fragment.reload()
    }
}
