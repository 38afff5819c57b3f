package com.pelsavio.ds.platform.objects.diagnostics;

import com.pelsavio.ds.platform.objects.Namespace;
import com.pelsavio.ds.platform.objects.ThingsByNamespace;
import com.pelsavio.ds.platform.objects.hosts.IHostInformation;
import com.pelsavio.ds.platform.objects.mt.Context;

import java.util.List;

import org.apache.commons.logging.Log;

/**
 * Adds a module's recent events of a host to the host's diagnostic package, as files; plug-ins
 * register their reporters (DiagnosticsManager).
 */
public abstract class AbstractDiagnosticReporter {

    private static final ThingsByNamespace<AbstractDiagnosticReporter> registered = new ThingsByNamespace<>();

    /**
     * A file of the package: its name and content.
     */
    public static class FileInfo {
        private final String name;
        private final byte[] content;

        public FileInfo(String name, byte[] content) {
            this.name = name;
            this.content = content;
        }

        public String getName() {
            return name;
        }

        public byte[] getContent() {
            return content;
        }
    }

    public static void registerDiagnostic(Namespace namespace, AbstractDiagnosticReporter reporter) {
        registered.addTo(namespace, reporter);
    }

    public static void deregisterAllDiagnostics(Namespace namespace) {
        registered.removeAllFrom(namespace);
    }

    /**
     * @return the registered reporters, the core's first
     */
    public static List<AbstractDiagnosticReporter> getAllDiagnostics() {
        return registered.getAll();
    }

    /**
     * @return how many files the reporter adds (file numbers 0 to this less 1)
     */
    public int getNumberOfEventFiles() {
        return 1;
    }

    /**
     * @param fileNumber which of the reporter's files
     * @param hostID the host the package is for
     * @param maxEvents the most events a file holds
     * @param hosts the host and its child hosts, to name events by
     * @return the file, or null when the reporter has nothing for it
     */
    public abstract FileInfo getEventFile(Context context, int fileNumber, Integer hostID, int maxEvents,
                    List<? extends IHostInformation> hosts, Log log);
}
