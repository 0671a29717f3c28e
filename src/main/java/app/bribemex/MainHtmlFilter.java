/*
 * Accepts only the exact, case-sensitive file name main.html, whatever the directory.
 */
package app.bribemex;

import java.io.File;
import java.io.FilenameFilter;

public class MainHtmlFilter implements FilenameFilter {
    @Override
    public boolean accept(
            File dir,
            String name
    ) {
        return name.equals("main.html");
    }
}
