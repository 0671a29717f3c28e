/*
 * Unpacks a zip stream into a folder: extractTo normalises the target path and owns the stream,
 * closing it when done, while extractEntries writes each entry below the target after checking
 * that its resolved path stays inside.
 */
package app.bribemex;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.util.StringHelper;

public final class ZipExtractor {
    public InputStream inputStream = null;

    public ZipExtractor(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void extractTo(String path) throws IOException {
        // The path must be non-empty, since charAt(length - 1) is read; a missing trailing slash
        // is added so entry names append cleanly.
        if (path.charAt(path.length() - 1) != '/') {
            path = StringHelper.concat(path, "/");
        }

        // Closing the ZipInputStream also closes the wrapped stream, even when extraction throws.
        try (ZipInputStream zis = new ZipInputStream(this.inputStream)) {
            this.extractEntries(zis, path);
        }

    }

    public void extractEntries(ZipInputStream zis, String path) throws IOException {
        ZipEntry entry;
        String canonicalPath = (new File(path)).getCanonicalPath();

        while ((entry = zis.getNextEntry()) != null) {
            File outputFile = new File(path + entry.getName());
            String outputPath = outputFile.getCanonicalPath();
            // entries must stay inside the target folder
            if (!outputPath.equals(canonicalPath)
                    && !outputPath.startsWith(canonicalPath + File.separator)) {
                // An entry such as ../x resolves outside the target and aborts the whole
                // extraction; entries already written stay on disk.
                throw new SecurityException("Zip Path Traversal Vulnerability");
            }

            // Parent folders are created first because a file entry may arrive before its
            // directory entry, or without one.
            if (!outputFile.getParentFile().exists()) {
                outputFile.getParentFile().mkdirs();
            }

            if (entry.isDirectory()) {
                outputFile.mkdir();
            } else {
                try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
                    byte[] buffer = new byte[1024];

                    while (true) {
                        int count;
                        // Copies in 1024-byte chunks until read returns -1 at the end of the
                        // current entry.
                        if ((count = zis.read(buffer)) == -1) {
                            zis.closeEntry();
                            break;
                        }

                        out.write(buffer, 0, count);
                    }
                }
            }
        }

    }
}
