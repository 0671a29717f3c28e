package app.browse.listeners;

import android.widget.SeekBar;

import app.settings.BookReaderState;
import app.bribemex.ReaderView;

import c.x.c.i_2;

import jp.co.brivalor.bookshelf.activity.browse.BrowseViewActivity;

public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final BrowseViewActivity activity;

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        i_2.e(seekBar, "seekBar");
        // Only user drags change the stored progress. Programmatic slider updates are ignored.
        if (z) {
            float f = 0.0f;
            // The slider uses 0..10000, so 2500 becomes 0.25. A progress of 0 or less stores 0.
            if (seekBar.getProgress() > 0) {
                f = (float) seekBar.getProgress();
                int defaultResult = BrowseViewActivity.DEFAULT_RESULT;
                f /= 10000;
            }
            BookReaderState state = this.activity.readerState;
            i_2.c(state);
            state.progress = f;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        i_2.e(seekBar, "seekBar");
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        i_2.e(seekBar, "seekBar");
        ReaderView readerView = this.activity.readerView;
        i_2.c(readerView);
        ReaderView.CanvasController controller = readerView.canvasController;
        BookReaderState state = this.activity.readerState;
        i_2.c(state);
        // The reader is moved once, when the drag ends, rather than on every progress tick.
        controller.setSliderMovedInfo(state.progress);
    }

    public SeekBarListener(BrowseViewActivity browseViewActivity) {
        super();
        this.activity = browseViewActivity;
    }
}
