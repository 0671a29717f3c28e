/*
 * Handles the delete confirmation dialog. Option 0 deletes each selected book's download and
 * reader data and drops the book from the cache, while any other option just leaves edit mode.
 * Both paths end in resetEditMode.
 */
package jp.co.brivalor.bookshelf.fragment.main

import android.content.DialogInterface
import app.bribemex.ReaderView
import app.bookshelf.ui.ActivityUtils

class DeleteConfirmListener(val option: Int, val fragment: BookFragment) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (option) {
            0 -> {
                val content = fragment.getBookContent()!!
                fragment.editMode = false
                for (id in fragment.selectedIds) {
                    val book = content.booksById[id]
                    if (book != null) {
                        ActivityUtils.deleteDownload(book)
                        ReaderView.deleteBook(book.id)
                        // Both the list and the id map are updated so positions and lookups stay
                        // in step.
                        content.books.remove(book)
                        content.booksById.remove(book.id)
                    }
                }
                BookFragment.resetEditMode(fragment)
            }
            else -> {
                fragment.editMode = false
                BookFragment.resetEditMode(fragment)
            }
        }
    }
}
