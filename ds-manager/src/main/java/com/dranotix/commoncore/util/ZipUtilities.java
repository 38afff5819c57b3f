/*
 * Unpacks every zip entry under a directory, resolving each entry's path canonically and refusing
 * any that lands outside the directory before anything is created or copied for it.
 */
package com.dranotix.commoncore.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helpers for zip files.
 */
public class ZipUtilities {

    private ZipUtilities() {
    }

    /**
     * Extracts every entry of the zip file under the directory; an entry whose path would leave the
     * directory is refused.
     */
    public static void extractAllFiles(File directory, ZipFile zipFile) throws IOException {
        // The root is canonical so the prefix check compares it with the canonical targets below.
        File root = directory.getCanonicalFile();
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            File target = new File(root, entry.getName()).getCanonicalFile();
            // Path.startsWith compares whole name elements, so root "/out" does not admit "/out2";
            // an entry "../x" throws, leaving earlier entries already written.
            if (!target.toPath().startsWith(root.toPath())) {
                throw new IOException("Zip entry outside the target directory: " + entry.getName());
            }
            if (entry.isDirectory()) {
                target.mkdirs();
                continue;
            }
            // Entries may come without their directory entries, so parents are made first.
            target.getParentFile().mkdirs();
            try (InputStream in = zipFile.getInputStream(entry)) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
