/*
 * Drives the app's start through Robolectric's main looper, whose clock only moves when the test
 * advances it, so the splash's delay is crossed by idling for set durations. The first test pins
 * the splash's timing. It then checks that the shelf, with no user held after the reset, starts
 * the login screen. The second test writes a login into the preferences and runs the application's
 * onCreate again to see the user read back into UserDataHolder.
 */
package jp.co.brivalor.bookshelf

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.prefs.AppPreferences
import app.state.UserDataHolder
import jp.co.brivalor.bookshelf.activity.login.LoginActivity
import jp.co.brivalor.bookshelf.activity.main.MainActivity
import jp.co.brivalor.bookshelf.activity.splash.SplashActivity
import jp.co.brivalor.bookshelf.application.BookApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J1: the application starts, the splash opens the shelf after 500 ms, and without a token the shelf asks for login. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Before
    fun reset() = TestSupport.resetAppState()

    @Test
    fun splashOpensMainAndMainAsksForLogin() {
        val app = ApplicationProvider.getApplicationContext<BookApplication>()
        assertNotNull(AppPreferences.preferences)
        assertNull(UserDataHolder.userData)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Nothing has started after 400 ms, and the shelf's intent is there after 100 more, 500 in
        // all. Together these pin the delay between 400 and 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertNull(shadowOf(splash).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val mainIntent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, mainIntent.component!!.className)
        assertTrue(splash.isFinishing)   // back from the shelf does not return to a splash that no longer moves on

        val main = Robolectric.buildActivity(MainActivity::class.java, mainIntent).setup().get()
        // resetAppState left UserDataHolder.userData null, and the shelf's first started screen
        // here is the login screen.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertEquals(app, main.application)
    }

    @Test
    fun storedUserIsRestoredAtStart() {
        val app = ApplicationProvider.getApplicationContext<BookApplication>()
        // commit() writes synchronously, so the values are in place before onCreate reads them
        // below.
        AppPreferences.preferences!!.edit()
            .putString("userAuthTokenKey", "t-1").putString("userEmailKey", "a@example.com")
            .putString("userIdKey", "u1").putString("userNameKey", "A").commit()
        // onCreate is called a second time by hand, after the preferences are written, so the
        // start-up restore runs against them.
        app.onCreate()
        val user = UserDataHolder.userData!!
        assertEquals("t-1", user.token)
        assertEquals("a@example.com", user.email)
    }
}
