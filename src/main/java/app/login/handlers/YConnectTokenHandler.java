package app.login.handlers;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import c.r;
import c.x.b.l_2;
import c.x.c.i_2;
import c.x.c.j_2;

import app.rx.api.BookSearchApi;

import app.oauth.model.e_2;

import java.util.Arrays;
import java.util.Objects;

import jp.co.brivalor.bookshelf.R;
import jp.co.brivalor.bookshelf.activity.login.YConnectImplicitActivity;

/**
 * ログイン後のコールバックURIからトークンを取り出し、ユーザー情報のsubでユーザーを照会する。
 */
public final class YConnectTokenHandler extends j_2 implements l_2<n.a.a.a<YConnectImplicitActivity>, r> {
	public final YConnectImplicitActivity activity;
	public final g.a.l.b_2 onNext;
	public final g.a.l.b_2 onError;

	@Override
	public Object c(Object receiver) {
		try {
			i_2.e((n.a.a.a) receiver, "$receiver");
			if (i.a.c.a.a.j == null) {
				i.a.c.a.a.j = new i.a.c.a.a();
			}
			final i.a.c.a.a yconnect = i.a.c.a.a.j;
			Intent intent = activity.getIntent();
			i_2.d(intent, "intent");
			Uri data = intent.getData();
			i_2.c(data);
			String redirectUri = activity.getRedirectUri();
			String string = activity.getString(R.string.yahoo_state);
			i_2.d(string, "getString(R.string.yahoo_state)");
			Objects.requireNonNull(yconnect);
			yconnect.g = new e_2(data, redirectUri, string);
			if (Arrays.asList("id_token token".split(" ", -1)).contains("token")) {
				i.a.c.a.b.c.a response = yconnect.g;
				String access_token = response.b.get("access_token");
				String expires_in = response.b.get("expires_in");
				if (access_token == null || expires_in == null) {
					Log.e(e_2.d, "No access_token or expires_in parameters.");
					throw new i.a.c.a.b.c.b_2("No access_token or expires_in parameters.", "");
				}
				long expiresIn = Long.parseLong(expires_in);
				yconnect.h = new i.a.c.a.b.c.d(access_token, expiresIn);
			}
			if (Arrays.asList("id_token token".split(" ", -1)).contains("id_token")) {
				String idToken = (String) yconnect.g.b.get("id_token");
				if (idToken == null) {
					Log.e(e_2.d, "Not found id_token parameters.");
					throw new i.a.c.a.b.c.b_2("Not found id_token parameters.", "");
				}
			}
			i_2.d(yconnect, "yconnect");
			String access = yconnect.h.a_4;
			i.a.c.a.b.d.a userInfoRequest = new i.a.c.a.b.d.a(access);
			userInfoRequest.a("https://userinfo.yahooapis.jp/yconnect/v2/attribute", "GET");
			i.a.c.a.b.d.b_2 userInfo = userInfoRequest.g;
			yconnect.i = userInfo;
			i_2.d(userInfo, "userInfoObject");
			String sub = userInfo.b;
			BookSearchApi api = BookSearchApi.INSTANCE;
			i_2.d(sub, "sub");

			// ユーザー情報のsubでユーザーを照会する
			g.a.l.b_2 onNext = this.onNext;
			g.a.l.b_2 onError = this.onError;
			i_2.e(sub, "guid");
			i_2.e(onNext, "onNext");
			i_2.e(onError, "onError");
			api.subscribe(BookSearchApi.QueryBuilder.fetchUser("abcd1234", sub), onNext, onError);
			return r.a;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public YConnectTokenHandler(YConnectImplicitActivity activity, g.a.l.b_2 onNext, g.a.l.b_2 onError) {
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
