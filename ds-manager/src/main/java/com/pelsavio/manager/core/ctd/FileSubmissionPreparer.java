package com.pelsavio.manager.core.ctd;

import com.pelsavio.ds.platform.objects.Namespace;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gets a file that came from one origin (a module that keeps copies of suspicious files) ready to
 * be submitted for analysis. Plug-ins register one per file origin they own.
 */
public abstract class FileSubmissionPreparer {

    /**
     * Plug-in namespace to (file origin to preparer).
     */
    private static final Map<Namespace, Map<String, FileSubmissionPreparer>> preparers = new ConcurrentHashMap<>();

    public static void registerFileSubmissionPreparer(Namespace namespace, String fileOrigin, FileSubmissionPreparer preparer) {
        preparers.computeIfAbsent(namespace, n -> new ConcurrentHashMap<>()).put(fileOrigin, preparer);
    }

    public static void deregisterAllFileSubmissionPreparers(Namespace namespace) {
        preparers.remove(namespace);
    }

    /**
     * The preparer registered for the file origin, or null when no plug-in handles it.
     */
    public static FileSubmissionPreparer getFileSubmissionPreparer(String fileOrigin) {
        for (Map<String, FileSubmissionPreparer> byOrigin : preparers.values()) {
            FileSubmissionPreparer preparer = byOrigin.get(fileOrigin);
            if (preparer != null) {
                return preparer;
            }
        }
        return null;
    }
}
