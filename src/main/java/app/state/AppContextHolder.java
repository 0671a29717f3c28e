/*
 * Process-wide static slots for the application Context and a tablet flag.
 */
package app.state;

import android.annotation.SuppressLint;
import android.content.Context;

@SuppressLint("StaticFieldLeak")
public final class AppContextHolder {

    public static boolean isTablet;
    public static Context appContext;
}
