/*
 * Walks the login journeys from the app's real start: MainActivity with no token opens
 * LoginActivity, and startAtLogin hands the test both screens. The form helpers type into the
 * fields and press buttons, then idle the main looper; awaitDialog and TestSupport.waitFor bridge
 * to answers that arrive from the server on other threads. The provider login is driven by
 * building YConnectImplicitActivity twice: once without data, which yields an authorization URI,
 * and once with a crafted redirect intent that answers it. RecordingWebStorage replaces WebStorage
 * for this class, so a data wipe can be counted. Each test resets app state, starts the server and
 * pre-grants storage permission in @Before.
 */
package jp.co.brivalor.bookshelf

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebStorage
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import app.bribemex.ReaderView
import app.login.fragment.LoginFragment
import app.login.fragment.LoginTutorialFragment
import app.oauth.AuthSession
import app.prefs.AppPreferences
import app.realm.model.RealmEntity
import app.realm.ops.RealmHolder
import app.rx.api.BookSearchApi
import com.google.android.material.navigation.NavigationView
import io.reactivex.plugins.RxJavaPlugins
import jp.co.brivalor.bookshelf.TestSupport.waitFor
import jp.co.brivalor.bookshelf.activity.login.LoginActivity
import jp.co.brivalor.bookshelf.activity.login.YConnectImplicitActivity
import jp.co.brivalor.bookshelf.activity.main.MainActivity
import me.relex.circleindicator.CircleIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import standin.StandInServer
import java.io.File
import java.util.Base64

