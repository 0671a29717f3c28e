package app.bribemex;

public final class ContentInfo {
    /** Label, blank string */
    public String label = "";
    /** Index, 0 */
    public int index = 0;
    /** Count, 0 */
    public int count = 0;
}
