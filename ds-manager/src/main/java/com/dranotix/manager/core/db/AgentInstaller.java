package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.AgentVersion;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.Version;
import com.dranotix.manager.core.general.CredentialManager;
import com.dranotix.manager.core.general.exceptions.AgentInstallerModifiedValidationException;
import com.dranotix.manager.core.util.FolderUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.T0PersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.PlatformAssetPaths;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A software package in the manager's repository (agent, relay, appliance, filter driver, kernel
 * support or online help), kept with its file in the primary database for every tenant. The Version
 * column holds the comparable form of the version (see StringUtilities.toComparableVersion), so that
 * versions sort; getVersion gives the readable form.
 * <p>
 * A package of the current format (AgentType 6 and 7, and the appliance) is a zip that holds a
 * manifest, MANIFEST_NAME, and the files it names: the installer, and the plug-ins the agent can
 * install. AgentType codes: 0 agent of the old format, 1 gateway, 2 filter driver, 3 appliance,
 * 4 relay of the old format, 6 agent, 7 kernel support, 8 online help.
 */
public class AgentInstaller extends T0PersistentObject
{
    public static final String TABLE_NAME = "agentinstallers";
    public static final String AGENTINSTALLERID = "AgentInstallerID";
    public static final String NAME = "Name";
    public static final String PLATFORM = "Platform";
    public static final String VERSION = "Version";
    public static final String AGENTTYPE = "AgentType";
    public static final String FINGERPRINT = "Fingerprint";
    public static final String AVAILABLE = "Available";
    public static final String DOWNLOADED = "Downloaded";
    public static final String RELEASETYPE = "ReleaseType";
    public static final String NOTES = "Notes";
    public static final String AGENTFILE = "AgentFile";

    private static final Log log = LogFactory.getLog(AgentInstaller.class);

    /**
     * The manifest of a package of the current format, a properties file at the top of the zip.
     */
    public static final String MANIFEST_NAME = "package.manifest";
    /**
     * Manifest key: the file of the package that installs it.
     */
    public static final String MANIFEST_INSTALLER = "Installer";
    /**
     * Manifest key: the oldest manager version that can deploy the package.
     */
    public static final String MANIFEST_MINIMUM_MANAGER_VERSION = "MinimumManagerVersion";
    /**
     * Manifest key: the comma-separated internal names of the plug-ins in the package.
     */
    public static final String MANIFEST_PLUGINS = "Plugins";

    /**
     * ReleaseType: a long-term support release.
     */
    public static final int RELEASE_TYPE_LTS = 1;
    /**
     * ReleaseType: a feature release.
     */
    public static final int RELEASE_TYPE_FR = 2;

    /**
     * Sorts version strings newest first.
     */
    public static class AgentVersionSorter implements Comparator<String>
    {
        @Override
        public int compare(String version1, String version2)
        {
            return StringUtilities.compareSoftwareVersionStrings(version2, version1);
        }
    }

    private String summaryPlatform = "";
    private String summaryDownloaded = "";
    private int summaryIsLatestState = -1;

    /** The package file was compared with its fingerprint (getAgentFile). */
    private transient boolean agentFileVerified = false;


    private static SchemaTable schemaTable;