/** J2 login gate and tutorial, J3 email/password login, J4 sign-in provider login, each from the app's own start. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebStorage::class])
class LoginJobsTest {

    /**
     * A getter, so every use reads the current AppPreferences.preferences rather than an instance
     * captured when the test object was built.
     */
    private val prefs get() = AppPreferences.preferences!!
    private val hanako = StandInServer.ACCOUNTS[0]

    @Before
    fun reset() {
        TestSupport.resetAppState()
        // Every test talks to a fresh StandInServer.
        TestSupport.server()
        // granted before, so MainActivity does not ask for it at start
        shadowOf(TestSupport.app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The counter lives in a companion object and keeps its value between tests unless zeroed
        // here.
        RecordingWebStorage.wiped = 0
    }

    @Test
    fun withoutTokenTheTutorialLeadsToTheLoginForm() {
        val (_, login) = startAtLogin()
        assertTrue(content(login) is LoginTutorialFragment)
        val pager = login.findViewById<ViewPager>(R.id.viewpager_tutorial)
        // Three tutorial pages, and the indicator draws one dot per page.
        assertEquals(3, pager.adapter!!.count)
        assertEquals(3, login.findViewById<CircleIndicator>(R.id.indicator).childCount)

        val next = login.findViewById<Button>(R.id.btn_next)
        click(next)
        assertEquals(1, pager.currentItem)
        click(next)
        assertEquals(2, pager.currentItem)
        // On the last page the next button's label changes to the login text; the third click
        // leaves the tutorial for the form.
        assertEquals(login.getString(R.string.use_loguin), next.text)
        click(next)
        assertTrue(content(login) is LoginFragment)
        assertFalse(login.isFinishing)
    }

    @Test
    fun emailLoginSavesTheUserAndShowsTheirShelf() {
        // With firstAppKey false the gate skips the tutorial and shows the login form at once.
        prefs.edit().putBoolean("firstAppKey", false).commit()
        val (main, login) = startAtLogin()
        logIn(login, hanako.email(), hanako.password())

        // the stand-in only accepts the SHA-256 hex of password + salt
        waitFor { shadowOf(login).peekNextStartedActivity() != null }
        // The successful login relaunches MainActivity, and by then the id, email and token are
        // already saved in preferences.
        val relaunch = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
        assertEquals(hanako.id(), prefs.getString("userIdKey", null))
        assertEquals(hanako.email(), prefs.getString("userEmailKey", null))
        assertTrue(prefs.getString("userAuthTokenKey", null)!!.isNotEmpty())

        // The MainActivity that startAtLogin paused and stopped is brought back with the relaunch
        // intent; with a token saved, it starts no login screen again.
        main.newIntent(relaunch).restart().resume()
        assertNull(shadowOf(main.get()).nextStartedActivity)
        val accountItem = main.get().findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_account)
        assertEquals(hanako.email(), accountItem.title)
        // The first page fragment's content fills in asynchronously, so the test waits until the
        // count matches the account's books.
        val shelf = MainActivity.pageFragments!![0]!!.getBookContent()!!
        waitFor { shelf.books.size == hanako.books().size }
        // The shelf ids are sorted so the shelf's display order does not matter; books() is
        // compared as it is returned.
        assertEquals(hanako.books(), shelf.books.map { it.id }.sorted())
    }

    @Test
    fun anotherUserIsWarnedAndConfirmingWipesThePreviousUsersData() {
        // taro logged in here before and logged out (logout keeps userIdKey); his downloads are still stored
        prefs.edit().putBoolean("firstAppKey", false).putString("userIdKey", "1002").commit()
        // userIdKey "1002" differs from the account id, so this login counts as a different user
        // from the last one.
        val (_, login) = startAtLogin()
        // One stored book record and one downloaded book directory stand for the previous user's
        // data.
        RealmHolder.realm.executeTransaction { it.copyToRealmOrUpdate(RealmEntity().apply { id = "bk001" }) }
        val bookDir = File(ReaderView.basePath + "/reader2/book/bk001").apply { mkdirs() }
        File(bookDir, "page1.html").writeText("<p>1</p>")

        logIn(login, hanako.email(), hanako.password())
        val warning = awaitDialog("前回ログインしたユーザーではありません")
        // Before confirming, neither the stored id nor the book record has changed.
        assertEquals("1002", prefs.getString("userIdKey", null))
        assertEquals(1, RealmHolder.realm.where(RealmEntity::class.java).findAll().size)

        // Confirming clears the book records and the on-disk book tree, wipes WebStorage once,
        // stores the new id, then opens MainActivity.
        click(warning.getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals(0, RealmHolder.realm.where(RealmEntity::class.java).findAll().size)
        assertFalse(File(ReaderView.basePath + "/reader2/book").exists())
        assertEquals(1, RecordingWebStorage.wiped)
        assertEquals(hanako.id(), prefs.getString("userIdKey", null))
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun rejectedOrEmptyLoginShowsTheErrorDialog() {
        prefs.edit().putBoolean("firstAppKey", false).commit()
        val (_, login) = startAtLogin()
        // A rejected password and an empty form both end in the same error dialog.
        for ((email, password) in listOf(hanako.email() to "wrong", "" to "")) {
            // Forgets earlier dialogs, so awaitDialog cannot match the previous round's error.
            ShadowDialog.reset()
            logIn(login, email, password)
            val error = awaitDialog("ログインに失敗しました。")
            // The progress bar must be hidden again once the error is shown.
            assertEquals(View.GONE, login.findViewById<View>(R.id.progressBar).visibility)
            click(error.getButton(DialogInterface.BUTTON_POSITIVE))
        }
        assertNull(prefs.getString("userIdKey", null))
        assertNull(shadowOf(login).nextStartedActivity)

        // an answer that arrives after the form's view is gone (screen left or rotated) updates nothing, and no crash
        val crashes = mutableListOf<Throwable>()
        // Errors RxJava cannot deliver go to this handler instead of the thread, so a late answer
        // that fails shows up in crashes.
        RxJavaPlugins.setErrorHandler { crashes += it }
        try {
            login.findViewById<EditText>(R.id.email).setText(hanako.email())
            login.findViewById<EditText>(R.id.password).setText(hanako.password())
            // searchDisposable is replaced when the new request subscribes; this earlier value
            // marks when that has happened.
            val before = BookSearchApi.searchDisposable
            login.findViewById<View>(R.id.login_button).performClick()
            // Steps one task at a time only until the new request is under way, so the form can be
            // removed while the request is still open.
            while (BookSearchApi.searchDisposable === before) shadowOf(Looper.getMainLooper()).runOneTask()
            // commitNow removes the form's fragment at once, taking its view away before the
            // answer comes.
            login.supportFragmentManager.beginTransaction().remove(content(login)!!).commitNow()
            // The request's disposable ends up disposed; only then are the crash list and
            // preferences checked.
            waitFor { BookSearchApi.searchDisposable!!.isDisposed }
        } finally {
            RxJavaPlugins.reset()
        }
        assertEquals(listOf<Throwable>(), crashes)
        assertNull(prefs.getString("userIdKey", null))
    }

    @Test
    fun providerLoginOpensTheAuthorizationUriAndLogsInFromTheRedirect() {
        prefs.edit().putBoolean("firstAppKey", false).commit()
        val (_, login) = startAtLogin()
        // The provider button only starts YConnectImplicitActivity; that activity builds the
        // authorization request.
        click(login.findViewById(R.id.yconnect_button))
        val start = shadowOf(login).nextStartedActivity
        assertEquals(YConnectImplicitActivity::class.java.name, start.component!!.className)

        // Creating it opens the browser with an ACTION_VIEW intent and finishes.
        val auth = Robolectric.buildActivity(YConnectImplicitActivity::class.java, start).setup().get()
        val browser = shadowOf(auth).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        val uri = browser.data!!
        // The endpoint is compared without the query; the parameters are checked next.
        assertEquals("https://auth.login.yahoo.co.jp/yconnect/v2/authorization", uri.buildUpon().clearQuery().toString())
        // state and nonce are generated per request, so the expected map takes them from the URI
        // itself.
        val (state, nonce) = uri.getQueryParameter("state")!! to uri.getQueryParameter("nonce")!!
        val expected = mapOf("client_id" to "YOUR_YAHOO_CLIENT_ID", "response_type" to "id_token token",
            "state" to state, "scope" to "openid", "redirect_uri" to "yj-placeholder://cb",
            "display" to "touch", "prompt" to "", "nonce" to nonce, "bail" to "1", "max_age" to "3600")
        // The whole parameter set must match, including the empty prompt, and no extra parameters
        // are allowed.
        assertEquals(expected, uri.queryParameterNames.associateWith { uri.getQueryParameter(it) })
        assertTrue(auth.isFinishing)
        // each request has its own state and nonce; the redirect below answers the latest request
        val request = authorize()
        // Both values must differ from the first request's values.
        assertTrue(request.getQueryParameter("state") != state && request.getQueryParameter("nonce") != nonce)

        // the browser comes back through the manifest's filter for <scheme>://cb
        val back = redirect(request, hanako.accessToken())
        // resolveActivity proves the manifest routes the redirect URI to YConnectImplicitActivity.
        val resolved = TestSupport.app().packageManager.resolveActivity(back, 0)!!
        assertEquals(YConnectImplicitActivity::class.java.name, resolved.activityInfo.name)
        // The redirect handler works in the background; the wait holds until it starts
        // MainActivity.
        val redirected = redirected(back)
        waitFor { shadowOf(redirected).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(redirected).nextStartedActivity.component!!.className)
        assertEquals(hanako.id(), prefs.getString("userIdKey", null))
    }

    @Test
    fun providerRedirectFailuresEndInTheDialogOrStopWithoutLogin() {
        // a sub the book API does not know: LoginErrorHandler's dialog, whose button closes the screen
        val request = authorize()
        // The guest token's sub is unknown to the book API: the error dialog appears, and its
        // button finishes the screen.
        val guest = redirected(redirect(request, StandInServer.GUEST_ACCESS_TOKEN))
        click(awaitDialog("ログインに失敗しました。").getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(guest.isFinishing)

        // a wrong state, no id_token, an ID token with another nonce, for another app or expired, a token the
        // user-info endpoint refuses: the flow stops, no dialog, no crash
        ShadowDialog.reset()
        // Every case below answers the same request, so only the field under test is wrong.
        val nonce = request.getQueryParameter("nonce")!!
        // (each waits until its handler got as far as that check, then until the background thread is idle again)
        for ((intent, reached) in listOf<Pair<Intent, () -> Boolean>>(
            redirect(request, hanako.accessToken(), state = "forged") to { logged("Not match state.") },
            redirect(request, hanako.accessToken(), idToken = "") to { logged("Not found id_token parameters.") },
            redirect(request, hanako.accessToken(), idToken = idToken("other")) to { logged("Invalid id_token.") },
            redirect(request, hanako.accessToken(), idToken = idToken(nonce, aud = "other")) to { logged("Invalid id_token.") },
            redirect(request, hanako.accessToken(), idToken = idToken(nonce, exp = 1)) to { logged("Invalid id_token.") },
            redirect(request, "yj-at-revoked") to { AuthSession.instance?.token?.accessToken == "yj-at-revoked" })) {
            // Clearing logs before each case means logged() only sees this case's messages.
            ShadowLog.clear()
            val activity = redirected(intent)
            // Each case waits for its own sign of progress: a log line, or for the revoked token,
            // AuthSession holding that token.
            waitFor { reached() }
            // Then waits until the background pool has nothing left, so a late start of
            // MainActivity would already be visible.
            waitFor { backgroundIdle() }
            assertNull(shadowOf(activity).nextStartedActivity)
            assertFalse(activity.isFinishing)
        }
        // No case may show any dialog, and no user id is saved.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        assertNull(prefs.getString("userIdKey", null))
    }

    /** The app's start: MainActivity without a token opens LoginActivity from onResume, which covers it. */
    private fun startAtLogin(): Pair<ActivityController<MainActivity>, LoginActivity> {
        // With no token in preferences, setup reaches onResume, and MainActivity starts the login
        // screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        // MainActivity is paused and stopped as the login screen would cover it; its controller is
        // returned so a test can bring it back.
        main.pause().stop()
        return main to Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    /**
     * The fragment shown in the login screen's content area: the tutorial or the form.
     */
    private fun content(login: LoginActivity) = login.supportFragmentManager.findFragmentById(R.id.fragment_content)

    private fun click(view: View) {
        view.performClick()
        // Runs the work the click posted to the main looper before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun logIn(login: LoginActivity, email: String, password: String) {
        login.findViewById<EditText>(R.id.email).setText(email)
        login.findViewById<EditText>(R.id.password).setText(password)
        click(login.findViewById(R.id.login_button))
    }

    /** Starts the provider login as the login form's button does; returns the authorization URI it opens. */
    private fun authorize(): Uri =
        shadowOf(Robolectric.buildActivity(YConnectImplicitActivity::class.java).setup().get()).nextStartedActivity.data!!

    /** An ID token as the provider signs it; the app reads its claims (the signature is a placeholder). */
    private fun idToken(nonce: String, aud: String = "YOUR_YAHOO_CLIENT_ID", exp: Long = System.currentTimeMillis() / 1000 + 600) =
        listOf("""{"alg":"RS256"}""", """{"aud":["$aud"],"nonce":"$nonce","exp":$exp}""", "sig")
            .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) }

    /** The provider's redirect to <scheme>://cb answering [request], the implicit flow's answer in the fragment
     *  (empty: left out). */
    private fun redirect(request: Uri, accessToken: String, state: String = request.getQueryParameter("state")!!,
                         idToken: String = idToken(request.getQueryParameter("nonce")!!)): Intent {
        // The implicit flow's answer fields; expires_in is fixed at 3600.
        val answer = mapOf("access_token" to accessToken, "expires_in" to "3600", "id_token" to idToken, "state" to state)
        // Empty values are left out, so idToken "" sends no id_token at all; values are joined as
        // key=value without URL encoding.
        val fragment = answer.filterValues { it.isNotEmpty() }.entries.joinToString("&")
        // The answer travels in the URI fragment, after '#', as the implicit flow sends it.
        return Intent(Intent.ACTION_VIEW, Uri.parse("yj-placeholder://cb#$fragment"))
    }

    /**
     * Builds and starts the provider activity with a redirect intent, as when the browser comes
     * back.
     */
    private fun redirected(intent: Intent): YConnectImplicitActivity =
        Robolectric.buildActivity(YConnectImplicitActivity::class.java, intent).setup().get()

    /** Waits for a showing alert dialog whose message contains [text]. */
    private fun awaitDialog(text: String): AlertDialog {
        // Takes the most recent alert that is still showing and whose message contains the text;
        // dialogs without a message view are skipped.
        fun find() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .lastOrNull { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.contains(text) == true }
        waitFor { find() != null }
        // find() is run again after the wait, so the dialog returned is the one showing at that
        // moment.
        return find()!!
    }

    /**
     * True when any captured log entry, under any tag, has exactly this message.
     */
    private fun logged(message: String) = ShadowLog.getLogs().any { it.msg == message }

    /** doAsync's pool threads all wait for work again (a thread still starting has no getTask frame yet). */
    private fun backgroundIdle() = Thread.getAllStackTraces().filterKeys { it.name == "doAsync" }.values
        .all { stack -> stack.any { it.methodName == "getTask" } }
}

/** Counts WebStorage.deleteAllData calls (Robolectric's own WebStorage shadow records nothing). */
@Implements(WebStorage::class)
class RecordingWebStorage {
    /**
     * Stands in for WebStorage.deleteAllData on every WebStorage instance while this shadow is
     * active.
     */
    @Implementation
    fun deleteAllData() {
        wiped++
    }

    companion object {
        /**
         * Counts wipes across all instances; LoginJobsTest zeroes it before each test.
         */
        var wiped = 0

        /**
         * Static getInstance is shadowed too and returns a new WebStorage built by reflection on
         * each call, so the app's wipe reaches the counting shadow above.
         */
        @JvmStatic
        @Implementation
        fun getInstance(): WebStorage = ReflectionHelpers.callConstructor(WebStorage::class.java)
    }
}
