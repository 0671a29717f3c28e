/*
 * Reacts to the effect radio group. It turns the checked button into a boolean, writes it into the
 * shared reader settings, saves it under browseEffectKey and sends the whole settings object to
 * the reader view's script bridge so it applies at once. The preferences and the activity's reader
 * view must already exist, or the null checks throw.
 */
package app.browse.listeners;

import android.content.SharedPreferences;
import android.widget.RadioGroup;

import app.bribemex.ReaderView;
import app.prefs.AppPreferences;
import app.settings.BookReaderState;

import kotlin.jvm.internal.Intrinsics;

import jp.co.brivalor.bookshelf.R;
import jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity;

public final class EffectToggleListener implements RadioGroup.OnCheckedChangeListener {
    public final BookReaderState state;
    public final BrowseViewActivity activity;

    @Override
	public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any other id means off, including -1 when the group is cleared.
        boolean effectOn = (checkedId == R.id.rb_effect_on);
        // 設定内部保持値
        state.settings.useEffect = effectOn;

        // 設定を保存して即時反映
        SharedPreferences preferences = AppPreferences.preferences;
        Intrinsics.checkNotNull(preferences);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("browseEffectKey", effectOn);
        editor.apply();
        ReaderView readerView = activity.readerView;
        Intrinsics.checkNotNull(readerView);
        readerView.scriptBridge.updateSetting(state.settings);
    }

    public EffectToggleListener(BrowseViewActivity activity, BookReaderState state) {
        this.activity = activity;
        this.state = state;
    }
}
