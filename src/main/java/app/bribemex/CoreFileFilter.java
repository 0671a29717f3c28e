/*
 * Accepts file names that begin with binbcore_ and contain .zip after the first character, e.g.
 * binbcore_v1.2.zip but not old_binbcore_v1.zip.
 */
package app.bribemex;

import java.io.File;
import java.io.FilenameFilter;

public class CoreFileFilter implements FilenameFilter {
    public CoreFileFilter(BookDownloader.CoreDownloadTask task) {
    }

    @Override
    public boolean accept(
            File dir,
            String name
    ) {
        return name.indexOf("binbcore_") == 0 && name.lastIndexOf(".zip") > 0;
    }
}
