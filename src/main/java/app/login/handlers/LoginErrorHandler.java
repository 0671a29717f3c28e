package app.login.handlers;

import androidx.appcompat.app.AlertController;

import f.b.c.f_2;

import java.util.Objects;

import jp.co.brivalor.bookshelf.activity.login.YConnectImplicitActivity;

public final class LoginErrorHandler<T> implements g.a.l.b_2 {
	public final YConnectImplicitActivity activity;
	@Override
	public void a(Object throwable) {
		System.out.println((Object) ("onError(): " + (Throwable) throwable));
		YConnectImplicitActivity activity = this.activity;
		Objects.requireNonNull(activity);
		f_2.a builder = new f_2.a(activity);
		AlertController.AlertParams params = builder.a;
		params.d = "エラー";
		params.f = "ログインに失敗しました。";
		FinishOnClickListener finishOnClickListener = new FinishOnClickListener(activity);
		params.g = "閉じる";
		params.h = finishOnClickListener;
		builder.b();
	}

	public LoginErrorHandler(YConnectImplicitActivity activity) {
		this.activity = activity;
	}
}
