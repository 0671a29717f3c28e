/*
 * Wraps the list of plans held under the JSON key "months".
 */
package jp.co.brivalor.bookshelf.model.plan

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class Plans(
    @Json(name = "months")
    val data: List<PlanData>
)
