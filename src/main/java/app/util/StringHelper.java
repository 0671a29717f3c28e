/*
 * Each helper appends its strings in argument order to the given builder, changing it in place.
 * The two- and three-argument build forms also return the builder's whole text, including what it
 * held before.
 */
package app.util;

/**
 * String building shortcuts used by the reader classes.
 */
public final class StringHelper {
    private StringHelper() {
    }

    public static void appendFour(StringBuilder builder, String a, String b, String c, String d) {
        builder.append(a).append(b).append(c).append(d);
    }

    /**
     * A builder holding "x" with "1", "2" and "3" returns "x123" and keeps that text.
     */
    public static String appendThreeAndBuild(StringBuilder builder, String a, String b, String c) {
        return builder.append(a).append(b).append(c).toString();
    }

    public static String appendTwoAndBuild(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    /**
     * Java concatenation writes null as "null", so concat(null, "a") gives "nulla".
     */
    public static String concat(String a, String b) {
        return a + b;
    }
}
