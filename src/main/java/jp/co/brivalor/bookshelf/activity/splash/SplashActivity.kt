/*
 * Shows the splash layout for half a second, then opens MainActivity. onCreate sets the
 * orientation and content, then posts startMainRunnable on handler with a 500 ms delay. onStop
 * removes that pending post, so leaving the screen before the delay ends cancels the launch.
 */
package jp.co.brivalor.bookshelf.activity.splash

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import app.state.AppContextHolder
import jp.co.brivalor.bookshelf.R
import jp.co.brivalor.bookshelf.activity.main.MainActivity

class SplashActivity : AppCompatActivity() {

    private val handler = Handler()
    /**
     * Calling finish() after startActivity means Back from MainActivity does not lead to the
     * splash screen again.
     */
    private val startMainRunnable = object: Runnable {
        override fun run() {
            val mainIntent = Intent(application, MainActivity::class.java)
            startActivity(mainIntent)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // large screens follow the user's rotation, others stay portrait
        requestedOrientation = if (AppContextHolder.isTablet) {
            ActivityInfo.SCREEN_ORIENTATION_USER
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.activity_splash)
        handler.postDelayed(startMainRunnable, 500)
    }

    override fun onStop() {
        super.onStop()
        handler.removeCallbacks(startMainRunnable)
    }
}
