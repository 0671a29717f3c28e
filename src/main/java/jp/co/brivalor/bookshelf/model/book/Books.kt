/*
 * Models the JSON book list. Books wraps the "books" array, and each Book maps one entry's keys
 * through its @Json names. BooksJsonAdapter and Books_BookJsonAdapter do the actual reading and
 * writing.
 */
package jp.co.brivalor.bookshelf.model.book

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Books(@Json(name = "books")
                 @JvmField
                 val data: List<Book>){

    /**
     * id falls back to its declared default when the key is absent. contentType has no default, so
     * a Book can't be built without it.
     */
    @JsonClass(generateAdapter = true)
    data class Book(@Json(name = "id")
                    @JvmField
                    val id: String = "",
                    @Json(name = "author") val authorList: List<String>?,
                    @Json(name = "created") val created: String?,
                    @Json(name = "direction") val direction: String?,
                    @JvmField
                    @Json(name = "expiry") val expiry: String?,
                    @Json(name = "image") val image: String?,
                    @Json(name = "original-author") val originalAuthorList: List<String>?,
                    @Json(name = "purchase") val purchase: String?,
                    @Json(name = "release") val release: String?,
                    @Json(name = "title") val title: String?,
                    @JvmField
                    @Json(name = "contentType") val contentType: Int)
    {
        /**
         * download and queue are declared in the body, not the constructor, so they start false.
         * The data class equals, hashCode, toString and copy leave them out. The adapter sets them
         * after construction.
         */
        @JvmField
        var download: Boolean = false
        @JvmField
        var queue: Boolean = false

        /**
         * Returns the first listed author, or the fixed placeholder text when the list is null or
         * empty, so later authors never show here. originalAuthor works the same way on
         * originalAuthorList.
         */
        val author: String
            get() = if (authorList==null || authorList.isEmpty()) "記載なし" else authorList[0]
        val originalAuthor: String
            get() = if (originalAuthorList==null || originalAuthorList.isEmpty()) "記載なし" else originalAuthorList[0]

        companion object
    }

    companion object
}
