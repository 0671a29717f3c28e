/*
 * Binds a list of Books.Book to grid cells and turns cell clicks into calls on an optional
 * BookshelfCallbacks listener. Each bind reads shared state: download progress from
 * BinContentCache, bookmarks from BookmarkStore, read marks from a JSON preference, and edit mode
 * and checked ids from the listener. The bound book is kept in the cell's root view tag, which the
 * holder's own button handlers and the cell click listener read at click time, so handlers set up
 * once keep working after a holder is recycled. Holders of books that are not downloaded are
 * stored on their BinContentCache entry.
 */
package app.bookshelf.purchased.adapter

import android.net.Uri
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.bookshelf.ui.BookshelfActions
import app.state.BinContentCache
import app.state.BookmarkStore
import com.squareup.picasso.Picasso
import jp.co.brivalor.bookshelf.R
import jp.co.brivalor.bookshelf.activity.main.MainActivity
import jp.co.brivalor.bookshelf.model.book.Books
import kotlinx.android.synthetic.main.book_grid.view.*
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.json.JSONObject
import app.prefs.AppPreferences

/**
 * 本棚のグリッドアダプタ
 */
class BookGridAdapter(
        private val books: List<Books.Book>,
        private val listener: BookshelfCallbacks?)
    : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>()
{

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.book_grid, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(baseHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        val holder = baseHolder as ViewHolder
        val book = books[position]
        // A book with no cache entry gets a fresh default entry, which is only put into the cache
        // further down if the book is not downloaded.
        val content = BinContentCache.contents.getOrElse(book.id) { BinContentCache.BinContentData() }

        // 有効期限表示
        holder.durationText.text = book.direction
        // Three states: downloaded shows only the download mark; queued shows the progress bar and
        // cancel button; otherwise all three stay hidden.
        if (book.download) {
            holder.downloadMarkView.visibility = View.VISIBLE
            holder.progressBar.visibility = View.INVISIBLE
            holder.cancelButton.visibility = View.INVISIBLE
        } else {
            if (book.queue) {
                holder.downloadMarkView.visibility = View.INVISIBLE
                holder.cancelButton.visibility = View.VISIBLE
                holder.progressBar.visibility = View.VISIBLE
                // toInt truncates, so a procRate of 42.9 shows as 42.
                holder.progressBar.progress = content.procRate.toInt()
            } else {
                holder.downloadMarkView.visibility = View.INVISIBLE
                holder.progressBar.visibility = View.INVISIBLE
                holder.cancelButton.visibility = View.INVISIBLE
            }
        }
        // Every branch here sets durationText, replacing the text set from direction above.
        if (book.expiry != null) {
            if (book.expiry == "1970-01-01") {
                holder.durationText.text = "期限切れ"
            } else {
                // The expiry value is shown in blue, followed by the word for "until".
                holder.durationText.text = Html.fromHtml(
                        "<font color=\"blue\">${book.expiry}</font>まで"
                        , Html.FROM_HTML_MODE_COMPACT);
            }
            // 期限無しの場合
        } else {
            holder.durationText.text = "期限なし"
        }


        // サムネイル画像設定
        Picasso.get().load(
                Uri.parse(book.image))
                .fit().centerCrop()
                .placeholder(R.drawable.no_image)
                .into(holder.thumbnailView)

        val isBookmarked = BookmarkStore.isBookmarked(book.id)
        holder.bookmarkButton.setBackgroundResource(
                if (isBookmarked) R.drawable.icon_bookmark_on else R.drawable.icon_bookmark
        )

        // With no saved setting the default "{}" gives an empty map, so the book shows as unread;
        // only whether the book id is a key matters, not its value.
        val readerSettings = JSONObject(AppPreferences.preferences!!.getString("readerSettingKey", "{}"))
        val readMarks = mutableMapOf<String, String>()
        for (key in readerSettings.keys()) {
            readMarks[key] = readerSettings[key].toString()
        }
        holder.readMarkView.setImageResource(
                if (readMarks.containsKey(book.id)) R.drawable.mark_read else R.drawable.mark_unread
        )


        // 本データ
        holder.rootView.tag = book
        holder.rootView.setOnClickListener(clickListener)

        // 未ダウンロードの本は進捗表示用にホルダーを登録する
        if (!book.download) {
            // Writing the entry back also stores the default entry created above when the book had
            // none.
            content.gridCell = holder
            BinContentCache.contents[book.id] = content
        }
        // Books that are neither downloaded nor reported available by BookshelfActions are drawn
        // at 60% opacity.
        holder.thumbnailView.alpha = if (book.download ||BookshelfActions.isAvailable(MainActivity.instance!!, book.id)) 1f else 0.6f
        // With no listener the checkbox stays hidden and unchecked.
        holder.deleteCheckBox.visibility = if (listener?.isEditing() == true) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }

        holder.deleteCheckBox.isChecked = listener?.getCheckedIds()?.contains(book.id) ?: false
    }

    override fun getItemCount(): Int {
        return books.size
    }

    /**
     * Holds the views of one grid cell; its click handlers are set up once in init and find the
     * current book through the root view tag.
     */
    inner class ViewHolder(mView: View) : androidx.recyclerview.widget.RecyclerView.ViewHolder(mView) {
        val rootView: View = mView
        @JvmField
        val thumbnailView: ImageView = mView.grid_thumb
        val readMarkView: ImageView = mView.read_mark
        @JvmField
        val downloadMarkView: ImageView = mView.dl_mark
        val bookmarkButton: ImageButton = mView.bookmark_btn
        val durationText: TextView = mView.duration
        @JvmField
        val progressBar: ProgressBar = mView.progressbar
        val deleteCheckBox:CheckBox = mView.delete_checkbox
        @JvmField
        val cancelButton: ImageButton = mView.cancel_btn

        /**
         * Read at click time, so it gives the book most recently bound to this holder.
         */
        val bookId: String
            get() = book.id

        val book: Books.Book
            get() = rootView.tag as Books.Book

        init {
            // Toggles the stored bookmark and icon. The listener is notified after either change.
            bookmarkButton.onClick {
                val item = book
                val isBookmarked = BookmarkStore.isBookmarked(item.id)
                if (isBookmarked) {
                    BookmarkStore.removeBookmark(item.id)
                    bookmarkButton.setBackgroundResource(R.drawable.icon_bookmark)
                } else {
                    BookmarkStore.addBookmark(item.id)
                    bookmarkButton.setBackgroundResource(R.drawable.icon_bookmark_on)
                }
                listener?.onBookmarkToggled(book)
            }

            // By the time this runs the checkbox has already toggled itself, so isChecked is the
            // new state passed to the listener.
            deleteCheckBox.onClick {
                val checked = deleteCheckBox.isChecked
                listener?.setBookChecked(bookId,checked)
            }

            cancelButton.onClick{
                listener?.onCancelClicked(book)
            }
        }
    }

    /**
     * 本がクリックされたとき
     */
    private val clickListener: View.OnClickListener = View.OnClickListener {
        // In edit mode a tap on the cell flips the checkbox itself and passes the new state to the
        // listener; otherwise the book is reported as selected. Nothing happens without a
        // listener.
        val book: Books.Book = it.tag as Books.Book
        if (listener != null) {
            if (listener.isEditing()) {
                val checked = !it.findViewById<CheckBox>(R.id.delete_checkbox).isChecked
                it.findViewById<CheckBox>(R.id.delete_checkbox).isChecked = checked
                listener.setBookChecked(book.id,checked)
            } else {
                listener.onBookSelected(book)
            }
        }
    }
}
