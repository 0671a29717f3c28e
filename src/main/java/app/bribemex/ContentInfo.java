/*
 * Plain mutable holder for content type, binding and length values.
 */
package app.bribemex;

public final class ContentInfo {
    /** Type, blank string */
    public String contentType = "";
    /** Binding, 0 */
    public int binding = 0;
    /** Length, 0 */
    public int contentLength = 0;
}
