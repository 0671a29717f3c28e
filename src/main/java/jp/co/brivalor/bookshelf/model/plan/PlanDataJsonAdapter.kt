/*
 * Reads and writes PlanData as a JSON object with the string keys "id" and "name", using one
 * String adapter from Moshi for both. fromJson takes the keys in any order into locals, skips
 * unknown keys, and builds the object only after the closing brace, so a missing key fails once
 * the whole object is consumed. toJson writes both keys in a fixed order.
 */
package jp.co.brivalor.bookshelf.model.plan

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PlanDataJsonAdapter(moshi: Moshi) : JsonAdapter<PlanData>() {
    /**
     * selectName returns an index into this list, so 0 is id and 1 is name, and the when branches
     * depend on that order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "name")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "id")

    override fun toString(): String = buildString(31) {
            append("GeneratedJsonAdapter(").append("PlanData").append(')')
        }

    override fun fromJson(reader: JsonReader): PlanData {
        var id: String? = null
        var name: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // A key that is present but holds JSON null throws here at once.
                0 -> id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id",
                        "id", reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "name", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return PlanData(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value: PlanData?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.endObject()
    }
}
