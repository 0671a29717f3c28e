/*
 * Hosts the login flow in one container, choosing either the tutorial fragment or the login
 * fragment from values stored in AppPreferences. On tablets the user may rotate freely, while
 * phones are locked to portrait. The back button is ignored, so the user cannot leave login by
 * pressing back.
 */
package jp.co.brivalor.bookshelf.activity.login

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.login.fragment.LoginFragment
import app.login.fragment.LoginTutorialFragment
import app.state.AppContextHolder
import jp.co.brivalor.bookshelf.R
import app.prefs.AppPreferences

class LoginActivity : AppCompatActivity(), LoginTutorialFragment.OnFragmentInteractionListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val orientation = if (AppContextHolder.isTablet) {
            ActivityInfo.SCREEN_ORIENTATION_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // Set before inflating the layout so the first layout pass already uses the chosen
        // orientation.
        requestedOrientation = orientation

        setContentView(R.layout.activity_login)

        // The tutorial fragment is shown on first launch or when a token is stored
        val prefs = AppPreferences.preferences!!
        // A missing firstAppKey counts as true, so a fresh install always gets the tutorial; the
        // token check is only evaluated when that flag is false.
        val needTutorial = prefs.getBoolean("firstAppKey", true)
                || prefs.getString("userAuthTokenKey", null) != null

        val fragment: Fragment =
            if (needTutorial) LoginTutorialFragment() else LoginFragment()
        // replace swaps out any fragment already in the container, so running onCreate again after
        // recreation does not stack two fragments.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_content, fragment).commit()
    }

    /**
     * super is not called, so back presses on this screen do nothing.
     */
    override fun onBackPressed() {
        // 何もしない
    }

}
