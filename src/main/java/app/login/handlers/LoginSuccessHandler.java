/*
 * Receives the looked-up user after login and either saves the login or shows the previous-user
 * warning, depending on whether that user reports being the current one.
 */
package app.login.handlers;

import io.reactivex.functions.Consumer;

import jp.co.brivalor.bookshelf.activity.login.YConnectImplicitActivity;
import jp.co.brivalor.bookshelf.activity.main.MainActivity;
import jp.co.brivalor.bookshelf.model.user.User;

public final class LoginSuccessHandler implements Consumer<Object> {
	public final YConnectImplicitActivity activity;

	@Override
	public void accept(Object result) {
		// The result must be a User; anything else throws ClassCastException.
		User user = (User) result;
		boolean isCurrentUser = user.isCurrentUser();
		if (isCurrentUser) MainActivity.saveLogin(user, activity);
		else MainActivity.showPreviousUserWarning(user, activity);
	}

	public LoginSuccessHandler(YConnectImplicitActivity activity) {
		this.activity = activity;
	}
}
