package app.bribemex;

public final class PagePosition {
    /** Page index, default -1 */
    public int pageIndex = -1;
    /** Offset, default -1 */
    public int offset = -1;
    /** Scale, default value is 0 */
    public float scale = 0.0F;
    /** Visibility flag, default false */
    public boolean visible = false;
}
