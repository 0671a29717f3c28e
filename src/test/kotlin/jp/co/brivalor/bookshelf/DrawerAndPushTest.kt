/*
 * Drives the main screen's drawer, its logout and the push-message path under Robolectric, against
 * the server that TestSupport.server() starts. Each test first resets the shared app state. The
 * drawer and logout tests reach a logged-in MainActivity through startShelf. startShelf logs in
 * over the API, saves that login from a LoginActivity, then builds MainActivity from the intent
 * the save started. tap fires one menu item and consumes the activity it started, so each
 * assertion sees only that item's launch. The push test runs WorkManager on a synchronous
 * executor, so the worker's final state can be read as soon as the service has handled the
 * message.
 */
package jp.co.brivalor.bookshelf

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.bribemex.BookDownloader
import app.bribemex.ReaderView
import app.prefs.AppPreferences
import app.rx.api.BookSearchApi
import app.state.UserDataHolder
import com.google.android.material.navigation.NavigationView
import jp.co.brivalor.bookshelf.activity.license.LicenseActivity
import jp.co.brivalor.bookshelf.activity.login.LoginActivity
import jp.co.brivalor.bookshelf.activity.main.MainActivity
import jp.co.brivalor.bookshelf.activity.web.WebActivity
import jp.co.brivalor.bookshelf.firebase.MyFirebaseMessagingService
import jp.co.brivalor.bookshelf.work.MyWorker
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import retrofit2.HttpException
import standin.StandInServer

/** J14 (drawer items, logout) and J15 (push message -> MyWorker, tokens logged). */
@RunWith(RobolectricTestRunner::class)
class DrawerAndPushTest {

    /**
     * The first account StandInServer knows; its email, id and password are compared against what
     * the screens show and send.
     */
    private val hanako = StandInServer.ACCOUNTS[0]

    @Before
    fun reset() = TestSupport.resetAppState()

    /** Logged in from the login screen (which opens MainActivity), the core update declined, so the bundled
     *  core is installed. */
    private fun startShelf(): MainActivity {
        TestSupport.server()
        // blockingFirst waits for the login answer on the test thread, so the user is in hand
        // before any activity is built.
        val user = BookSearchApi.apiService.login("abcd1234", hanako.email(), TestSupport.passwordHash(hanako.password()))
            .blockingFirst()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // Saving the login starts MainActivity from the login screen; that started intent is what
        // the next line builds MainActivity with.
        MainActivity.saveLogin(user, login)
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
        // The core update is declined, so start-up installs the bundled core; the wait below holds
        // until a cached core version exists.
        TestSupport.answerCoreDialog()
        TestSupport.waitFor { ReaderView.getCachedVersion(main).isNotEmpty() }
        // Start-up also asked for storage permission; clearing the queue keeps that request out of
        // tap's return value.
        shadowOf(main).clearNextStartedActivities() // the storage permission request
        return main
    }

