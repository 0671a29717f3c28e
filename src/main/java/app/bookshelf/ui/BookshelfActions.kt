/*
 * Drives the main screen's start-up and download queue through MainActivity's state.
 * continueAfterCoreCheck keeps or installs the reader core and then, by callback, calls
 * refreshBookshelf, which calls downloadNext and lets the visible tab reload. downloadNext moves
 * one book at a time from downloadList into currentBook and hands it to a download task. That
 * task's DownloadStatusCallback continues the chain.
 */
package app.bookshelf.ui

import android.os.Handler
import android.os.Looper
import androidx.viewpager.widget.ViewPager
import app.bribemex.BookDownloader
import app.bribemex.CompletionNotifier
import app.bribemex.CoreExtractTask
import app.bribemex.ReaderView
import app.bribemex.ResultCallback
import com.google.android.material.tabs.TabLayout
import jp.co.brivalor.bookshelf.R
import jp.co.brivalor.bookshelf.activity.main.MainActivity
import jp.co.brivalor.bookshelf.model.book.Books

/**
 * What the main screen does with its shelf: the reader core and the download queue.
 */
object BookshelfActions {

    /**
     * Installs the reader core, then brings the shelf up to date. A fresh core download
     * (updated true) is always installed; otherwise an installed core as new as the bundled one
     * is kept.
     */
    @JvmStatic
    fun continueAfterCoreCheck(activity: MainActivity, updated: Boolean) {
        // Both branches below end by calling refreshBookshelf through this callback, whether the
        // core is kept or reinstalled.
        val callback = ResultCallback { refreshBookshelf(activity) }
        val installed = ReaderView.getCachedVersion(activity)
        // An empty cached version means no core is installed, so the core is installed even when
        // no update was reported. With installed "1.0", bundled "1.0" and updated false,
        // installation is skipped.
        if (!updated && installed.isNotEmpty() && installed == ReaderView.getLatestAssetVersion(activity)) {
            // The notifier is queued on the main looper, so the refresh runs after this method has
            // returned, as on the install path.
            Handler(Looper.getMainLooper()).post(CompletionNotifier(callback))
        } else {
            CoreExtractTask(callback, activity).execute()
        }
    }

    /**
     * Starts the head of the download list when nothing is downloading. The task is registered
     * by book id so that it can be cancelled, and its callback starts the next one.
     */
    @JvmStatic
    fun downloadNext(activity: MainActivity) {
        // A set currentBook makes the next book wait, so one download runs at a time; an empty
        // list leaves the screen idle.
        if (activity.currentBook != null || activity.downloadList.isEmpty()) {
            return
        }
        // The book is removed before its task starts, so the same list entry is not started twice.
        val book = activity.downloadList.removeAt(0)
        activity.currentBook = book
        val task = activity.bookDownloader.BookDownloadTask(activity)
        task.bookId = book.id
        task.baseUrl = activity.bookDownloader.target.url
        task.listener = DownloadStatusCallback(activity, book, book.id, activity)
        // The task is registered before execute, so a cancel that arrives right after the start
        // can find it.
        BookDownloader.tasksByKey[book.id] = task
        task.execute()
    }

    /**
     * Starts the next download if idle, then lets the selected tab reload once the fragments
     * have resumed, should its paging have been reset (a course change in PlanActivity).
     */
    @JvmStatic
    fun refreshBookshelf(activity: MainActivity) {
        downloadNext(activity)
        // Posted to the pager so the check runs on a later main-thread turn. A missing pager,
        // fragment list or tab layout skips the reload.
        activity.findViewById<ViewPager>(R.id.pager)?.post {
            val fragments = MainActivity.pageFragments ?: return@post
            val tab = activity.findViewById<TabLayout>(R.id.tabs)?.selectedTabPosition ?: return@post
            // getOrNull guards against a position of -1 when no tab is selected, or one past the
            // list's end.
            val fragment = fragments.getOrNull(tab)
            if (fragment != null && fragment.isResumed) {
                fragment.refreshIfStale()
            }
        }
    }

    /**
     * After a login: expired books are purged from the local store. The pager is kept; a tab
     * whose lastRequestedPage was reset reloads itself in onStart.
     */
    @JvmStatic
    fun reloadBookshelf(activity: MainActivity) {
        // Books.Book here is the companion object, which storedBooks takes as its argument.
        MainActivity.purgeExpiredBooks(activity, ActivityUtils.storedBooks(Books.Book))
    }

    /**
     * True when this book is the one reporting download progress and it can already be read.
     */
    @JvmStatic
    fun isAvailable(activity: MainActivity, id: String): Boolean {
        // Both conditions must hold; downloadState describes only the book that is reporting, so
        // any other id gives false.
        return activity.downloadState.cid == id && activity.downloadState.readable
    }
}
