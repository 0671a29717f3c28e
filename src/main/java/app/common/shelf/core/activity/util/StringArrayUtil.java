/*
 * Joins string arrays with spaces through Android's TextUtils.join, without trimming or skipping
 * empty items, so {"a", "", "b"} gives "a  b" with two spaces.
 */
package app.common.shelf.core.activity.util;

import android.text.TextUtils;

/**
 * Joins request values the way the sign-in request sends them.
 */
public final class StringArrayUtil {

    private StringArrayUtil() {
    }

    /**
     * Joins the items with a single space: {""} gives "", {"openid"} gives "openid".
     */
    public static String join(String[] items) {
        return TextUtils.join(" ", items);
    }
}
