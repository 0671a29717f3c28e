/*
 * Connects the page slider to the reader. Dragging stores the slider position in
 * readerState.progress as a fraction, and releasing the slider asks the reader to show that
 * fraction.
 */
package app.browse.listeners;

import android.widget.SeekBar;

import app.settings.BookReaderState;
import app.bribemex.ReaderView;

import kotlin.jvm.internal.Intrinsics;

import jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final BrowseViewActivity activity;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        Intrinsics.checkNotNullParameter(seekBar, "seekBar");
        // Only changes made by the user count; progress set from code leaves readerState
        // untouched.
        if (fromUser) {
            float fraction = 0.0f;
            // Progress is divided by 10000, so 2500 gives 0.25 and 10000 gives 1.0; a progress of
            // 0 stays 0.0.
            if (seekBar.getProgress() > 0) {
                fraction = seekBar.getProgress();
                fraction /= 10000;
            }
            BookReaderState state = this.activity.readerState;
            Intrinsics.checkNotNull(state);
            state.progress = fraction;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Intrinsics.checkNotNullParameter(seekBar, "seekBar");
    }

    /**
     * The reader jumps only on release, to the last stored fraction, so a drag does not send a
     * page change for every step.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Intrinsics.checkNotNullParameter(seekBar, "seekBar");
        ReaderView readerView = this.activity.readerView;
        Intrinsics.checkNotNull(readerView);
        ReaderView.ScriptBridge controller = readerView.scriptBridge;
        BookReaderState state = this.activity.readerState;
        Intrinsics.checkNotNull(state);
        controller.showPage(state.progress);
    }

    public SeekBarListener(BrowseViewActivity browseViewActivity) {
        super();
        this.activity = browseViewActivity;
    }
}
