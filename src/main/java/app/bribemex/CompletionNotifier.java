/*
 * Runnable that, when run, passes its callback a fixed TaskResult of code 0,
 * DownloadStatus.Success and an empty message.
 */
package app.bribemex;

/**
 * Notifies the completion
 */
public class CompletionNotifier implements Runnable {
    public final ResultCallback callback;

    public CompletionNotifier(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        TaskResult result = new TaskResult(0, DownloadStatus.Success, "");
        this.callback.onResult(result);
    }
}
