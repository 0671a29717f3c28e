package jp.co.brivalor.bookshelf

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import app.bribemex.BookDownloader
import app.bribemex.ReaderView
import app.realm.model.RealmEntity
import app.rx.api.BookSearchApi
import app.state.AppGlobals
import app.state.BinContentCache
import app.state.BookmarkStore
import app.state.UserDataHolder
import app.ui.bookshelf.cache.BookCacheAll
import app.ui.bookshelf.cache.BookCacheRecent
import com.squareup.picasso.PicassoProvider
import io.realm.Realm
import jp.co.brivalor.bookshelf.activity.login.LoginActivity
import jp.co.brivalor.bookshelf.activity.main.MainActivity
import jp.co.brivalor.bookshelf.application.BookApplication
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.security.MessageDigest

/** Shared test setup: the app's static state back to a fresh start, the stand-in servers, waiting, logging in. */
object TestSupport {

    /** Robolectric keeps static fields between tests in one sandbox; a fresh start has none of them set. */
    fun resetAppState() {
        UserDataHolder.userData = null
        MainActivity.pageFragments = null
        MainActivity.instance = null
        MainActivity.loggedInRestart = false
        BookDownloader.tasksByKey.clear()
        AppGlobals.currentBook = null
        AppGlobals.readerConfig = null
        BinContentCache.contents.clear()
        BookmarkStore.bookmarks = ArrayList()
        BookCacheRecent.INSTANCE.clearBooks()
        BookCacheAll.INSTANCE.clearBooks()
        ReaderView.basePath = ""   // set once from the files folder, which is new in every test
        // Every RealmEntity row is deleted inside one write transaction. getDefaultInstance throws
        // unless Realm.init or setDefaultConfiguration has already run.
        Realm.getDefaultInstance().executeTransaction { it.where(RealmEntity::class.java).findAll().deleteAllFromRealm() }
        // the manifest declares Picasso's provider, but Robolectric installs no content provider by itself
        Robolectric.setupContentProvider(PicassoProvider::class.java, "jp.co.brivalor.bookshelf.com.squareup.picasso")
    }

    fun app(): BookApplication = ApplicationProvider.getApplicationContext()

    fun server(): StandInServer = StandInServer.start()

    /** Runs the main looper until [done] holds, letting background work (network, downloads) finish meanwhile. */
    fun waitFor(timeoutMs: Long = 20000, done: () -> Boolean) {
        // The deadline is fixed once, so timeoutMs bounds the whole wait rather than each round;
        // by default it is 20000 ms.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // idle() runs every task already due on the main looper, including results that
            // background threads have posted back.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // check throws IllegalStateException with "timed out" once the deadline passes. done()
            // has still been tried once more after the last idle.
            check(System.currentTimeMillis() < end) { "timed out" }
            // The 20 ms pause gives the other threads time to make progress before the next round.
            Thread.sleep(20)
        }
    }

    /** Answers MainActivity's reader-core update dialog; キャンセル (the default) installs the bundled core. */
    fun answerCoreDialog(which: Int = DialogInterface.BUTTON_NEGATIVE) {
        // The click waits until the latest dialog is an AlertDialog; until then the wait goes on,
        // up to the timeout.
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    }

    /** The password hash LoginFragment sends: SHA-256 hex of password + salt. */
    fun passwordHash(password: String): String =
        MessageDigest.getInstance("SHA-256").digest((password + "PASSWORD_SALT").toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Logs [account] in through the book API and stores it as the login screen does (MainActivity.saveLogin). */
    fun logIn(account: StandInServer.Account) {
        server()
        // blockingFirst waits for the login call's first value and rethrows the call's error if it
        // fails.
        val user = BookSearchApi.apiService.login("abcd1234", account.email(), passwordHash(account.password()))
            .blockingFirst()
        // The login activity is only constructed, not set up, before it is handed to saveLogin.
        MainActivity.saveLogin(user, Robolectric.buildActivity(LoginActivity::class.java).get())
    }
}
