/*
 * Handles a failed login. It prints the error to standard output and shows a dialog whose only
 * button closes the login activity through FinishOnClickListener.
 */
package app.login.handlers;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.functions.Consumer;

import java.util.Objects;

import jp.co.brivalor.bookshelf.activity.login.YConnectImplicitActivity;

public final class LoginErrorHandler implements Consumer<Object> {
	public final YConnectImplicitActivity activity;
	@Override
	public void accept(Object throwable) {
		System.out.println("onError(): " + throwable);
		// A null activity fails here, before the dialog builder is created.
		Objects.requireNonNull(activity);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("エラー");
		builder.setMessage("ログインに失敗しました。");
		builder.setPositiveButton("閉じる", new FinishOnClickListener(activity));
		builder.show();
	}

	public LoginErrorHandler(YConnectImplicitActivity activity) {
		this.activity = activity;
	}
}
