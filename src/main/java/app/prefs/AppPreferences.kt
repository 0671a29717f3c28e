/*
 * Holds the app-wide SharedPreferences and reads and writes the shelf layout in them. preferences
 * must be set before listType is used, or the !! throws NullPointerException. valueOf throws
 * IllegalArgumentException if the stored text is neither LIST nor GRID.
 */
package app.prefs

import android.content.SharedPreferences

/**
 * The app's shared preferences, set once by BookApplication, and the shelf's list or grid choice
 * kept in them.
 */
object AppPreferences {

    @JvmField
    var preferences: SharedPreferences? = null

    enum class ListType {
        LIST,
        GRID;

        fun isList(): Boolean = this == LIST
    }

    /**
     * Stored under listTypeKey by name. The shelf starts as a grid until the user switches it.
     */
    @JvmStatic
    var listType: ListType
        get() = ListType.valueOf(preferences!!.getString("listTypeKey", ListType.GRID.name) ?: ListType.GRID.name)
        set(value) {
            // apply writes to disk in the background, but the new value can be read back at once
            // through the same preferences.
            preferences!!.edit().putString("listTypeKey", value.name).apply()
        }
}
