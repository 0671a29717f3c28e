/*
 * Accepts only directory entries named exactly main.html; the match is case-sensitive and ignores
 * the directory.
 */
package app.bribemex;

import java.io.File;
import java.io.FilenameFilter;

public class ReaderMainHtmlFilter implements FilenameFilter {
    public ReaderMainHtmlFilter(ReaderView view) {
    }

    @Override
    public boolean accept(
            File dir,
            String name
    ) {
        return name.equals("main.html");
    }
}
