/*
 * Extends WebViewClient without overriding anything, and the constructor keeps no reference to the
 * view.
 */
package app.bribemex;

import android.webkit.WebViewClient;

/**
 * Keeps the reader's pages inside its own ReaderView instead of handing them to a browser.
 */
public class ReaderViewClient extends WebViewClient {
    public ReaderViewClient(ReaderView view) {
    }
}
