package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.EsxVersionInfo;
import com.dranotix.manager.core.general.exceptions.FileExistsValidationException;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static access to the agentinstallers table, the software repository.
 */
public class AgentInstallerPeer extends PersistentPeer
{
    private static final Log log = LogFactory.getLog(AgentInstallerPeer.class);

    public static AgentInstaller retrieveByPK(Integer primaryKeyID, T0Session session)
        throws SQLException
    {
        return (AgentInstaller)PersistentPeer.retrieveByPK(new AgentInstaller(), primaryKeyID, session);
    }

    /**
     * The package without its file, which getAgentFile reads when needed.
     */
    public static AgentInstaller retrieveByPKNoAgentFile(Integer primaryKeyID, T0Session session)
        throws SQLException
    {
        List<AgentInstaller> installers = doSelectNoAgentFile(new Criteria(new Where(AgentInstaller.AGENTINSTALLERID, primaryKeyID)), session);
        if (installers.isEmpty())
        {
            throw new ObjectNotFoundSQLException("AgentInstaller " + primaryKeyID + " not found");
        }
        return installers.get(0);
    }

    public static List<AgentInstaller> doSelectWithAgentFile(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(AgentInstaller.class, criteria, session);
    }

    /**
     * Selects without the package files, which are large. A criteria that already names the
     * columns to read is left as it is.
     */
    public static List<AgentInstaller> doSelectNoAgentFile(Criteria criteria, T0Session session)
        throws SQLException
    {
        if (criteria.getPropertiesToPopulate() == null || criteria.getPropertiesToPopulate().isEmpty())
        {
            for (SchemaColumn<?> column : AgentInstaller.getSchemaTableStatic().getSchemaColumns())
            {
                if (!AgentInstaller.AGENTFILE.equals(column.getName()))
                {
                    criteria.addPropertyToPopulate(column.getName());
                }
            }
        }
        return PersistentPeer.doSelect(AgentInstaller.class, criteria, session);
    }

    public static void doDelete(Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doDelete(AgentInstaller.TABLE_NAME, where, session);
    }

    /**
     * The kind of package (the AgentType code) that a file name gives, or -1 for a name of no
     * known kind. Names start with the kind: Agent-, Relay-, Appliance-, Gateway-, FilterDriver-,
     * KernelSupport- or Help-. An agent zip is a package of the current format (6) except on AIX,
     * whose agents came as zips of the old format (0).
     */
    public static int getType(String fileName)
    {
        if (fileName == null)
        {
            return -1;
        }
        String name = fileName.trim();
        if (name.startsWith("Agent-"))
        {
            return name.toLowerCase().endsWith(".zip") && !name.startsWith("Agent-AIX") ? 6 : 0;
        }
        if (name.startsWith("KernelSupport-"))
        {
            return 7;
        }
        if (name.startsWith("Help-"))
        {
            return 8;
        }
        if (name.startsWith("Appliance-"))
        {
            return 3;
        }
        if (name.startsWith("Relay-"))
        {
            return 4;
        }
        if (name.startsWith("Gateway-"))
        {
            return 1;
        }
        if (name.startsWith("FilterDriver-"))
        {
            return 2;
        }
        return -1;
    }

    /**
     * True when the file is a package of the current format.
     */
    public static boolean isLegoPackage(File file)
    {
        return AgentInstaller.isPackage(file);
    }

