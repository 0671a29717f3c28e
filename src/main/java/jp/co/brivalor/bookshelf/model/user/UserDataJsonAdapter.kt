/*
 * Reads and writes UserData as a JSON object with four optional string keys, all handled by one
 * String adapter from Moshi. fromJson leaves any key that is absent or null as null, never throws
 * for a missing field, and skips unknown keys. toJson emits the four keys in a fixed order.
 */
package jp.co.brivalor.bookshelf.model.user

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class UserDataJsonAdapter(moshi: Moshi) : JsonAdapter<UserData>() {
    /**
     * The order here must match the when branches: 0 email, 1 id, 2 name, 3 token.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("email", "id", "name",
        "token")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "email")

    override fun toString(): String = buildString(34) {
            append("GeneratedJsonAdapter(").append("UserData").append(')')
        }

    override fun fromJson(reader: JsonReader): UserData {
        var email: String? = null
        var id: String? = null
        var name: String? = null
        var token: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // There is no null check here, so a JSON null sets the field to null, and if a key
                // appears twice, the last value wins.
                0 -> email = stringAdapter.fromJson(reader)
                1 -> id = stringAdapter.fromJson(reader)
                2 -> name = stringAdapter.fromJson(reader)
                3 -> token = stringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return UserData(
            email = email,
            id = id,
            name = name,
            token = token
        )
    }

    override fun toJson(writer: JsonWriter, value: UserData?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("email")
        stringAdapter.toJson(writer, value.email)
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("token")
        stringAdapter.toJson(writer, value.token)
        writer.endObject()
    }
}
