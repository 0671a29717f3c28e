package app.browse.listeners;

import android.content.SharedPreferences;
import android.widget.SeekBar;

import app.bribemex.ReaderSetting;
import app.bribemex.ReaderView;
import app.prefs.AppPreferences;
import app.settings.BookReaderState;

import c.x.c.i_2;

import jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity;

public final class FontSizeSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final BookReaderState state;
    public final BrowseViewActivity activity;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        i_2.e(seekBar, "seekBar");
        if (!fromUser)return ;
        if(seekBar.getProgress() == state.settings.fontSize)   return;

        // 設定内部保持値
        ReaderSetting ss = state.settings;
        ss.fontSize = seekBar.getProgress();

        // 設定を保存して即時反映
        SharedPreferences preferences = AppPreferences.preferences;
        i_2.c(preferences);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("browseFontSizeKey", seekBar.getProgress());
        editor.apply();
        ReaderView readerView = activity.readerView;
        i_2.c(readerView);
        readerView.events.applySettings(state.settings);
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        i_2.e(seekBar, "seekBar");
    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        i_2.e(seekBar, "seekBar");
        ReaderView readerView = activity.readerView;
        i_2.c(readerView);
        ReaderView.Events events = readerView.events;
        BookReaderState readerState = activity.readerState;
        i_2.c(readerState);
        events.reloadAt(readerState.position);
    }

    public FontSizeSeekListener(BrowseViewActivity activity, BookReaderState state) {
        this.activity = activity;
        this.state = state;
    }
}
