/*
 * Reads and writes one Books.Book as a JSON object. fromJson collects each known key into a
 * nullable local and uses mask to track whether id was supplied. It then builds the Book through
 * the ordinary constructor, or, when id is missing, through the reflected default-arguments
 * constructor cached in constructorRef. download and queue live outside the constructor, so they
 * are copied onto the new object afterwards. toJson writes all thirteen keys back.
 */
package jp.co.brivalor.bookshelf.model.book

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonReader.Options
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class Books_BookJsonAdapter(moshi: Moshi) : JsonAdapter<Books.Book>() {

    // actually used ONLY in fromJson()
    private val options: Options = Options.of(
        "id",
        "author",
        "created",
        "direction",
        "expiry",
        "image",
        "original-author",
        "purchase",
        "release",
        "title",
        "contentType",
        "download",
        "queue"
    )

    /**
     * idAdapter and stringAdapter convert the same String type, and booleanAdapter serves both
     * download and queue. The separate fields differ only in the property name passed to Moshi.
     */
    private val idAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java,
        setOf(),
        "id"
    )

    private val listOfStringAdapter: JsonAdapter<List<String>> = moshi.adapter<List<String>>(
        Types.newParameterizedType(
            List::class.java,
            String::class.java
        ),
        setOf(),
        "authorList"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(
        String::class.java,
        setOf(),
        "created"
    )

    private val intAdapter: JsonAdapter<Int> = moshi.adapter<Int>(
        Int::class.java,
        setOf(),
        "contentType"
    )

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(
        Boolean::class.java,
        setOf(),
        "download"
    )

    @Volatile
    private var constructorRef: Constructor<Books.Book>? = null

    override fun fromJson(reader: JsonReader): Books.Book? {
        // Every property starts null, so after the loop an absent key can be told apart from a
        // supplied one.
        var id: String? = null
        var authorList: List<String>? = null
        var created: String? = null
        var direction: String? = null
        var expiry: String? = null
        var image: String? = null
        var originalAuthorList: List<String>? = null
        var purchase: String? = null
        var release: String? = null
        var title: String? = null
        var contentType: Int? = null
        var download: Boolean? = null
        var queue: Boolean? = null

        // a set bit means the constructor's default value is used for that parameter
        var mask = -1

        reader.beginObject()

        while (reader.hasNext()) {
            // The index of each name in options is the case number matched here. Reordering
            // options without renumbering these branches would put values into the wrong
            // properties.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    id = idAdapter.fromJson(reader)
                    // A JSON null for id is rejected, even though the key itself may be left out.
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader) // SAME field twice
                    }
                    // Clearing bit 0 marks id as supplied: -1 and 0xfffffffe gives 0xfffffffe
                    // (-2). id is the only parameter with a default, so no other bit is ever
                    // cleared.
                    mask = mask and 0xfffffffe.toInt()
                }
                1 -> {
                    // List and String properties accept JSON null and simply stay null. A repeated
                    // key overwrites the earlier value.
                    authorList = listOfStringAdapter.fromJson(reader)
                }
                2 -> {
                    created = stringAdapter.fromJson(reader)
                }
                3 -> {
                    direction = stringAdapter.fromJson(reader)
                }
                4 -> {
                    expiry = stringAdapter.fromJson(reader)
                }
                5 -> {
                    image = stringAdapter.fromJson(reader)
                }
                6 -> {
                    originalAuthorList = listOfStringAdapter.fromJson(reader)
                }
                7 -> {
                    purchase = stringAdapter.fromJson(reader)
                }
                8 -> {
                    release = stringAdapter.fromJson(reader)
                }
                9 -> {
                    title = stringAdapter.fromJson(reader)
                }
                10 -> {
                    // contentType is a non-null Int with no default. A JSON null fails here, and
                    // an absent key fails when the Book is built.
                    contentType = intAdapter.fromJson(reader)
                    if (contentType == null) {
                        throw Util.unexpectedNull("contentType", "contentType", reader)
                    }
                }
                11 -> {
                    // download and queue may be absent but not null. When absent, the Book keeps
                    // its own false.
                    download = booleanAdapter.fromJson(reader)
                    if (download == null) {
                        throw Util.unexpectedNull("download", "download", reader)
                    }
                }
                12 -> {
                    queue = booleanAdapter.fromJson(reader)
                    if (queue == null) {
                        throw Util.unexpectedNull("queue", "queue", reader)
                    }
                }
            }
        }

        reader.endObject()

        // mask equals 0xfffffffe only when id was read, so every constructor argument is known and
        // the plain constructor works. For example, {"id":"a","contentType":1} takes this branch,
        // while {"contentType":1} keeps mask at -1 and takes the reflective branch.
        if (mask == 0xfffffffe.toInt()) {
            return Books.Book(
                id = id as String,
                authorList = authorList,
                created = created,
                direction = direction,
                expiry = expiry,
                image = image,
                originalAuthorList = originalAuthorList,
                purchase = purchase,
                release = release,
                title = title,
                contentType = contentType ?: throw Util.missingProperty("contentType", "contentType", reader)
            ).apply {
                // These vars are not constructor parameters, so they are set after construction,
                // and only when the JSON supplied them.
                if (download != null) this.download = download
                if (queue != null) this.queue = queue
            }

        } else {
            var constructor = constructorRef
            if (constructor == null) {
                // The parameter types follow Kotlin's default-arguments constructor: the eleven
                // declared parameters, then an Int bit mask of defaulted parameters, then the
                // marker type.
                constructor = Books.Book::class.java.getDeclaredConstructor(
                    String::class.java,
                    List::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    List::class.java,
                    String::class.java,
                    String::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER
                )
                constructorRef = constructor
            }

            // Because bit 0 is set in mask, the constructor uses id's declared default in place of
            // the null passed in. contentType is still required and throws missingProperty when
            // absent. The trailing null fills the marker parameter.
            return constructor.newInstance(
                id,
                authorList,
                created,
                direction,
                expiry,
                image,
                originalAuthorList,
                purchase,
                release,
                title,
                contentType ?: throw Util.missingProperty("contentType", "contentType", reader),
                mask,
                null
            ).apply {
                if (download != null) this.download = download
                if (queue != null) this.queue = queue
            }
        }
    }

    /**
     * Writes the thirteen names of options in the same order, including download and queue, which
     * the Book constructor does not take.
     */
    override fun toJson(writer: JsonWriter, value_: Books.Book?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        idAdapter.toJson(writer, value_.id)
        writer.name("author")
        listOfStringAdapter.toJson(writer, value_.authorList)
        writer.name("created")
        stringAdapter.toJson(writer, value_.created)
        writer.name("direction")
        stringAdapter.toJson(writer, value_.direction)
        writer.name("expiry")
        stringAdapter.toJson(writer, value_.expiry)
        writer.name("image")
        stringAdapter.toJson(writer, value_.image)
        writer.name("original-author")
        listOfStringAdapter.toJson(writer, value_.originalAuthorList)
        writer.name("purchase")
        stringAdapter.toJson(writer, value_.purchase)
        writer.name("release")
        stringAdapter.toJson(writer, value_.release)
        writer.name("title")
        stringAdapter.toJson(writer, value_.title)
        writer.name("contentType")
        intAdapter.toJson(writer, value_.contentType)
        writer.name("download")
        booleanAdapter.toJson(writer, value_.download)
        writer.name("queue")
        booleanAdapter.toJson(writer, value_.queue)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(Books.Book)"
    }
}
