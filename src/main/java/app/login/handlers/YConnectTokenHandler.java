/*
 * Completes the implicit-flow login callback. It reuses or creates the shared AuthSession and
 * parses the URI the activity was opened with into the session's response. It then stores the
 * access token with its lifetime, checks the ID token's claims against the session, fetches user
 * info with the token, and starts the user lookup by sub, reporting through the onNext and onError
 * consumers.
 */
package app.login.handlers;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.rx.api.BookSearchApi;

import app.oauth.AuthSession;
import app.oauth.client.AuthClient;
import app.oauth.model.AccessToken;
import app.oauth.model.AuthCodeResponse;
import app.oauth.model.AuthFailureException;
import app.oauth.model.AuthResponseParser;

import io.reactivex.functions.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

import jp.co.brivalor.bookshelf.activity.login.YConnectImplicitActivity;

import org.jetbrains.anko.AnkoAsyncContext;

/**
 * ログイン後のコールバックURIからトークンを取り出し、ユーザー情報のsubでユーザーを照会する。
 */
public final class YConnectTokenHandler extends Lambda<Unit> implements Function1<AnkoAsyncContext<YConnectImplicitActivity>, Unit> {
	public final YConnectImplicitActivity activity;
	public final Consumer onNext;
	public final Consumer onError;

	@Override
	public Unit invoke(AnkoAsyncContext<YConnectImplicitActivity> receiver) {
		try {
			Intrinsics.checkNotNullParameter(receiver, "$receiver");
			if (AuthSession.instance == null) {
				AuthSession.instance = new AuthSession();
			}
			final AuthSession session = AuthSession.instance;
			Intent intent = activity.getIntent();
			Intrinsics.checkNotNullExpressionValue(intent, "intent");
			Uri responseUri = intent.getData();
			// The activity must have been opened with a data URI; without one this throws.
			Intrinsics.checkNotNull(responseUri);
			String redirectUri = activity.getRedirectUri();
			// the state issued with this session's request; none when no request was started
			String requestState = session.request != null ? session.request.state : null;
			session.response = new AuthCodeResponse(responseUri, redirectUri, requestState);
			if (Arrays.asList("id_token token".split(" ", -1)).contains("token")) {
				AuthResponseParser response = session.response;
				String access_token = response.params.get("access_token");
				String expires_in = response.params.get("expires_in");
				if (access_token == null || expires_in == null) {
					Log.e(AuthCodeResponse.TAG, "No access_token or expires_in parameters.");
					throw new AuthFailureException("No access_token or expires_in parameters.", "");
				}
				// expires_in must be a decimal number, so "3600" gives 3600 and anything else
				// throws NumberFormatException.
				long expiresIn = Long.parseLong(expires_in);
				session.token = new AccessToken(access_token, expiresIn);
			}
			if (Arrays.asList("id_token token".split(" ", -1)).contains("id_token")) {
				String idToken = (String) session.response.params.get("id_token");
				if (idToken == null) {
					Log.e(AuthCodeResponse.TAG, "Not found id_token parameters.");
					throw new AuthFailureException("Not found id_token parameters.", "");
				}
				// Its claims must carry this request's nonce, name this app as the audience and be unexpired.
				// The signature is not checked: that needs the provider's published keys.
				JSONObject claims = new JSONObject(new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE), "UTF-8"));
				JSONArray audiences = claims.optJSONArray("aud");
				// aud may be a string or an array. ["app"] yields "app", but a two-element array
				// falls back to optString, which returns the array's JSON text and so fails the
				// clientId match.
				String audience = audiences != null && audiences.length() == 1 ? audiences.optString(0) : claims.optString("aud");
				// exp is in seconds and is scaled to milliseconds; a missing exp reads as 0 and is
				// rejected.
				if (!claims.optString("nonce").equals(session.nonce) || !audience.equals(session.request.clientId)
						|| claims.optLong("exp") * 1000 <= System.currentTimeMillis()) {
					Log.e(AuthCodeResponse.TAG, "Invalid id_token.");
					throw new AuthFailureException("Invalid id_token.", "");
				}
			}
			String accessToken = session.token.accessToken;
			AuthClient userInfo = new AuthClient(accessToken);
			userInfo.fetch("https://userinfo.yahooapis.jp/yconnect/v2/attribute", "GET");
			session.userInfo = userInfo;
			String sub = userInfo.sub;
			Intrinsics.checkNotNullExpressionValue(sub, "sub");

			// ユーザー情報のsubでユーザーを照会する
			Intrinsics.checkNotNullParameter(sub, "guid");
			Intrinsics.checkNotNullParameter(onNext, "onNext");
			Intrinsics.checkNotNullParameter(onError, "onError");
			// This only starts the lookup; its result arrives later through onNext or onError, not
			// through the return value.
			BookSearchApi.subscribe(BookSearchApi.apiService.fetchUser("abcd1234", sub), onNext, onError);
			return Unit.INSTANCE;
		} catch (Throwable thrown) {
			// The original throwable is rethrown unwrapped, including checked JSON and encoding
			// exceptions.
			throw sneakyThrow(thrown);
		}
	}

	public YConnectTokenHandler(YConnectImplicitActivity activity, Consumer onNext, Consumer onError) {
		super(1);
		this.activity = activity;
		this.onNext = onNext;
		this.onError = onError;
	}

	// 検査例外を宣言なしでそのまま送出する
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
