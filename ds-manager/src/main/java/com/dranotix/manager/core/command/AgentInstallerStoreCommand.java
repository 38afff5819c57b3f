/*
 * Imports a package by first getting it as a file, downloading it to a temporary file when a URL
 * was given. It then takes kind, platform and version from the name and a fingerprint from the
 * content, checks signature and manager compatibility, and saves the row with the package bytes in
 * a primary-tenant transaction. After that commit, an optional SOFTWARE_PACKAGE_MODIFIED event is
 * written in a separate tenant transaction. The temporary download is deleted whatever the
 * outcome, while a file passed by the caller is left untouched.
 */
package com.dranotix.manager.core.command;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.general.CredentialManager;
import com.dranotix.manager.core.util.FolderUtilities;
import com.dranotix.manager.core.util.JarFileUtilities;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Imports a package into the software repository (primary tenant, AGENT_INSTALLER_CREATE): from
 * a file, or downloaded from a URL (the download center). Its name gives its kind, platform and
 * version; it must be signed (a timestamped signature whose chain the Java runtime trusts), fit
 * this manager's version, and be neither a name nor a content (SHA-1 fingerprint) already stored.
 */
public class AgentInstallerStoreCommand extends Command {

    private static final Log log = LogFactory.getLog(AgentInstallerStoreCommand.class);

    /** Where the import came from, as callers pass it. */
    public static final int SOURCE_API = 0;
    public static final int SOURCE_WIZARD = 1;
    public static final int SOURCE_DOWNLOAD_CENTER = 2;
    public static final int SOURCE_AUTOMATIC = 3;

    /**
     * 30 000 ms to establish the connection.
     */
    static final int CONNECT_TIMEOUT_MILLIS = (int) TimeUnit.SECONDS.toMillis(30);
    /**
     * 300 000 ms allowed for each read that waits on data, not for the whole download, so a slow
     * but steady transfer can run longer.
     */
    static final int READ_TIMEOUT_MILLIS = (int) TimeUnit.MINUTES.toMillis(5);

    private final File file;
    private final URL url;
    private final String fileName;
    private final String notes;
    private final boolean downloaded;
    /**
     * Written into the import event's description together with the downloaded flag; it is not
     * checked against the SOURCE_* values.
     */
    private final int source;
    /**
     * Stored on the row as given, -1 included.
     */
    private final short releaseType;
    private final boolean recordEvent;
    /**
     * Set only after the save commits, so it stays null when validation or saving fails. A later
     * failure of the event still leaves it set.
     */
    private AgentInstaller saved;

    /**
     * @param file the package
     * @param fileName its name in the repository
     * @param notes notes kept with it
     * @param downloaded whether it came from the download center
     * @param source where the import came from (SOURCE_*)
     * @param releaseType the release type (AgentInstaller.RELEASE_TYPE_*), or -1 when unknown
     * @param recordEvent record the import as a system event
     */
    public AgentInstallerStoreCommand(File file, String fileName, String notes, boolean downloaded, int source, short releaseType,
            boolean recordEvent, ILimitedContext context) {
        super(context);
        this.file = file;
        this.url = null;
        this.fileName = fileName;
        this.notes = notes;
        this.downloaded = downloaded;
        this.source = source;
        this.releaseType = releaseType;
        this.recordEvent = recordEvent;
    }

    /**
     * @param url where to download the package from
     */
    public AgentInstallerStoreCommand(URL url, String fileName, String notes, boolean downloaded, int source, short releaseType,
            boolean recordEvent, ILimitedContext context) {
        super(context);
        this.file = null;
        this.url = url;
        this.fileName = fileName;
        this.notes = notes;
        this.downloaded = downloaded;
        this.source = source;
        this.releaseType = releaseType;
        this.recordEvent = recordEvent;
    }

