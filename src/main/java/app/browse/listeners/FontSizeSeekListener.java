/*
 * Drives the font size seek bar. On each user move it copies the bar's progress into the shared
 * reader settings, saves it under browseFontSizeKey and sends the settings to the reader view's
 * script bridge. When the drag ends it asks the bridge to show the stored reading progress again.
 * The preferences, the reader view and the activity's reader state must be set before these
 * callbacks fire.
 */
package app.browse.listeners;

import android.content.SharedPreferences;
import android.widget.SeekBar;

import app.bribemex.ReaderSetting;
import app.bribemex.ReaderView;
import app.prefs.AppPreferences;
import app.settings.BookReaderState;

import kotlin.jvm.internal.Intrinsics;

import jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity;

public final class FontSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final BookReaderState state;
    public final BrowseViewActivity activity;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Intrinsics.checkNotNullParameter(seekBar, "seekBar");
        // Position changes made from code are ignored, so setting the bar programmatically never
        // writes back.
        if (!fromUser)return ;
        // A repeated value, for example 12 followed by 12, skips both the save and the bridge
        // call.
        if(seekBar.getProgress() == state.settings.fontSize)   return;

        // 設定内部保持値
        ReaderSetting settings = state.settings;
        settings.fontSize = seekBar.getProgress();

        // 設定を保存して即時反映
        SharedPreferences preferences = AppPreferences.preferences;
        Intrinsics.checkNotNull(preferences);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("browseFontSizeKey", seekBar.getProgress());
        editor.apply();
        ReaderView readerView = activity.readerView;
        Intrinsics.checkNotNull(readerView);
        readerView.scriptBridge.updateSetting(state.settings);
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Intrinsics.checkNotNullParameter(seekBar, "seekBar");
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Intrinsics.checkNotNullParameter(seekBar, "seekBar");
        ReaderView readerView = activity.readerView;
        Intrinsics.checkNotNull(readerView);
        ReaderView.ScriptBridge scriptBridge = readerView.scriptBridge;
        // This reads the activity's current reader state, not the state field passed to the
        // constructor.
        BookReaderState readerState = activity.readerState;
        Intrinsics.checkNotNull(readerState);
        scriptBridge.showPage(readerState.progress);
    }

    public FontSizeSeekListener(BrowseViewActivity activity, BookReaderState state) {
        this.activity = activity;
        this.state = state;
    }
}
