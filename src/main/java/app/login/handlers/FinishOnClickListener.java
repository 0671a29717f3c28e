/*
 * Dialog button handler that closes the given login activity, whichever button was pressed.
 */
package app.login.handlers;

import android.content.DialogInterface;

import jp.co.brivalor.bookshelf.activity.login.YConnectImplicitActivity;

public final class FinishOnClickListener implements DialogInterface.OnClickListener {
	public final YConnectImplicitActivity activity;

	public FinishOnClickListener(YConnectImplicitActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
