/*
 * Converts User to and from a JSON object that nests the user's fields under the key "user",
 * handing that inner object to the UserData adapter that Moshi resolves. The wrapper is strict
 * where the inner fields are not: a null or missing "user" throws, though every field inside may
 * be null.
 */
package jp.co.brivalor.bookshelf.model.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class UserJsonAdapter(moshi: Moshi) : JsonAdapter<User>() {
    private val options: JsonReader.Options = JsonReader.Options.of("user")

    private val userDataAdapter: JsonAdapter<UserData> = moshi.adapter(UserData::class.java,
        emptySet(), "data")

    override fun toString(): String = buildString(24) {
            append("GeneratedJsonAdapter(").append("User").append(')')
        }

    override fun fromJson(reader: JsonReader): User {
        var user: UserData? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> user = userDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data_",
                        "user", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // This is reached only after the whole object is consumed, so a missing "user" key fails
        // here rather than where it would have appeared.
        return User(user ?: throw Util.missingProperty("data_", "user", reader))
    }

    override fun toJson(writer: JsonWriter, value: User?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("user")
        userDataAdapter.toJson(writer, value.data)
        writer.endObject()
    }
}
