/*
 * Holds a task's outcome as a DownloadStatus and a message; the constructor's first int argument
 * is not used.
 */
package app.bribemex;

public class TaskResult {
    public DownloadStatus status = DownloadStatus.None;
    public String message = "";

    /**
     * Both defaults are overwritten, so null arguments are stored as null.
     */
    public TaskResult(int ignored, DownloadStatus downloadStatus, String message) {
        this.status = downloadStatus;
        this.message = message;
    }
}
