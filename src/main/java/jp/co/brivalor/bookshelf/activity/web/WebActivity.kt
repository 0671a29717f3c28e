/*
 * Shows one web page chosen by the launching intent. The "title" extra becomes the action bar
 * title, and the "url" extra is loaded into webView with JavaScript, zoom, wide viewport and DOM
 * storage turned on. The action bar's up arrow just finishes the activity.
 */
package jp.co.brivalor.bookshelf.activity.web

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import jp.co.brivalor.bookshelf.R

class WebActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        supportActionBar?.apply {
            title = intent.getStringExtra("title")
            setDisplayHomeAsUpEnabled(true)
        }

        // Without a "url" extra the method stops here, so the title is set but the WebView stays
        // empty.
        val url = intent.getStringExtra("url") ?: return

        findViewById<WebView>(R.id.webView).apply {
            settings.apply {
                javaScriptEnabled = true
                setSupportZoom(true)
                loadWithOverviewMode = true
                useWideViewPort = true
                domStorageEnabled = true
            }
            loadUrl(url)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
