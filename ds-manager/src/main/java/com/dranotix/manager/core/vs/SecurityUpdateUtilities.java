package com.dranotix.manager.core.vs;

import com.dranotix.commoncore.util.VSUCrypt;
import com.dranotix.manager.core.db.VulnerabilityShieldUpdate;
import com.dranotix.manager.core.db.VulnerabilityShieldUpdatePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.crypto.PrivateKey;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.vs.IApplierFactory;
import com.pelsavio.ds.platform.objects.vs.ISecurityUpdateParser;

import java.io.ByteArrayInputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Security updates (rule updates, "VSU"): reading a stored or imported update, what it is
 * (version, release date), storing it, and the tenant's state of installed updates.
 * <p>
 * An update is an XML document whose root carries Version, Available (release time in ms) and
 * Scheme (the format revision) attributes. It is stored wrapped and encrypted
 * (commoncore SecurityUpdateUtilities); updates of suites before 6 are encrypted with the
 * license they were issued to (VSUCrypt).
 */
public class SecurityUpdateUtilities
{
    /** Suites before this are encrypted with their license key. */
    static final int FIRST_WRAPPED_SUITE = 6;

    /** The newest stored security update and whether it is the one installed. */
    public static class LatestUpdateInformation
    {
        private final Integer latestUpdateID;
        private final String latestUpdateVersion;
        private final boolean latestLocallyAvailableUpdateApplied;

        public LatestUpdateInformation(Integer latestUpdateID, String latestUpdateVersion, boolean applied)
        {
            this.latestUpdateID = latestUpdateID;
            this.latestUpdateVersion = latestUpdateVersion;
            this.latestLocallyAvailableUpdateApplied = applied;
        }

        public Integer getLatestUpdateID()
        {
            return latestUpdateID;
        }

        public String getLatestUpdateVersion()
        {
            return latestUpdateVersion;
        }

        public String getLatestUpdateVersionTrendFormat()
        {
            return convertVerStrToTrendScheme(latestUpdateVersion);
        }

        public boolean isLatestLocallyAvailableUpdateApplied()
        {
            return latestLocallyAvailableUpdateApplied;
        }
    }

