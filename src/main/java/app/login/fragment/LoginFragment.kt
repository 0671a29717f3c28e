/*
 * Logs a user in with email and password, or starts YConnectImplicitActivity from a second button.
 * The login button shows the progress bar, hashes the password with a fixed salt, and sends the
 * request through BookSearchApi.subscribe with two callbacks built once in onViewCreated. On
 * success the bar is hidden and, chosen by isCurrentUser, the login is either saved or a
 * previous-user warning is shown; on failure the bar is hidden and an error dialog appears.
 */
package app.login.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.rx.api.BookSearchApi
import io.reactivex.functions.Consumer
import jp.co.brivalor.bookshelf.R
import jp.co.brivalor.bookshelf.activity.login.YConnectImplicitActivity
import jp.co.brivalor.bookshelf.activity.main.MainActivity
import jp.co.brivalor.bookshelf.model.user.User
import java.security.MessageDigest
import org.jetbrains.anko.sdk27.coroutines.onClick

class LoginFragment : Fragment() {
    /**
     * Appended after the password before hashing, so changing it changes every hash sent with a
     * login request.
     */
    private val passwordSalt = "PASSWORD_SALT"
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        //BookSearchApiでログインする
        val onSuccess = Consumer<Any?> { result: Any? ->
            val user = result as User
            // Once the screen is left or rotated, its view or activity is gone: nothing to show the result on.
            if (view == null || activity == null) return@Consumer
            val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.INVISIBLE
            if (user.isCurrentUser()) {
                MainActivity.saveLogin(user, this.activity!!)
            } else {
                MainActivity.showPreviousUserWarning(user, this.activity!!)
            }
        }
        val onError = Consumer<Any?> { t: Any? ->
            println("onError(): $t")
            // As on success: nothing to show once the view or activity is gone.
            if (view == null || activity == null) return@Consumer
            val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.GONE
            AlertDialog.Builder(this.activity!!)
                .setTitle("エラー")
                .setMessage("ログインに失敗しました。")
                .setPositiveButton("閉じる") { _, _ -> }
                .show()
        }
        requireView().findViewById<Button>(R.id.login_button).onClick {
            val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.VISIBLE
            //パスワードをハッシュ化する
            val password = requireView().findViewById<EditText>(R.id.password).text.toString()
            val email = requireView().findViewById<EditText>(R.id.email).text.toString()
            // With password "pw" the hashed text is "pw" followed by passwordSalt; an empty
            // password hashes the salt alone.
            val saltedPassword = "$password$passwordSalt"
            val bytes = saltedPassword.toByteArray()
            // SHA-256 of the UTF-8 bytes gives 32 bytes, each formatted as two lowercase hex
            // digits, so the result is always 64 characters; a byte of -1 formats as "ff".
            val hexPassword = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
                "%02x".format(it)
            }

            val loginRequest = BookSearchApi.apiService.login("abcd1234", email, hexPassword)
            // Both callbacks hide the progress bar shown above, the error one with GONE rather
            // than INVISIBLE.
            BookSearchApi.subscribe(loginRequest, onSuccess, onError)
        }
        requireView().findViewById<ImageButton>(R.id.yconnect_button).onClick {
            startActivity(Intent(activity, YConnectImplicitActivity::class.java))
        }
    }

    companion object {
        const val ZERO_FLAGS = 0x00000000
    }
}
