/*
 * Sets up process-wide state once at start-up, before any activity runs. It configures the default
 * Realm and puts the default SharedPreferences in AppPreferences. It records the application
 * context and whether the device counts as a tablet, and initialises the ThreeTen time library.
 * Last, it restores a saved signed-in user into UserDataHolder.
 */
package jp.co.brivalor.bookshelf.application

import android.app.Application
import android.preference.PreferenceManager
import app.state.AppContextHolder
import app.state.ContextHolder
import app.state.UserDataHolder
import com.jakewharton.threetenabp.AndroidThreeTen
import io.realm.Realm
import io.realm.RealmConfiguration
import jp.co.brivalor.bookshelf.model.user.UserData
import app.prefs.AppPreferences

class BookApplication: Application() {
    override fun onCreate() {
        super.onCreate()

        Realm.init(this)
        val config = RealmConfiguration.Builder()
            .apply {
                schemaVersion(0)
                allowWritesOnUiThread(true)
                allowQueriesOnUiThread(true)
            }
            .build()
        Realm.setDefaultConfiguration(config)

        // This must be assigned before getUserInfo runs, because that function dereferences it
        // with !!.
        AppPreferences.preferences =
            PreferenceManager.getDefaultSharedPreferences(this@BookApplication)

        AppContextHolder.appContext = this
        val configuration = this.resources.configuration
        // A smallest width of 600 dp or more counts as a tablet. SplashActivity reads isTablet to
        // choose its orientation.
        AppContextHolder.isTablet = configuration.smallestScreenWidthDp >= 600

        ContextHolder.context = this
        AndroidThreeTen.init(this)

        fun getUserInfo(): UserData? {
            // A stored auth token marks a saved login. Without one, no user is built and
            // UserDataHolder keeps whatever it held before. A missing email, id or name becomes an
            // empty string.
            AppPreferences.preferences!!.getString("userAuthTokenKey", null) ?: return null

            val userData = UserData(
                AppPreferences.preferences!!.getString("userEmailKey", ""),
                AppPreferences.preferences!!.getString("userIdKey", ""),
                AppPreferences.preferences!!.getString("userNameKey", ""),
                AppPreferences.preferences!!.getString("userAuthTokenKey", null)
            )

            return userData
        }

        getUserInfo()?.let { UserDataHolder.userData = it }
    }
}
