package app.bookshelf.ui;

/**
 * Receives a book id when that book's download succeeds or when it is stopped.
 */
public interface DownloadCallback {
    void onDownloadSucceeded(String id);
    void onDownloadStopped(String id);
}
