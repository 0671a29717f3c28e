package jp.co.brivalor.bookshelf.model.user

import android.content.SharedPreferences
import app.prefs.AppPreferences
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class User(
    @Json(name = "user")
    val data: UserData
) {
    // True when no user id is stored yet, or when the stored id matches this user.
    fun isCurrentUser(): Boolean {
        // Throws if AppPreferences.preferences has not been set yet.
        val preferences: SharedPreferences = AppPreferences.preferences!!
        val storedId = preferences.getString("userIdKey", "")
        if (storedId.isNullOrEmpty()) {
            return true
        }
        // When data.id is null, a non-empty stored id never matches.
        return storedId == this.data.id
    }
}
