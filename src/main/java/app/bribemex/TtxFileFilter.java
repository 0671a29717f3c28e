/*
 * Accepts names whose last dot-separated part equals ttx, so report.ttx passes and report.TTX does
 * not.
 */
package app.bribemex;

import java.io.File;
import java.io.FilenameFilter;

public class TtxFileFilter implements FilenameFilter {
    @Override
    public boolean accept(
            File dir,
            String name
    ) {
        String[] nameParts = name.split("\\.");
        return nameParts[nameParts.length - 1].equals("ttx");
    }
}
