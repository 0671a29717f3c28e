/*
 * Runs in one of two modes, chosen by the intent action. On a normal launch it builds an
 * authorization URL with random state and nonce values, opens it in a browser, and finishes at
 * once. When reopened with ACTION_VIEW, it hands the incoming intent to YConnectTokenHandler on a
 * background thread, with success and error handlers bound to this activity. The request and its
 * options are kept in the shared AuthSession.instance rather than in the activity, so they outlive
 * the finish() that ends the first launch.
 */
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
import app.oauth.AuthSession
import app.oauth.model.AuthRequestBuilder
import jp.co.brivalor.bookshelf.R
import org.jetbrains.anko.doAsync
import java.util.UUID

/**
 * This class is an activity for authorization by implicit authorization flow.
 */
class YConnectImplicitActivity : Activity() {
    /**
     * Built from the app's own scheme resource; the same string goes into request.redirectUri and
     * the redirect_uri query parameter.
     */
    fun getRedirectUri(): String {
        return getString(R.string.yahoo_scheme) + "://cb"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val action = intent.action
        // Only ACTION_VIEW is treated as the return from the browser; any other action, including
        // null, starts a new authorization.
        if (Intent.ACTION_VIEW == action) {
            handleRedirection()
        } else {
            startAuthorization()
        }
    }

    private fun startAuthorization() {
        // Created lazily and then reused, so fields left from an earlier attempt stay until they
        // are overwritten below.
        if (AuthSession.instance == null) {
            AuthSession.instance = AuthSession()
        }
        val authSession = AuthSession.instance
        val prompts = arrayOf("")
        val scopes = arrayOf("openid")
        val clientId = getString(R.string.yahoo_client_id)
        val redirectUri = getRedirectUri()
        // Both values are fresh random UUIDs on every attempt, so a response can be matched only
        // to the latest request.
        val state = UUID.randomUUID().toString()
        val nonce = UUID.randomUUID().toString()

        // Create a request for implicit authorization flow.
        val request = AuthRequestBuilder(
            clientId, redirectUri
        )
        // The session holds the same request object, so the changes below are also visible through
        // authSession.request.
        authSession.request = request
        request.redirectUri = redirectUri
        request.state = state

        // Set optional elements.
        authSession.display = "touch"
        authSession.prompt = StringArrayUtil.join(prompts)
        authSession.request.scope = StringArrayUtil.join(scopes)
        authSession.nonce = nonce
        authSession.bail = "1"
        authSession.maxAge = "3600"

        // Set response type.
        request.responseType = "id_token token"
        // Each optional value is copied into the request only when non-null;
        // appendParameterIfAbsent keeps any value already present under that name.
        val display = authSession.display
        if (display != null) {
            request.appendParameterIfAbsent("display", display)
        }
        authSession.request.appendParameterIfAbsent("prompt", authSession.prompt)
        val nonceValue = authSession.nonce
        if (nonceValue != null) {
            authSession.request.appendParameterIfAbsent("nonce", nonceValue)
        }
        val bail = authSession.bail
        if (bail != null) {
            authSession.request.appendParameterIfAbsent("bail", bail)
        }
        val maxAge = authSession.maxAge
        if (maxAge != null) {
            authSession.request.appendParameterIfAbsent("max_age", maxAge)
        }

        // Build the authorization URI.
        val endpoint = Uri.parse("https://auth.login.yahoo.co.jp/yconnect/v2/authorization")
        // The endpoint's scheme, authority and path are copied into the builder, and the required
        // OAuth parameters are then appended as query parameters.
        request.uriBuilder.scheme(endpoint.scheme)
        request.uriBuilder.authority(endpoint.authority)
        request.uriBuilder.path(endpoint.path)
        request.uriBuilder.appendQueryParameter("client_id", request.clientId)
        request.uriBuilder.appendQueryParameter("response_type", request.responseType)
        request.uriBuilder.appendQueryParameter("state", request.state)
        request.uriBuilder.appendQueryParameter("scope", request.scope)
        request.uriBuilder.appendQueryParameter("redirect_uri", request.redirectUri)
        request.uriBuilder.build().toString()
        val uri = request.uriBuilder.build()

        var launched = false // Result of the launches.
        // Resolving a bare https view intent finds the user's default browser package; it is null
        // when no default is set.
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("https://"))
        val browserInfo = packageManager.resolveActivity(
            browserIntent, PackageManager.MATCH_DEFAULT_ONLY
        )
        var defaultBrowserPackageName: String? = null
        if (browserInfo != null) {
            defaultBrowserPackageName = browserInfo.activityInfo.packageName
        }
        var customTabsPackage: String? = null
        // Looks for a Custom Tabs service from that same default-browser package, so a custom tab
        // opens in the user's usual browser rather than in another one.
        if (defaultBrowserPackageName != null) {
            val serviceIntent = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
            val resolveInfoList = packageManager.queryIntentServices(
                serviceIntent, 0
            )
            if (resolveInfoList != null) for (resolveInfo in resolveInfoList) {
                val serviceInfo = resolveInfo.serviceInfo
                if (serviceInfo != null && defaultBrowserPackageName == serviceInfo.packageName) {
                    customTabsPackage = serviceInfo.packageName
                    break
                }
            }
        }
        if (customTabsPackage != null) {
            val customTabsIntent = CustomTabsIntent.Builder().build().intent
            customTabsIntent.setPackage(customTabsPackage)
            customTabsIntent.data = uri
            ContextCompat.startActivity(this, customTabsIntent, null)
            launched = true
        }
        // Without a matching Custom Tabs service, a plain ACTION_VIEW lets the system pick the app
        // that opens the URL.
        if (!launched) {
            val viewIntent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(viewIntent)
        }
        // Always finishes, so this instance does not stay on the back stack; the redirect arrives
        // in a new instance through the ACTION_VIEW path.
        finish()
    }

    private fun handleRedirection() {
        // Anko's doAsync runs the handler off the main thread; the success and error handlers
        // receive this activity so they can act on it.
        doAsync(
            task = YConnectTokenHandler(
                this, LoginSuccessHandler(this), LoginErrorHandler(this)
            )
        )
    }
}
