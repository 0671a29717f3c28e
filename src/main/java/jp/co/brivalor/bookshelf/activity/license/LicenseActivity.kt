/*
 * Shows a license page bundled in the app's assets inside a WebView, with an action-bar title and
 * an up arrow that simply closes the screen.
 */
package jp.co.brivalor.bookshelf.activity.license

import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import jp.co.brivalor.bookshelf.R

class LicenseActivity : AppCompatActivity() {
    private var webView: WebView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.activity_license)
        val actionBar = this.supportActionBar
        if (actionBar != null) {
            actionBar.title = "ライセンス"
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        webView = findViewById(R.id.webView)
        webView!!.loadUrl("file:///android_asset/licenses.html")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up closes this activity instead of starting a parent, returning to whichever screen
            // opened it.
            android.R.id.home -> {
                finish()
                return true
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