    /**
     * Checks a package that is being imported: its name must give a kind, a platform and a valid
     * version, and no stored package may have its name or its content (fingerprint).
     */
    public static void validateInstallerName(String installerName, String platform, String version, String fingerprint, T0Session session)
        throws ValidationException, SQLException
    {
        if (getType(installerName) < 0 || platform == null || platform.length() == 0 || !StringUtilities.isValidVersionString(version))
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidInstallerFile").setFormatObjects(new Object[] { installerName }));
        }
        Where sameName = new Where(AgentInstaller.NAME, installerName);
        Where sameContent = new Where(AgentInstaller.FINGERPRINT, fingerprint);
        Criteria criteria = new Criteria(fingerprint == null || fingerprint.length() == 0 ? sameName : new Where(sameName, Where.OR, sameContent));
        criteria.addPropertyToPopulate(AgentInstaller.AGENTINSTALLERID);
        if (!doSelectNoAgentFile(criteria, session).isEmpty())
        {
            throw new FileExistsValidationException(installerName);
        }
    }

    /**
     * Every package with a valid version, by AgentInstaller.makeFullVersionKey.
     */
    public static Map<String, AgentInstaller> getInstallersByFullVersionMap(T0Session session)
        throws SQLException
    {
        Map<String, AgentInstaller> map = new HashMap<String, AgentInstaller>();
        for (AgentInstaller installer : doSelectNoAgentFile(new Criteria(), session))
        {
            try
            {
                map.put(installer.getFullVersionKey(), installer);
            }
            catch (ValidationException e)
            {
                log.debug("Agent installer " + installer.getName() + " has no valid version", e);
            }
        }
        return map;
    }

    private static boolean isAgent(AgentInstaller installer)
    {
        return installer.getAgentType() == Host.AGENTTYPE_AGENT || installer.getAgentType() == Host.AGENTTYPE_LEGO_AGENT;
    }

    /**
     * The newest agent package of each platform, by platform.
     */
    public static Map<String, AgentInstaller> getLatestVersionMapNoProductKey(List<AgentInstaller> installers)
        throws ValidationException
    {
        Map<String, AgentInstaller> map = new HashMap<String, AgentInstaller>();
        for (AgentInstaller installer : installers)
        {
            if (!isAgent(installer))
            {
                continue;
            }
            if (!StringUtilities.isValidVersionString(installer.getVersion()))
            {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.invalidVersion", new Object[] { installer.getVersion() }));
            }
            AgentInstaller current = map.get(installer.getPlatform());
            if (current == null || StringUtilities.compareSoftwareVersionStrings(installer.getVersion(), current.getVersion()) > 0)
            {
                map.put(installer.getPlatform(), installer);
            }
        }
        return map;
    }

    private static AgentInstaller newest(List<AgentInstaller> installers)
    {
        AgentInstaller newest = null;
        for (AgentInstaller installer : installers)
        {
            if (newest == null || StringUtilities.compareSoftwareVersionStrings(installer.getVersion(), newest.getVersion()) > 0)
            {
                newest = installer;
            }
        }
        return newest;
    }

    private static AgentInstaller getLatest(int agentType, List<String> platforms, T0Session session)
        throws SQLException
    {
        Criteria criteria = new Criteria(new Where(AgentInstaller.AGENTTYPE, Integer.valueOf(agentType)));
        if (platforms != null)
        {
            if (platforms.isEmpty())
            {
                return null;
            }
            criteria.and(new Where(AgentInstaller.PLATFORM, Where.IN, Types.VARCHAR, platforms.toArray()));
        }
        return newest(doSelectNoAgentFile(criteria, session));
    }

    /**
     * The newest appliance for one of the platforms, or null.
     */
    public static AgentInstaller getLatestAppliance(List<String> supportedPlatforms, T0Session session)
        throws SQLException
    {
        return getLatest(Host.AGENTTYPE_APPLIANCE, supportedPlatforms, session);
    }

    /**
     * The newest filter driver for one of the platforms, or null.
     */
    public static AgentInstaller getLatestVIB(List<String> supportedPlatforms, T0Session session)
        throws SQLException
    {
        return getLatest(2, supportedPlatforms, session);
    }

    /**
     * The newest appliance that still deploys on ESX 5 hosts (those of the appliance platforms
     * that the manager knows for ESX 5), or null when there is none.
     */
    public static PackageInfo getLatestApplianceWithinESXVersion5(T0Session session)
        throws SQLException
    {
        AgentInstaller appliance = getLatest(Host.AGENTTYPE_APPLIANCE, EsxVersionInfo.getSupportedAppliancePackagePlatforms("5.5"), session);
        return appliance == null ? null : new PackageInfo(appliance.getVersion(), appliance.getPlatform());
    }

    /**
     * True when an appliance of exactly this version is stored.
     */
    public static boolean isTargetVersionApplianceExist(String version, T0Session session)
        throws SQLException
    {
        Criteria criteria = new Criteria(new Where(AgentInstaller.AGENTTYPE, Integer.valueOf(Host.AGENTTYPE_APPLIANCE)))
            .and(new Where(AgentInstaller.VERSION, StringUtilities.toComparableVersion(version)));
        criteria.addPropertyToPopulate(AgentInstaller.AGENTINSTALLERID);
        return !doSelectNoAgentFile(criteria, session).isEmpty();
    }

    private static String getLatestVersion(String platform, int agentType, boolean ltsOnly, T0Session session)
        throws SQLException
    {
        Criteria criteria = new Criteria(new Where(AgentInstaller.AGENTTYPE, Integer.valueOf(agentType)))
            .and(new Where(AgentInstaller.PLATFORM, platform));
        if (ltsOnly)
        {
            criteria.and(new Where(AgentInstaller.RELEASETYPE, Integer.valueOf(AgentInstaller.RELEASE_TYPE_LTS)));
        }
        AgentInstaller newest = newest(doSelectNoAgentFile(criteria, session));
        return newest == null ? null : newest.getVersion();
    }

    /**
     * The newest version of this kind of package for the platform, or null.
     */
    public static String getLatestSoftwareVersion(String platform, int agentType, T0Session session)
        throws SQLException
    {
        return getLatestVersion(platform, agentType, false, session);
    }

    /**
     * The newest long-term support version of this kind of package for the platform, or null.
     */
    public static String getLatestLtsSoftwareVersion(String platform, int agentType, T0Session session)
        throws SQLException
    {
        return getLatestVersion(platform, agentType, true, session);
    }

    /**
     * The versions that a computer of the platform and agent type can be upgraded to. An agent or
     * relay takes packages of its own kind or of the current format. With noArchPlatform given,
     * packages of every architecture of that platform count.
     */
    public static List<String> getVersionsForPlatform(String platform, String noArchPlatform, int agentType, T0Session session)
        throws SQLException
    {
        Set<Integer> types = new HashSet<Integer>();
        types.add(Integer.valueOf(agentType));
        if (agentType == Host.AGENTTYPE_AGENT || agentType == Host.AGENTTYPE_RELAY)
        {
            types.add(Integer.valueOf(Host.AGENTTYPE_LEGO_AGENT));
        }
        Criteria criteria = new Criteria(new Where(AgentInstaller.AGENTTYPE, Where.IN, Types.INTEGER, types.toArray()));
        List<String> versions = new ArrayList<String>();
        for (AgentInstaller installer : doSelectNoAgentFile(criteria, session))
        {
            boolean platformMatches = noArchPlatform != null
                ? noArchPlatform.equals(StringUtilities.getNoArchInstallerPlatformName(installer.getPlatform()))
                : installer.getPlatform().equals(platform);
            if (platformMatches && !versions.contains(installer.getVersion()))
            {
                versions.add(installer.getVersion());
            }
        }
        return versions;
    }

    public static void populateSummaryFields(List<AgentInstaller> installers, Map<String, SoftwareUpdateEntry> latestEntries, T0Session session)
    {
        populateSummaryFields(installers, installers, latestEntries, session);
    }

    /**
     * Fills the summary fields of the packages given, against all packages of the repository.
     */
    public static void populateSummaryFields(List<AgentInstaller> installers, List<AgentInstaller> allInstallers, Map<String, SoftwareUpdateEntry> latestEntries, T0Session session)
    {
        for (AgentInstaller installer : installers)
        {
            installer.populateSummaryFields(allInstallers, latestEntries, session);
        }
    }

    /**
     * A version of a package and the platform (with architecture) it is for.
     */
    public static class PackageInfo
    {
        private String version;
        private String platform;

        public PackageInfo(String version, String platform)
        {
            this.version = version;
            this.platform = platform;
        }

        public String getVersion()
        {
            return version;
        }

        public void setVersion(String version)
        {
            this.version = version;
        }

        public String getPlatform()
        {
            return platform;
        }

        public void setPlatform(String platform)
        {
            this.platform = platform;
        }
    }
}
