/*
 * Checks the rules under the login journeys directly, with no server. One test builds
 * LoginActivity under different preference states to see which screen the gate shows.
 * AuthResponseParser is fed hand-made redirect URIs to pin the order of its checks and how it
 * decodes parameters. User.isCurrentUser is compared against the stored userIdKey. Preferences are
 * reset before each test, so each preference write here starts from empty state.
 */
package jp.co.brivalor.bookshelf

import android.net.Uri
import android.os.Looper
import android.widget.Button
import app.login.fragment.LoginFragment
import app.oauth.model.AuthFailureException
import app.oauth.model.AuthResponseParser
import app.prefs.AppPreferences
import jp.co.brivalor.bookshelf.activity.login.LoginActivity
import jp.co.brivalor.bookshelf.model.user.User
import jp.co.brivalor.bookshelf.model.user.UserData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules under the login jobs: which screen the gate shows, the redirect checks, who counts as the last user. */
@RunWith(RobolectricTestRunner::class)
class LoginRulesTest {

    /**
     * A getter, so each use reads the preferences as they are after the reset.
     */
    private val prefs get() = AppPreferences.preferences!!
    /**
     * The redirect URI the parser expects responses to start with.
     */
    private val callback = "yj-placeholder://cb"

    @Before
    fun reset() = TestSupport.resetAppState()

    @Test
    fun gateShowsTheFormAfterFirstLaunchAndTheTutorialWithATokenJustCloses() {
        prefs.edit().putBoolean("firstAppKey", false).commit()
        // No token and firstAppKey false: the gate goes straight to the login form.
        val form = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(form.supportFragmentManager.findFragmentById(R.id.fragment_content) is LoginFragment)

        // the drawer's tutorial item: a logged-in user walks the pages and the last button closes the screen
        prefs.edit().putString("userAuthTokenKey", "t-1").commit()
        // With a token saved, LoginActivity shows the tutorial again, as the drawer opens it.
        val tutorial = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val next = tutorial.findViewById<Button>(R.id.btn_next)
        // Two clicks move from the first of the three pages to the last, where the button's label
        // changes.
        repeat(2) { next.performClick(); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(tutorial.getString(R.string.use), next.text)
        next.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // For a user who already has a token, the last button closes the screen instead of showing
        // the form.
        assertTrue(tutorial.isFinishing)
    }

    @Test
    fun redirectIsRejectedForEachFailedCheckInOrder() {
        // Builds a parser that must throw, and returns the exception's errorCode; the expected
        // state defaults to "s".
        fun failure(uri: String?, state: String? = "s") = assertThrows(AuthFailureException::class.java) {
            AuthResponseParser(uri?.let { Uri.parse(it) }, callback, state)
        }.errorCode
        // A null response URI is the first check.
        assertEquals("Not Found Response Url.", failure(null))
        // A URI that does not start with the callback is rejected before its parameters are read.
        assertEquals("Invalid Response Url.", failure("other://cb#state=s"))
        // An error parameter is reported even though state "x" does not match, so the error check
        // comes before the state check.
        assertEquals("access_denied", failure("$callback#error=access_denied&error_description=no&state=x"))
        // An empty access_token and a state with no value count as no authorization parameters.
        assertEquals("Not Found Authorization Parameters.", failure("$callback#access_token=&state"))
        // A null expected state is rejected before the response's state is compared.
        assertEquals("Request parameter 'state' is null.", failure("$callback#state=s", null))
        // A missing state and a different state ("t" against "s") both fail the same state check.
        assertEquals("Not match state.", failure("$callback#access_token=a"))
        assertEquals("Not match state.", failure("$callback#state=t"))
    }

    @Test
    fun redirectParametersAreDecodedAndTheFragmentWinsOverTheQuery() {
        // The query and the fragment both carry parameters; percent escapes are decoded as UTF-8,
        // and '+' becomes a space.
        val parsed = AuthResponseParser(Uri.parse("$callback?state=q&x=1#state=s&name=%E8%8A%B1+%E5%AD%90"), callback, "s")
        // The fragment's state "s" replaces the query's "q", while "x" from the query alone is
        // kept.
        assertEquals("s", parsed.params["state"])
        assertEquals("1", parsed.params["x"])
        assertEquals("花 子", parsed.params["name"])
    }

    @Test
    fun currentUserIsTheStoredOneOrAnyoneWhenNoneIsStored() {
        val hanako = User(UserData("hanako@example.com", "1001", "山田 花子", "t"))
        // No userIdKey stored: any user counts as the current one.
        assertTrue(hanako.isCurrentUser())
        prefs.edit().putString("userIdKey", "1001").commit()
        assertTrue(hanako.isCurrentUser())
        prefs.edit().putString("userIdKey", "1002").commit()
        // A different stored id ("1002" against "1001") makes the user not current.
        assertFalse(hanako.isCurrentUser())
        // A user without an id is not current while an id is stored.
        assertFalse(User(UserData(null, null, null, null)).isCurrentUser())
    }
}
