/*
 * Converts Plans to and from a JSON object whose only used key is "months". It hands the array to
 * a List<PlanData> adapter that Moshi resolves, which uses PlanData's adapter for each element.
 * Other keys are skipped, a null or missing "months" throws, and toJson writes just that one key.
 */
package jp.co.brivalor.bookshelf.model.plan

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class PlansJsonAdapter(moshi: Moshi) : JsonAdapter<Plans>() {
    private val options: JsonReader.Options = JsonReader.Options.of("months")

    /**
     * The parameterized type keeps the PlanData element type, which List::class.java alone would
     * not carry.
     */
    private val listOfPlanDataAdapter: JsonAdapter<List<PlanData>> = moshi.adapter(
            Types.newParameterizedType(List::class.java, PlanData::class.java), emptySet(), "data")

    override fun toString(): String = buildString(29) {
            append("GeneratedJsonAdapter(").append("Plans").append(')')
        }

    override fun fromJson(reader: JsonReader): Plans {
        var months: List<PlanData>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> months = listOfPlanDataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data_",
                        "months", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If "months" never appeared, this throws once the object has been fully read.
        return Plans(months ?: throw Util.missingProperty("data_", "months", reader))
    }

    override fun toJson(writer: JsonWriter, value: Plans?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("months")
        listOfPlanDataAdapter.toJson(writer, value.data)
        writer.endObject()
    }
}
