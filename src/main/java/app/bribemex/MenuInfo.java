package app.bribemex;

public final class MenuInfo {
    /** Line index, -1 */
    public int lineIndex = -1;
    /** Character index, -1 */
    public int charIndex = -1;
}
