package app.login.handlers;

import c.x.c.i_2;

import jp.co.brivalor.bookshelf.activity.login.YConnectImplicitActivity;
import jp.co.brivalor.bookshelf.activity.main.MainActivity;
import jp.co.brivalor.bookshelf.model.user.User;

public final class LoginSuccessHandler<T> implements g.a.l.b_2 {
	public final YConnectImplicitActivity activity;

	@Override
	public void a(Object result) {
		User user = (User) result;
		boolean isCurrentUser = user.isCurrentUser();
		i_2.d(user, "user");
		if (isCurrentUser) MainActivity.startForCurrentUser(user, activity);
		else MainActivity.startForOtherUser(user, activity);
	}

	public LoginSuccessHandler(YConnectImplicitActivity activity) {
		this.activity = activity;
	}
}