    @Override
    protected void authorize() throws AuthorizationException {
        if (!context.isT0() || !can(Rights.Right.AGENT_INSTALLER_CREATE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        // The file constructor leaves url null and the URL constructor leaves file null, so a null
        // file selects the download path.
        File packageFile = file;
        File temporary = null;
        try {
            if (packageFile == null) {
                // nanoTime makes a clash between concurrent downloads unlikely. Only the last
                // element of fileName is used, so "x/pkg.zip" becomes "download-<nanos>-pkg.zip"
                // directly in the temp folder.
                temporary = new File(FolderUtilities.getTempFolder(true), "download-" + System.nanoTime() + "-" + new File(fileName).getName());
                download(url, temporary, fileName, context);
                packageFile = temporary;
            }
            store(packageFile);
        } finally {
            // Runs on success and failure alike. Only the temporary download is removed, and a
            // failed delete is just logged.
            if (temporary != null && temporary.exists() && !temporary.delete()) {
                log.warn("Unable to delete " + temporary);
            }
        }
    }

    private void store(File packageFile) throws Exception {
        // Rejects a missing path or a directory, the downloaded file included.
        if (packageFile == null || !packageFile.isFile()) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidInstallerFile", fileName));
        }
        // Kind, platform and version come from the name alone, not the content; only the
        // fingerprint reads the file.
        int type = AgentInstallerPeer.getType(fileName);
        String platform = StringUtilities.getPlatformFromInstallerName(fileName);
        String version = StringUtilities.getVersionFromInstallerName(fileName);
        String fingerprint = CredentialManager.getFingerprint(packageFile, "SHA1", true);

        // a package must come signed, whoever imports it
        JarFileUtilities.verifySignature(packageFile, true);
        // Runs after the signature check; a package that needs a newer manager is rejected with
        // that minimum version in the message.
        if (!AgentInstaller.isDSMVersionCompatible(packageFile)) {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.installerRequiresNewerManager", fileName,
                    AgentInstaller.getMinimumDSMVersion(packageFile)));
        }

        AgentInstaller installer = new AgentInstaller();
        installer.setName(fileName);
        installer.setPlatform(platform);
        installer.setVersion(version);
        installer.setAgentType(type);
        installer.setFingerprint(fingerprint);
        // Null notes are stored as an empty string.
        installer.setNotes(notes == null ? "" : notes);
        Date now = new Date();
        // Available and downloaded get the same instant.
        installer.setAvailable(now);
        installer.setDownloaded(now);
        installer.setReleaseType(releaseType);
        // The whole package is read into memory and stored with the row.
        installer.setAgentFile(Files.readAllBytes(packageFile.toPath()));
        // Validated before any transaction is opened.
        installer.validate();

        T0Transaction transaction = null;
        try {
            transaction = context.beginT0Transaction();
            // The name and fingerprint checks run in the same transaction as the save, so a
            // rejection leaves nothing stored.
            AgentInstallerPeer.validateInstallerName(fileName, platform, version, fingerprint, transaction);
            installer.save(transaction);
            context.commit(transaction);
        } finally {
            context.rollback(transaction);
        }
        saved = installer;

        // The event is written only after the package has committed. If writing it fails, the
        // package stays stored and the exception still reaches the caller.
        if (recordEvent) {
            TNTransaction events = null;
            try {
                events = context.beginTransaction();
                SystemEventPeer.saveEvent(SystemEvent.Type.SOFTWARE_PACKAGE_MODIFIED, AgentInstaller.class, installer.getAgentInstallerID(),
                        installer.getName(), new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.agentInstallerImported",
                                installer.getName(), Integer.valueOf(source), Boolean.valueOf(downloaded)), events);
                context.commit(events);
            } finally {
                context.rollback(events);
            }
        }
    }

    /**
     * Downloads a package to the destination file.
     *
     * @param fileName the package's name, for messages
     * @throws IOException the download failed (the message names the file)
     */
    public static void download(URL url, File destination, String fileName, ILimitedContext context) throws Exception {
        // openConnection does not connect; for HTTP the connection is made by getResponseCode,
        // after both timeouts are set.
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        if (connection instanceof HttpURLConnection) {
            // Any status but 200 fails; a 404, for example, gives "pkg.zip: HTTP 404". Non-HTTP
            // URLs, such as file URLs, skip this check.
            int status = ((HttpURLConnection) connection).getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                ((HttpURLConnection) connection).disconnect();
                throw new IOException(fileName + ": HTTP " + status);
            }
        }
        File parent = destination.getAbsoluteFile().getParentFile();
        // A missing parent folder is created. If that fails, the HTTP connection is released
        // before the error is thrown.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            throw new IOException(fileName + ": cannot create " + parent);
        }
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
            IOUtils.copy(in, out);
        } catch (IOException e) {
            // A partly written file is deleted, and the cause's message is prefixed with the
            // package name.
            destination.delete();
            throw new IOException(fileName + ": " + e.getMessage(), e);
        } finally {
            // The HTTP connection is released on every path, success included.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /** The package stored by the last run. */
    public AgentInstaller getSavedAgentInstaller() {
        // Null before a run, or when the last run stored nothing.
        return saved;
    }
}
