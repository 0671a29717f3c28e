/*
 * Holds one plan's required id and name, read from the JSON keys of the same names.
 */
package jp.co.brivalor.bookshelf.model.plan

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PlanData(
    @Json(name = "id")
    val id: String,
    @Json(name = "name")
    val name: String
)
