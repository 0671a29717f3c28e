/*
 * Shows a fixed list of books in a RecyclerView, filling each row with title, authors, expiry,
 * download state, bookmark icon and read mark, and sending row taps to an optional callback
 * object. onBindViewHolder stores the book in the row view's tag; the shared click listener and
 * the holder's book property read it back from there, so a row must be bound before its clicks
 * work. Bookmark state is kept in BookmarkStore and download progress in BinContentCache, where
 * rows of books not yet downloaded register themselves. Edit mode, checked ids and book selection
 * all come from the listener.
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
import androidx.recyclerview.widget.RecyclerView
import app.bookshelf.ui.BookshelfActions
import app.state.BinContentCache
import app.state.BookmarkStore
import com.squareup.picasso.Picasso
import jp.co.brivalor.bookshelf.R
import jp.co.brivalor.bookshelf.activity.main.MainActivity
import jp.co.brivalor.bookshelf.model.book.Books
import app.prefs.AppPreferences
import org.jetbrains.anko.sdk27.coroutines.onClick
import org.json.JSONObject

class BookListAdapter(
    private val books: List<Books.Book>,
    private val listener: BookshelfCallbacks?
) : RecyclerView.Adapter<BookListAdapter.BookViewHolder>() {

    /**
     * One listener instance serves every row and takes the book from the tag set in
     * onBindViewHolder; with a null listener a tap does nothing.
     */
    private val itemClickListener = View.OnClickListener {
        val book = it.tag as Books.Book
        listener?.let { callbacks ->
            if (callbacks.isEditing()) {
                val bookCheckbox = it.findViewById<CheckBox>(R.id.delete_checkbox)
                bookCheckbox.isChecked = !bookCheckbox.isChecked
                callbacks.setBookChecked(book.id, bookCheckbox.isChecked)
            } else {
                callbacks.onBookSelected(book)
            }
        }
    }

    inner class BookViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @JvmField
        val thumbImage: ImageView = itemView.findViewById(R.id.list_thumb)
        val readMarkImage: ImageView = itemView.findViewById(R.id.read_mark)
        val titleText: TextView = itemView.findViewById(R.id.title)
        val authorText: TextView = itemView.findViewById(R.id.author)
        val durationText: TextView = itemView.findViewById(R.id.duration)
        @JvmField
        val downloadMarkImage: ImageView = itemView.findViewById(R.id.dl_mark)
        val bookmarkButton: ImageButton = itemView.findViewById(R.id.bookmark_btn)
        @JvmField
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressbar)
        val deleteCheckBox: CheckBox = itemView.findViewById(R.id.delete_checkbox)
        @JvmField
        val cancelButton: ImageButton = itemView.findViewById(R.id.cancel_btn)

        /**
         * These handlers are set once per holder but read the book through the tag each time they
         * fire, so they follow the holder when it is rebound to another book.
         */
        init {
            bookmarkButton.onClick {
                // Flips the stored bookmark and picks the icon for the new state, the same icons
                // onBindViewHolder chooses for bookmarked and not bookmarked books.
                val iconRes =
                    if (BookmarkStore.isBookmarked(book.id)) {
                        BookmarkStore.removeBookmark(book.id)
                        R.drawable.icon_bookmark
                    } else {
                        BookmarkStore.addBookmark(book.id)
                        R.drawable.icon_bookmark_on
                    }
                bookmarkButton.setBackgroundResource(iconRes)
                listener?.onBookmarkToggled(book)
            }

            deleteCheckBox.onClick {
                // The checkbox has already toggled itself by the time this runs, so its current
                // value is the new one.
                val isChecked = deleteCheckBox.isChecked
                listener?.setBookChecked(book.id, isChecked)
            }

            cancelButton.onClick { listener?.onCancelClicked(book) }
        }

        val bookId: String
            get() = book.id

        /**
         * Fails if the row has not been bound yet, because the tag is then unset.
         */
        val book: Books.Book
            get() = itemView.tag as Books.Book
    }

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        val book = books[position]

        var content = BinContentCache.contents[book.id]
        // A fresh entry is written into the cache only for books that are not downloaded.
        if (content == null) {
            content = BinContentCache.BinContentData()
        }

        holder.titleText.text = book.title
        holder.authorText.text = book.author + " / " + book.originalAuthor
        // A null expiry shows the no-limit text; the value 1970-01-01 shows the expired text; any
        // other date is shown in blue.
        if (book.expiry != null) {
            holder.durationText.text =
                if (book.expiry == "1970-01-01") "期限切れ"
                else Html.fromHtml("<font color=\"blue\">${book.expiry}</font>まで", Html.FROM_HTML_MODE_COMPACT)
        } else holder.durationText.text = "期限なし"
        // Three states: downloaded shows only the mark; queued shows the progress bar and cancel
        // button; otherwise all three are hidden.
        if (book.download) {
            holder.downloadMarkImage.visibility = View.VISIBLE
            holder.progressBar.visibility = View.INVISIBLE
            holder.cancelButton.visibility = View.INVISIBLE
        } else {
            if (book.queue) {
                holder.downloadMarkImage.visibility = View.INVISIBLE
                holder.progressBar.visibility = View.VISIBLE
                holder.cancelButton.visibility = View.VISIBLE
                // toInt truncates, so a procRate of 42.9 shows as 42.
                holder.progressBar.progress = content.procRate.toInt()
            } else {
                holder.downloadMarkImage.visibility = View.INVISIBLE
                holder.cancelButton.visibility = View.INVISIBLE
                holder.progressBar.visibility = View.INVISIBLE
            }
        }
        // Resets the cover first so a recycled row does not show the previous book's image while
        // Picasso loads.
        holder.thumbImage.setImageResource(R.drawable.no_image)
        Picasso.get()
            .load(Uri.parse(book.image))
            .fit()
            .centerCrop()
            .placeholder(R.drawable.no_image)
            .into(holder.thumbImage, null)
        val bookmarkIcon =
            if (BookmarkStore.isBookmarked(book.id)) R.drawable.icon_bookmark_on
            else R.drawable.icon_bookmark
        holder.bookmarkButton.setBackgroundResource(bookmarkIcon)
        // Parses the JSON under readerSettingKey on each bind; a book counts as read when its id
        // is a key there, whatever the value. A missing preference gives an empty object, so every
        // book shows as unread.
        val readMarks = HashMap<String, String>()
        val preferences = AppPreferences.preferences!!
        val readerSettings = JSONObject(preferences.getString("readerSettingKey", "{}") ?: "{}")
        val keys = readerSettings.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            readMarks[key] = readerSettings.get(key).toString()
        }
        holder.readMarkImage.setImageResource(
            if (readMarks.containsKey(book.id)) R.drawable.mark_read else R.drawable.mark_unread)

        holder.itemView.tag = book
        holder.itemView.setOnClickListener(itemClickListener)
        var alpha = 1.0f
        // Only rows of books that are not downloaded register as the cache entry's listCell and
        // may be dimmed to 0.6 when BookshelfActions reports the book unavailable;
        // MainActivity.instance must be set.
        if (!book.download) {
            // Register this cell so download progress can update it
            content.listCell = holder
            BinContentCache.contents[book.id] = content
            val activity = MainActivity.instance!!
            if (!BookshelfActions.isAvailable(activity, book.id)) alpha = 0.6f
        }
        holder.thumbImage.alpha = alpha
        // Visibility and checked state are set on every bind so a recycled row reflects the
        // current edit mode and the listener's checked ids.
        holder.deleteCheckBox.visibility =
            if (listener?.isEditing() == true) View.VISIBLE else View.INVISIBLE
        holder.deleteCheckBox.isChecked = listener?.checkedIds?.contains(book.id) == true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.book_list, parent, false)
        return BookViewHolder(view)
    }

    override fun getItemCount() = books.size
}
