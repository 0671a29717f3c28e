package jp.co.brivalor.bookshelf.activity.login

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.core.content.ContextCompat
import app.login.handlers.LoginErrorHandler
import app.login.handlers.LoginSuccessHandler
import app.login.handlers.YConnectTokenHandler
import app.common.shelf.core.activity.util.StringArrayUtil
import jp.co.brivalor.bookshelf.R
import org.jetbrains.anko.doAsync

/**
 * This class is an activity for authorization by implicit authorization flow.
 */
class YConnectImplicitActivity : Activity() {
    private fun getRedirectUri(): String {
        return getString(R.string.yahoo_scheme) + "://cb"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        val action = intent.action
        if (Intent.ACTION_VIEW == action) {
            handleRedirection()
        } else {
            startAuthorization()
        }
    }

    private fun startAuthorization() {
        if (i.a.c.a.a.j == null) {
            i.a.c.a.a.j = i.a.c.a.a()
        }
        val authSession = i.a.c.a.a.j
        val listPrompt = arrayOf("")
        val listScope = arrayOf("openid")
        val clientId = getString(R.string.yahoo_client_id)
        val redirectUri = getRedirectUri()
        val state = getString(R.string.yahoo_state)
        val nonce = getString(R.string.yahoo_nonce)

        // Create a request for implicit authorization flow.
        val request = i.a.c.a.b.c.c_2(
            "https://auth.login.yahoo.co.jp/yconnect/v2/authorization", clientId
        )
        authSession.f = request
        request.d = redirectUri
        request.f = state

        // Set optional elements.
        authSession.a = "touch"
        authSession.b = StringArrayUtil.join(listPrompt)
        authSession.f.g = StringArrayUtil.join(listScope)
        authSession.c = nonce
        authSession.d = "1"
        authSession.e = "3600"

        // Set response type.
        val requestClient = authSession.f
        requestClient.e = "id_token token"
        val display = authSession.a
        if (display != null) {
            requestClient.a("display", display)
        }
        authSession.f.a("prompt", authSession.b)
        val nonceValue = authSession.c
        if (nonceValue != null) {
            authSession.f.a("nonce", nonceValue)
        }
        val bail = authSession.d
        if (bail != null) {
            authSession.f.a("bail", bail)
        }
        val maxAge = authSession.e
        if (maxAge != null) {
            authSession.f.a("max_age", maxAge)
        }

        // Build the authorization URI.
        val builder = authSession.f
        val endpoint = Uri.parse(builder.b)
        builder.a.scheme(endpoint.scheme)
        builder.a.authority(endpoint.authority)
        builder.a.path(endpoint.path)
        builder.a.appendQueryParameter("client_id", builder.c)
        builder.a.appendQueryParameter("response_type", builder.e)
        builder.a.appendQueryParameter("state", builder.f)
        builder.a.appendQueryParameter("scope", builder.g)
        builder.a.appendQueryParameter("redirect_uri", builder.d)
        builder.a.build().toString()
        val uri = builder.a.build()

        var result = false // Result of the launches.
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
        val info = packageManager.resolveActivity(
            browserIntent, PackageManager.MATCH_DEFAULT_ONLY
        )
        var defaultBrowserPackageName: String? = null
        if (info != null) {
            defaultBrowserPackageName = info.activityInfo.packageName
        }
        var packageName: String? = null
        if (defaultBrowserPackageName != null) {
            val intentServices = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
            val resolveInfoList = packageManager.queryIntentServices(
                intentServices, 0
            )
            if (resolveInfoList != null) for (resolveInfo in resolveInfoList) {
                val serviceInfo = resolveInfo.serviceInfo
                if (serviceInfo != null && defaultBrowserPackageName == serviceInfo.packageName) {
                    packageName = serviceInfo.packageName
                    break
                }
            }
        }
        if (packageName != null) {
            val intentActivity = CustomTabsIntent.Builder().build().intent
            intentActivity.setPackage(packageName)
            intentActivity.data = uri
            ContextCompat.startActivity(this, intentActivity, null)
            result = true
        }
        if (!result) {
            val intentActivity = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intentActivity)
        }
        finish()
    }

    private fun handleRedirection() {
        doAsync(
            task = YConnectTokenHandler(
                this, LoginSuccessHandler(this), LoginErrorHandler(this)
            )
        )
    }
}