    static Document parse(byte[] xml) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(new ByteArrayInputStream(xml));
    }

    /** An imported or stored update (suite 6 or later). */
    public static Document decryptVSU(byte[] bytes) throws Exception
    {
        return parse(com.dranotix.commoncore.util.SecurityUpdateUtilities.decrypt(bytes).getData());
    }

    /** An update of an older suite, encrypted with one of these license keys. */
    public static Document decryptVSU(byte[] bytes, PrivateKey[] privateKeys) throws Exception
    {
        Exception last = null;
        for (PrivateKey key : privateKeys == null ? new PrivateKey[0] : privateKeys)
        {
            try
            {
                return parse(VSUCrypt.decrypt(bytes, key));
            }
            catch (Exception e)
            {
                last = e;
            }
        }
        throw last != null ? last : new IllegalArgumentException("No key decrypts the security update.");
    }

    /** A stored update. */
    public static Document decryptVSU(VulnerabilityShieldUpdate vsu) throws Exception
    {
        return decryptVSU(vsu, vsu.getUpdateFile());
    }

    /** The bytes of a stored update, decrypted as its suite requires. */
    public static Document decryptVSU(VulnerabilityShieldUpdate vsu, byte[] bytes) throws Exception
    {
        if (vsu.getSuite() < FIRST_WRAPPED_SUITE)
        {
            return parse(VSUCrypt.decrypt(bytes, new PrivateKey(vsu.getLicense())));
        }
        return decryptVSU(bytes);
    }

    public static String getVersionString(Document update)
    {
        return update.getDocumentElement().getAttribute("Version");
    }

    /** The release time of the update; null when it has none. */
    public static Date getAvailable(Document update)
    {
        String available = update.getDocumentElement().getAttribute("Available");
        if (available == null || available.isEmpty())
        {
            return null;
        }
        return new Date(Long.parseLong(available.trim()));
    }

    /** The update's format revision; 1 when not given. */
    public static int getScheme(Document update)
    {
        Element root = update.getDocumentElement();
        String scheme = root.getAttribute("Scheme");
        return scheme == null || scheme.isEmpty() ? 1 : Integer.parseInt(scheme.trim());
    }

    /**
     * A version as administrators know it: "YEAR-NUMBER" with the number of three digits, e.g.
     * "20.0.37" gives "20-037". A version that does not have that form is shown as it is.
     */
    public static String convertVerStrToTrendScheme(String version)
    {
        if (version == null)
        {
            return "";
        }
        String[] parts = version.trim().split("\\.");
        if (parts.length < 2 || !parts[0].matches("\\d+") || !parts[parts.length - 1].matches("\\d+"))
        {
            return version;
        }
        return parts[0] + "-" + String.format("%03d", Integer.valueOf(parts[parts.length - 1]));
    }

    /**
     * Rules issued after this date are applied in detect-only mode: the date of the installed
     * update while it was installed in detect-only mode, else null.
     */
    public static Date getDetectOnlyAfterDate(TNSession session) throws SQLException
    {
        if (!Settings.loadSystemSettingAsBoolean(SystemSettingHidden.installedVSUInDetectOnlyMode, session))
        {
            return null;
        }
        String installed = Settings.loadSystemSettingAsString(SystemSettingHidden.lastInstalledVSUDate, session);
        return installed == null || installed.isEmpty() ? null : new Date(Long.parseLong(installed));
    }

    public static Date getDetectOnlyAfterDate(ILimitedContext context) throws SQLException
    {
        try (com.pelsavio.ds.platform.objects.mt.TNConnection connection = context.beginConnection())
        {
            return getDetectOnlyAfterDate(connection);
        }
    }

    /** The newest stored update, or null when none is stored. */
    public static LatestUpdateInformation getLatestUpdateInformation(TNSession session) throws SQLException
    {
        List<VulnerabilityShieldUpdate> updates = VulnerabilityShieldUpdatePeer.doSelect(new Criteria().orderBy("Available", false), session);
        if (updates.isEmpty())
        {
            return null;
        }
        VulnerabilityShieldUpdate latest = updates.get(0);
        String installed = Settings.loadSystemSettingAsString(SystemSettingHidden.installedVSUVersion, session);
        return new LatestUpdateInformation(latest.getVulnerabilityShieldUpdateID(), latest.getVersion(),
                latest.getVersion() != null && latest.getVersion().equals(installed));
    }

    /** Whether the newest stored update is installed (true when none is stored). */
    public static boolean isLatestUpdateApplied(TNSession session) throws SQLException
    {
        LatestUpdateInformation information = getLatestUpdateInformation(session);
        return information == null || information.isLatestLocallyAvailableUpdateApplied();
    }

    /** When an update was last installed; the epoch when never. */
    public static Date getLastTimeApplied(TNSession session) throws SQLException
    {
        String installed = Settings.loadSystemSettingAsString(SystemSettingHidden.installedVSUDate, session);
        return installed == null || installed.isEmpty() ? new Date(0) : new Date(Long.parseLong(installed));
    }

    /**
     * Stores an update (or the new file of a stored one) and, when it was installed, records it
     * as the installed update. A version not stored before is marked as a new rule update for the
     * update wizards (IAuUtilities.isNewDSRUavailable). Older stored updates beyond
     * maximumSecurityUpdatesArchived are removed.
     *
     * @param detectOnly it was installed in detect-only mode
     * @param installed it was installed now
     */
    public static VulnerabilityShieldUpdate storeVulnerabilityShieldUpdate(VulnerabilityShieldUpdate existing, byte[] bytes,
            String version, int suite, Date available, boolean detectOnly, boolean installed, TNSession session) throws Exception
    {
        VulnerabilityShieldUpdate vsu = existing;
        if (vsu == null)
        {
            List<VulnerabilityShieldUpdate> same = VulnerabilityShieldUpdatePeer.doSelect(new Criteria().where("Version", version), session);
            vsu = same.isEmpty() ? new VulnerabilityShieldUpdate() : same.get(0);
            if (same.isEmpty())
            {
                Settings.saveSystemSetting(SystemSettingHidden.newDSRUAvailable, true, null, session);
            }
        }
        vsu.setVersion(version);
        vsu.setSuite(suite);
        vsu.setAvailable(available);
        vsu.setUpdateFile(bytes);
        vsu.save(session);
        if (installed)
        {
            String previousVersion = Settings.loadSystemSettingAsString(SystemSettingHidden.installedVSUVersion, session);
            String previousDate = Settings.loadSystemSettingAsString(SystemSettingHidden.installedVSUDate, session);
            Settings.saveSystemSetting(SystemSettingHidden.lastInstalledVSUVersion, previousVersion, null, session);
            Settings.saveSystemSetting(SystemSettingHidden.lastInstalledVSUDate, previousDate, null, session);
            Settings.saveSystemSetting(SystemSettingHidden.installedVSUVersion, version, null, session);
            Settings.saveSystemSetting(SystemSettingHidden.installedVSUDate, String.valueOf(System.currentTimeMillis()), null, session);
            Settings.saveSystemSetting(SystemSettingHidden.installedVSUInDetectOnlyMode, detectOnly, null, session);
        }
        pruneArchive(session);
        return vsu;
    }

    static void pruneArchive(TNSession session) throws Exception
    {
        int keep = Settings.loadSystemSettingAsInt(SystemSettingEditable.maximumSecurityUpdatesArchived, session);
        if (keep <= 0)
        {
            return;
        }
        String installed = Settings.loadSystemSettingAsString(SystemSettingHidden.installedVSUVersion, session);
        List<VulnerabilityShieldUpdate> updates = VulnerabilityShieldUpdatePeer.doSelect(new Criteria().orderBy("Available", false), session);
        for (int i = keep; i < updates.size(); i++)
        {
            if (!updates.get(i).getVersion().equals(installed))
            {
                updates.get(i).delete(session);
            }
        }
    }

    /**
     * What an update brings, as the modules describe it, for the updates screen.
     */
    public static String getContents(Document update, Date since, Locale locale, ILimitedContext context) throws Exception
    {
        StringBuilder sb = new StringBuilder();
        long sinceTime = since == null ? 0 : since.getTime();
        for (IApplierFactory factory : AllApplierFactories.factories.getAll())
        {
            for (ISecurityUpdateParser parser : factory.getParsers())
            {
                String contents = parser.getContents(update, sinceTime, locale, context);
                if (contents != null && !contents.isEmpty())
                {
                    sb.append(contents);
                }
            }
        }
        return sb.toString();
    }
}
