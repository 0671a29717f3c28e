package app.bribemex;

public class MemoState {
    public DownloadStatus status = DownloadStatus.None;
    public String memo = "";

    /**
     * Both defaults are overwritten, so null arguments are stored as null.
     */
    public MemoState(int i, DownloadStatus downloadStatus, String str) {
        this.status = downloadStatus;
        this.memo = str;
    }
}
