/*
 * Page index and end position passed to ReaderListener.onShowMenu.
 */
package app.bribemex;

public final class MenuInfo {
    /** Page index, -1 */
    public int pageIndex = -1;
    /** End position, -1 */
    public int endPosition = -1;
}
