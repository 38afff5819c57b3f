package com.dranotix.manager.core.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Work on the manager's own files that waits for the next start of the service: jars to delete
 * from the web application's lib folder (a loaded jar cannot always be deleted). The names are
 * kept, one a line, in &lt;manager root&gt;/deleteFromLibOnStart.txt; the start calls
 * {@link #processDeletionsOnServiceStart(File)}.
 */
public final class ServiceUtilities {

    private static final Log log = LogFactory.getLog(ServiceUtilities.class);

    static final String LIST_FILE = "deleteFromLibOnStart.txt";

    private ServiceUtilities() {
    }

    static File listFile() {
        return new File(FolderUtilities.getRootFolder(), LIST_FILE);
    }

    /**
     * Notes that the jar (a file name, no folder) is to be deleted from the lib folder when the
     * service next starts.
     */
    public static synchronized void deleteFromLibOnServiceStart(String jarName) {
        if (jarName == null || jarName.trim().isEmpty() || jarName.contains("/") || jarName.contains("\\") || jarName.contains("..")) {
            log.warn("Not scheduling the deletion of " + jarName + ": not a plain file name");
            return;
        }
        File list = listFile();
        try {
            Set<String> names = new LinkedHashSet<>(read(list));
            if (names.add(jarName.trim())) {
                File parent = list.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                Files.write(list.toPath(), (jarName.trim() + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (IOException e) {
            log.error("Unable to schedule the deletion of " + jarName, e);
        }
    }

    /**
     * Deletes the jars noted for deletion from the lib folder and forgets them.
     *
     * @return the names deleted
     */
    public static synchronized List<String> processDeletionsOnServiceStart(File libFolder) {
        List<String> deleted = new ArrayList<>();
        File list = listFile();
        if (!list.isFile()) {
            return deleted;
        }
        try {
            for (String name : read(list)) {
                File jar = new File(libFolder, name);
                if (jar.isFile() && jar.delete()) {
                    deleted.add(name);
                    log.info("Deleted " + jar + " as scheduled");
                }
            }
            Files.delete(list.toPath());
        } catch (IOException e) {
            log.error("Unable to process the jars scheduled for deletion", e);
        }
        return deleted;
    }

    static List<String> read(File list) throws IOException {
        List<String> names = new ArrayList<>();
        if (!list.isFile()) {
            return names;
        }
        for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
            String name = line.trim();
            if (!name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..")) {
                names.add(name);
            }
        }
        return names;
    }
}
