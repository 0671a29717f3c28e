/*
 * Holds which book last reported download progress and whether that book is readable yet.
 */
package app.settings;

public final class DownloadReport {

    public boolean readable;
    /**
     * Starts as an empty string rather than null, so reads need no null check.
     */
    public String cid = "";
}
