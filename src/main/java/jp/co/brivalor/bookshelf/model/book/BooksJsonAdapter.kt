/*
 * Converts a Books value to and from a JSON object whose only meaningful key is "books". fromJson
 * walks the object's keys and hands the "books" value to the list adapter, which Moshi builds over
 * the Book adapter; every other key is skipped. toJson writes that single key back.
 */
package jp.co.brivalor.bookshelf.model.book

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class BooksJsonAdapter(moshi: Moshi) : JsonAdapter<Books>() {

    private val options: Options = Options.of("books")

    private val listOfBookAdapter: JsonAdapter<List<Books.Book>> =
        moshi.adapter<List<Books.Book>>(Types.newParameterizedType(List::class.java, Books.Book::class.java),
            setOf(),
            "data")

    override fun fromJson(reader: JsonReader): Books? {
        var data_: List<Books.Book>? = null

        reader.beginObject()

        while (reader.hasNext()) {

            // selectName returns 0 for "books" and -1 for any other name. If "books" appears
            // twice, it is read twice and the last value wins.
            when (reader.selectName(options)) {
                // An explicit JSON null list fails at once. An absent key leaves data_ null and
                // fails only when Books is built below.
                0 -> data_ = listOfBookAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("data_", "books", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()
        return Books(
            data = data_ ?: throw Util.missingProperty("data_", "books", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: Books?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("books")
        listOfBookAdapter.toJson(writer, value_.data)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Books)"
    }
}
