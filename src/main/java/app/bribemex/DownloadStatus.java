/*
 * States a download can be in, from None through Processing to an end state.
 */
package app.bribemex;

public enum DownloadStatus {
    None,
    Processing,
    Success,
    Cancel,
    Failed;

    DownloadStatus() {
    }
}