    static
    {
        initSchemaTable();
    }

    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }

    public static SchemaTable getSchemaTableStatic()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }

    public void reinitialize()
    {
        initSchemaTable();
    }

    private static void initSchemaTable()
    {
        schemaTable = new SchemaTable(TABLE_NAME, new SchemaColumn[] {
            new SchemaColumn(AGENTINSTALLERID),
            new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).uniqueKey().naming(),
            new SchemaColumn(PLATFORM, Types.VARCHAR, "", false, 254),
            new SchemaColumn(VERSION, Types.VARCHAR, "", false, 254),
            new SchemaColumn(AGENTTYPE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(FINGERPRINT, Types.VARCHAR, "", false, 254),
            new SchemaColumn(AVAILABLE, Types.TIMESTAMP, null, true),
            new SchemaColumn(DOWNLOADED, Types.TIMESTAMP, new Date(), false),
            new SchemaColumn(RELEASETYPE, Types.INTEGER, PersistentObject.integer0, false),
            new SchemaColumn(NOTES, Types.LONGVARCHAR, "", false, SchemaColumn.MAX_SIZE),
            new SchemaColumn(AGENTFILE, Types.LONGVARBINARY, null, true, SchemaColumn.MAX_SIZE).exportable(false) });
    }

    public AgentInstaller()
    {
        this.friendlyNameResourceKey = "all.databaseObjectNames.agentInstaller";
    }

    public Integer getAgentInstallerID()
    {
        return getPropertyAsInteger(AGENTINSTALLERID);
    }

    public void setAgentInstallerID(Integer agentInstallerID)
    {
        setProperty(AGENTINSTALLERID, agentInstallerID);
    }

    public String getName()
    {
        return getPropertyAsString(NAME);
    }

    public void setName(String name)
    {
        setProperty(NAME, name);
    }

    public String getPlatform()
    {
        return getPropertyAsString(PLATFORM);
    }

    public void setPlatform(String platform)
    {
        setProperty(PLATFORM, platform);
    }

    public int getAgentType()
    {
        Integer value = getPropertyAsInteger(AGENTTYPE);
        return value == null ? 0 : value.intValue();
    }

    public void setAgentType(int agentType)
    {
        setProperty(AGENTTYPE, agentType);
    }

    public String getFingerprint()
    {
        return getPropertyAsString(FINGERPRINT);
    }

    public void setFingerprint(String fingerprint)
    {
        setProperty(FINGERPRINT, fingerprint);
    }

    public Date getAvailable()
    {
        return getPropertyAsDate(AVAILABLE);
    }

    public void setAvailable(Date available)
    {
        setProperty(AVAILABLE, available);
    }

    public Date getDownloaded()
    {
        return getPropertyAsDate(DOWNLOADED);
    }

    public void setDownloaded(Date downloaded)
    {
        setProperty(DOWNLOADED, downloaded);
    }

    public int getReleaseType()
    {
        Integer value = getPropertyAsInteger(RELEASETYPE);
        return value == null ? 0 : value.intValue();
    }

    public void setReleaseType(int releaseType)
    {
        setProperty(RELEASETYPE, releaseType);
    }

    public String getNotes()
    {
        return getPropertyAsString(NOTES);
    }

    public void setNotes(String notes)
    {
        setProperty(NOTES, notes);
    }


    /**
     * The readable version, such as 20.0.0.1234.
     */
    public String getVersion()
    {
        return StringUtilities.toReadableVersion(getPropertyAsString(VERSION));
    }

    public void setVersion(String version)
    {
        setProperty(VERSION, StringUtilities.toComparableVersion(version));
    }

    /**
     * The file name without its extension, which names the files inside the package.
     */
    public String getPackageName()
    {
        String name = getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    public boolean isOnlineHelpPackage()
    {
        return getAgentType() == 8;
    }

    public String getIcon()
    {
        return PlatformAssetPaths.ICON_SOFTWARE_UPDATE.getEffectivePath();
    }

    public void setAgentFile(byte[] agentFile)
    {
        setProperty(AGENTFILE, agentFile);
        agentFileVerified = false;
    }

    /**
     * The package file. A row read without it (doSelectNoAgentFile) reads it now. The file must
     * still match the fingerprint recorded when it was imported.
     *
     * @throws AgentInstallerModifiedValidationException when the stored file was changed since
     */
    public byte[] getAgentFile(T0Session session)
        throws SQLException, AgentInstallerModifiedValidationException
    {
        byte[] file = getPropertyAsByteArray(AGENTFILE);
        if (file == null && getAgentInstallerID() != null)
        {
            Criteria criteria = new Criteria(new Where(AGENTINSTALLERID, getAgentInstallerID()));
            criteria.addPropertiesToPopulate(AGENTINSTALLERID, AGENTFILE);
            List<AgentInstaller> rows = AgentInstallerPeer.doSelectWithAgentFile(criteria, session);
            if (!rows.isEmpty())
            {
                file = rows.get(0).getPropertyAsByteArray(AGENTFILE);
                putProperty(AGENTFILE, file);
            }
        }
        if (file != null && !agentFileVerified)
        {
            verifyFingerprint(file);
            agentFileVerified = true;
        }
        return file;
    }

    /**
     * Compares the file with the recorded fingerprint (SHA-1, as AgentInstallerStoreCommand
     * records it); a package without a recorded fingerprint is not checked.
     */
    void verifyFingerprint(byte[] file)
        throws AgentInstallerModifiedValidationException
    {
        String recorded = getFingerprint();
        if (recorded == null || recorded.trim().length() == 0)
        {
            return;
        }
        String actual;
        try
        {
            actual = CredentialManager.getFingerprint(file, "SHA1", true);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
        if (!actual.equalsIgnoreCase(recorded.trim()))
        {
            throw new AgentInstallerModifiedValidationException(getName());
        }
    }

    private boolean isAgentFileLoaded()
    {
        return getPropertyAsByteArray(AGENTFILE) != null;
    }

    /**
     * Writes the package file to the file given.
     */
    public void storeFileOnDisk(File file, T0Session session)
        throws SQLException, IOException, AgentInstallerModifiedValidationException
    {
        byte[] data = getAgentFile(session);
        if (data == null)
        {
            throw new IOException("Agent installer " + getName() + " has no file");
        }
        Files.write(file.toPath(), data);
    }

    private File getPackageDirectory()
    {
        return new File(FolderUtilities.getTempFolder(true) + File.separator + "agentpackages" + File.separator + getAgentInstallerID());
    }

    /**
     * The folder the package is unpacked in, unpacking it when extract is set and it is not yet.
     * Null when it is not unpacked and cannot be now, because this row was read without its file.
     */
    public File getExtractedPackageDirectory(boolean extract)
        throws IOException, AgentInstallerModifiedValidationException
    {
        File dir = getPackageDirectory();
        if (new File(dir, ".complete").exists())
        {
            return dir;
        }
        if (!extract || !isAgentFileLoaded())
        {
            return null;
        }
        byte[] data = getPropertyAsByteArray(AGENTFILE);
        if (!agentFileVerified)
        {
            verifyFingerprint(data);
            agentFileVerified = true;
        }
        unzip(data, dir);
        return dir;
    }

    /**
     * Unpacks the package (reading its file when needed) and returns the folder.
     */
    public File extractToDisk(T0Session session)
        throws SQLException, IOException, AgentInstallerModifiedValidationException
    {
        File dir = getPackageDirectory();
        if (new File(dir, ".complete").exists())
        {
            return dir;
        }
        byte[] data = getAgentFile(session);
        if (data == null)
        {
            throw new IOException("Agent installer " + getName() + " has no file");
        }
        unzip(data, dir);
        return dir;
    }

    private static synchronized void unzip(byte[] data, File dir)
        throws IOException
    {
        File marker = new File(dir, ".complete");
        if (marker.exists())
        {
            return;
        }
        dir.mkdirs();
        String root = dir.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data)))
        {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null)
            {
                File target = new File(dir, entry.getName());
                // An entry may not write outside the package's folder.
                if (!target.getCanonicalPath().startsWith(root))
                {
                    throw new IOException("Package entry outside its folder: " + entry.getName());
                }
                if (entry.isDirectory())
                {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target))
                {
                    zip.transferTo(out);
                }
            }
        }
        marker.createNewFile();
    }

    private static Properties readManifest(File packageFile)
    {
        try (ZipFile zip = new ZipFile(packageFile))
        {
            ZipEntry entry = zip.getEntry(MANIFEST_NAME);
            if (entry == null)
            {
                return null;
            }
            Properties manifest = new Properties();
            try (InputStream in = zip.getInputStream(entry))
            {
                manifest.load(in);
            }
            return manifest;
        }
        catch (IOException e)
        {
            log.debug("Not a readable package: " + packageFile, e);
            return null;
        }
    }

    /**
     * True when the file is a package of the current format: a zip with a manifest that names an
     * installer it holds.
     */
    static boolean isPackage(File packageFile)
    {
        Properties manifest = readManifest(packageFile);
        if (manifest == null || manifest.getProperty(MANIFEST_INSTALLER) == null)
        {
            return false;
        }
        try (ZipFile zip = new ZipFile(packageFile))
        {
            return zip.getEntry(manifest.getProperty(MANIFEST_INSTALLER)) != null;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * The oldest manager version the package needs, or "" when its manifest names none.
     */
    public static String getMinimumDSMVersion(File packageFile)
    {
        Properties manifest = readManifest(packageFile);
        String version = manifest == null ? null : manifest.getProperty(MANIFEST_MINIMUM_MANAGER_VERSION);
        return version == null ? "" : version.trim();
    }

    /**
     * True when this manager is at least the version the package needs.
     */
    public static boolean isDSMVersionCompatible(File packageFile)
    {
        String minimum = getMinimumDSMVersion(packageFile);
        return minimum.length() == 0 || StringUtilities.compareSoftwareVersionStrings(new Version().productVersionString(), minimum) >= 0;
    }

    /**
     * The plug-ins the package holds, from its manifest.
     */
    public static String[] getPluginNames(File packageFile)
    {
        Properties manifest = readManifest(packageFile);
        String plugins = manifest == null ? null : manifest.getProperty(MANIFEST_PLUGINS);
        if (plugins == null || plugins.trim().length() == 0)
        {
            return new String[0];
        }
        return plugins.trim().split("\\s*,\\s*");
    }

    /**
     * The installer inside an unpacked package of the current format, unpacking the package when
     * extract is set; null when the package has no installer.
     */
    public File getInstallerFromPackage(T0Session session, boolean extract)
        throws SQLException, IOException, AgentInstallerModifiedValidationException
    {
        File dir = extract ? extractToDisk(session) : getExtractedPackageDirectory(false);
        if (dir == null)
        {
            return null;
        }
        Properties manifest = new Properties();
        File manifestFile = new File(dir, MANIFEST_NAME);
        if (!manifestFile.exists())
        {
            return null;
        }
        try (InputStream in = new FileInputStream(manifestFile))
        {
            manifest.load(in);
        }
        String installer = manifest.getProperty(MANIFEST_INSTALLER);
        if (installer == null)
        {
            return null;
        }
        File file = new File(dir, installer);
        return file.exists() ? file : null;
    }

    /**
     * The installer inside a zip of the old format, which holds just the installer (and perhaps a
     * readme): the largest file it holds.
     */
    public File getInstallerFromPreLegoPackage(T0Session session)
        throws SQLException, IOException, AgentInstallerModifiedValidationException
    {
        File dir = extractToDisk(session);
        File largest = null;
        File[] files = dir.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                if (file.isFile() && !file.getName().startsWith(".") && (largest == null || file.length() > largest.length()))
                {
                    largest = file;
                }
            }
        }
        return largest;
    }

    /**
     * The MIME type of a package file, from its extension.
     */
    public static void setContentType(HttpServletResponse response, String fileName)
    {
        String lower = fileName.toLowerCase();
        String type;
        if (lower.endsWith(".zip") || lower.endsWith(".vib"))
        {
            type = "application/zip";
        }
        else if (lower.endsWith(".msi"))
        {
            type = "application/x-msi";
        }
        else if (lower.endsWith(".rpm"))
        {
            type = "application/x-rpm";
        }
        else if (lower.endsWith(".deb"))
        {
            type = "application/vnd.debian.binary-package";
        }
        else if (lower.endsWith(".gz") || lower.endsWith(".tgz"))
        {
            type = "application/gzip";
        }
        else
        {
            type = "application/octet-stream";
        }
        response.setContentType(type);
    }

    /**
     * Sends the package file as the response.
     */
    public void respondWithFile(HttpServletResponse response, boolean attachment, boolean msie, T0Session session)
        throws SQLException, IOException, AgentInstallerModifiedValidationException
    {
        byte[] data = getAgentFile(session);
        if (data == null)
        {
            throw new IOException("Agent installer " + getName() + " has no file");
        }
        respondWithFile(response, getName(), data, data.length, attachment, msie, session);
    }

    /**
     * Sends the bytes as a file of the name given. As an attachment the browser saves it; Internet
     * Explorer is told not to cache it, which it needs to save a file sent over HTTPS.
     */
    public void respondWithFile(HttpServletResponse response, String fileName, byte[] data, int length, boolean attachment, boolean msie, T0Session session)
        throws IOException
    {
        setContentType(response, fileName);
        response.setContentLength(length);
        response.setHeader("Content-Disposition", (attachment ? "attachment" : "inline") + "; filename=\"" + fileName.replace("\"", "") + "\"");
        if (msie)
        {
            response.setHeader("Cache-Control", "private");
            response.setHeader("Pragma", "private");
        }
        try (OutputStream out = response.getOutputStream())
        {
            out.write(data, 0, length);
        }
    }

    /**
     * The platform as shown, and the import date; and how the package stands against the newest
     * version known for its platform and kind: 0 it is the newest, 1 a newer one can be imported,
     * 2 a newer one is imported, 3 it is newer than the newest known.
     *
     * @param allInstallers every package in the repository
     * @param latestEntries the newest version of each platform and kind known to the download
     *            center, by AgentInstaller.makeVersionKey
     */
    public void populateSummaryFields(List<AgentInstaller> allInstallers, Map<String, SoftwareUpdateEntry> latestEntries, T0Session session)
    {
        summaryPlatform = StringUtilities.getVisiblePlatformFromInstallerName(getName());
        Date downloaded = getDownloaded();
        summaryDownloaded = downloaded == null ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, session.getLocale()).format(downloaded);

        String version = getVersion();
        String newestLocal = version;
        for (AgentInstaller other : allInstallers)
        {
            if (other.getAgentType() == getAgentType() && getPlatform().equals(other.getPlatform())
                && StringUtilities.compareSoftwareVersionStrings(other.getVersion(), newestLocal) > 0)
            {
                newestLocal = other.getVersion();
            }
        }
        SoftwareUpdateEntry entry = latestEntries == null ? null : latestEntries.get(makeVersionKey(getAgentType(), getPlatform()));
        String newestKnown = entry == null ? null : entry.getVersion();
        if (newestKnown == null)
        {
            summaryIsLatestState = newestLocal.equals(version) ? 0 : 2;
        }
        else if (StringUtilities.compareSoftwareVersionStrings(version, newestKnown) > 0)
        {
            summaryIsLatestState = 3;
        }
        else if (StringUtilities.compareSoftwareVersionStrings(version, newestKnown) == 0)
        {
            summaryIsLatestState = 0;
        }
        else
        {
            summaryIsLatestState = StringUtilities.compareSoftwareVersionStrings(newestLocal, newestKnown) >= 0 ? 2 : 1;
        }
    }

    public String getSummaryPlatform()
    {
        return summaryPlatform;
    }

    public String getSummaryDownloaded()
    {
        return summaryDownloaded;
    }

    public int getSummaryIsLatestState()
    {
        return summaryIsLatestState;
    }

    /**
     * The key of a platform and kind of package, as the latest versions of the download center
     * are kept by.
     */
    public static String makeVersionKey(int agentType, String platform)
    {
        return agentType + "|" + platform;
    }

    /**
     * The key of one version of a platform and kind of package.
     */
    public static String makeFullVersionKey(int agentType, String platform, String version)
        throws ValidationException
    {
        if (!StringUtilities.isValidVersionString(version))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidVersion", new Object[] { version }));
        }
        return makeVersionKey(agentType, platform) + "|" + StringUtilities.toComparableVersion(version);
    }

    public String getFullVersionKey()
        throws ValidationException
    {
        return makeFullVersionKey(getAgentType(), getPlatform(), getVersion());
    }

    public void validate()
        throws ValidationException
    {
        if (getName() == null || getName().trim().length() == 0)
        {
            throw new ValidationException(com.pelsavio.ds.platform.objects.PlatformResources.ERROR_NAME_CANNOT_BE_BLANK);
        }
        if (getNotes() != null && getNotes().length() > com.dranotix.manager.core.util.ValidationUtilities.MAX_DESCRIPTION_LENGTH)
        {
            throw new ValidationException(com.pelsavio.ds.platform.objects.PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[] { Integer.valueOf(com.dranotix.manager.core.util.ValidationUtilities.MAX_DESCRIPTION_LENGTH) }));
        }
    }

    public void auditUpdated(T0Session session)
        throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(SystemEvent.Type.AGENT_INSTALLER_UPDATED, this, getName(), session);
    }

    public String toString()
    {
        return getName();
    }
}
