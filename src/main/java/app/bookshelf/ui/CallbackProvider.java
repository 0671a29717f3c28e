package app.bookshelf.ui;

import java.util.ArrayList;

/**
 * Supplies a list of download callbacks, each of which is told when a book download succeeds or
 * stops.
 */
public interface CallbackProvider {
    ArrayList<DownloadCallback> getCallbacks();
}
