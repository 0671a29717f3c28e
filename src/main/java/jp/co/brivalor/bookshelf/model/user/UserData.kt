/*
 * Holds a user's email, id, name and token; all are nullable, so JSON keys that are missing or
 * null are accepted.
 */
package jp.co.brivalor.bookshelf.model.user

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UserData(
    @Json(name = "email")
    val email: String?,
    @Json(name = "id")
    val id: String?,
    @Json(name = "name")
    val name: String?,
    @Json(name = "token")
    @JvmField
    val token: String?
)