    /** Taps a drawer item the way the NavigationView does and returns the activity it started, if any. */
    private fun tap(main: MainActivity, id: Int): Intent? {
        // Runs the item as a NavigationView selection does, flags 0, so the activity's own drawer
        // handler answers it.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        // nextStartedActivity removes the intent it returns, so a later tap never sees this item's
        // launch; it is null when the item only shows a dialog.
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun drawerItemsOpenTheirScreens() {
        val main = startShelf()
        // The three web pages of the drawer, each with the action-bar title its WebActivity must
        // show.
        val pages = mapOf(R.id.nav_help to "ヘルプ", R.id.nav_q_and_a to "よくある質問", R.id.nav_tos to "利用規約")
        for ((id, title) in pages) {
            val intent = tap(main, id)!!
            val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
            val view = web.findViewById<WebView>(R.id.webView)
            // WebActivity must load exactly the url extra the drawer put in the intent.
            assertEquals(intent.getStringExtra("url"), shadowOf(view).lastLoadedUrl)
            assertTrue(shadowOf(view).lastLoadedUrl.startsWith("https://www.ebook-service.example/help/"))
            assertTrue(view.settings.javaScriptEnabled)
            assertEquals(title, web.supportActionBar!!.title)
            // The home (up) button finishes the page, so the loop can go on to the next item from
            // the same MainActivity.
            web.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
            assertTrue(web.isFinishing)
        }

        // The license page reads a bundled asset rather than the web; the asset must exist and
        // have text.
        val license = Robolectric.buildActivity(LicenseActivity::class.java, tap(main, R.id.nav_license)).setup().get()
        assertEquals("file:///android_asset/licenses.html",
            shadowOf(license.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertTrue(license.assets.open("licenses.html").reader().readText().isNotBlank())

        val chooser = tap(main, R.id.nav_contact)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT, so the mail is checked
        // there.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        // The mail body carries the logged-in user's id in parentheses.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("(" + hanako.id() + ")"))

        // The app item starts nothing and shows an info dialog; its message must contain one
        // version string and end with another.
        assertNull(tap(main, R.id.nav_app))
        val info = ShadowDialog.getLatestDialog() as AlertDialog
        val message = info.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.contains("ver22.0.0") && message.endsWith("ver1.0"))

        // harlequin opens the login screen as a new activity.
        assertEquals(LoginActivity::class.java.name, tap(main, R.id.harlequin)!!.component!!.className)
    }

    @Test
    fun logoutEndsTheSession() {
        val main = startShelf()
        // Read before logout, so that after logout the same token can be shown to be refused by
        // the server.
        val token = UserDataHolder.userData!!.token!!
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        assertEquals(hanako.email(), menu.findItem(R.id.nav_account).title)
        // A download task registered under key "b1" stands for a download still in flight; logout
        // must cancel it.
        val running = main.bookDownloader.BookDownloadTask(main)
        BookDownloader.tasksByKey["b1"] = running

        // The account item starts nothing by itself; it shows a confirmation dialog whose positive
        // button performs the logout.
        assertNull(tap(main, R.id.nav_account))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the logout's posted work before anything is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // The disposable of the logout request, captured so the test can wait below until that
        // request has completed.
        val logoutCall = BookSearchApi.searchDisposable!!

        assertNull(UserDataHolder.userData)
        // Every stored login key must be removed, not just emptied.
        for (key in listOf("userNameKey", "userEmailKey", "userAuthTokenKey", "planIdKey", "planNameKey")) {
            assertFalse(key, AppPreferences.preferences!!.contains(key))
        }
        assertTrue(running.cancelled)
        assertTrue(main.failedBooks.isEmpty() && main.downloadList.isEmpty())
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // the stand-in revoked the token: a search with it is refused
        TestSupport.waitFor { logoutCall.isDisposed }
        // runCatching keeps the HttpException, so its status code can be checked as 401.
        val refused = runCatching {
            BookSearchApi.apiService.searchPurchasedBooks(mapOf("token" to token)).blockingFirst()
        }.exceptionOrNull()
        assertEquals(401, (refused as HttpException).code())
    }

    @Test
    fun pushMessageRunsMyWorkerAndTokensAreLogged() {
        val app = TestSupport.app()
        // The synchronous executor makes enqueued work run during the enqueue call, so the
        // WorkInfo below is already final.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())

        // A message with a sender and a data entry, delivered to the messaging service as a start
        // command.
        val message = Intent(app, MyFirebaseMessagingService::class.java)
            .putExtras(Bundle().apply { putString("from", "sender-1"); putString("news", "new books") })
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java, message).create()
            .startCommand(0, 1).get()
        // WorkManager tags each request with the worker's class name, so this finds every MyWorker
        // run; exactly one must exist, and it must have succeeded.
        val runs = WorkManager.getInstance(app).getWorkInfosByTag(MyWorker::class.java.name).get()
        assertEquals(1, runs.size)
        assertEquals(WorkInfo.State.SUCCEEDED, runs[0].state)
        assertTrue(ShadowLog.getLogsForTag("MyWorker").isNotEmpty())

        // A new token is only logged, with the token in the message text.
        service.onNewToken("token-7")
        assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").any { it.msg == "Refreshed token: token-7" })

        TestSupport.server()
        // Starting MainActivity fetches the registration token in the background; single() also
        // asserts it is logged exactly once.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        TestSupport.waitFor { ShadowLog.getLogsForTag("FCM").isNotEmpty() }
        assertEquals("FCM registration token received", ShadowLog.getLogsForTag("FCM").single().msg)
    }
}
