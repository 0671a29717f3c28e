/*
 * Search match range; both indices stay -1 until a result is set.
 */
package app.bribemex;

public final class FindResult {
    /** Start index, -1 */
    public int startIndex = -1;
    /** End index, -1 */
    public int endIndex = -1;
}
