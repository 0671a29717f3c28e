/*
 * Position data handed to ReaderListener.onMovePage; unset indices stay -1 and rate stays 0.
 */
package app.bribemex;

public final class PagePosition {
    /** Page index, default -1 */
    public int pageIndex = -1;
    /** End, default -1 */
    public int endPosition = -1;
    /** Rate, default value is 0 */
    public float rate = 0.0F;
    /** History flag, default false */
    public boolean addToHistory = false;
}
