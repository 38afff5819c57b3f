package com.dranotix.manager.core.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.command.AgentInstallerStoreCommand;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.SoftwareUpdateDownloadJob;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;

import java.net.URL;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Queries of the download center's software catalog.
 */
public class SoftwareUpdateEntryPeer extends PersistentPeer
{
    public static SoftwareUpdateEntry retrieveByPK(Integer primaryKeyID, T0Session session)
        throws SQLException
    {
        return primaryKeyID == null ? null : (SoftwareUpdateEntry)PersistentPeer.retrieveByPK(new SoftwareUpdateEntry(), primaryKeyID, session);
    }

    public static List<SoftwareUpdateEntry> doSelect(Criteria criteria, T0Session session)
        throws SQLException
    {
        return PersistentPeer.doSelect(SoftwareUpdateEntry.class, criteria, session);
    }

    public static void doDelete(Where where, T0Session session)
        throws SQLException
    {
        PersistentPeer.doDelete(SoftwareUpdateEntry.TABLE_NAME, where, session);
    }

    /**
     * The newest version of each platform and kind of package (by AgentInstaller.makeVersionKey).
     */
    public static Map<String, SoftwareUpdateEntry> getLatestVersionMap(List<SoftwareUpdateEntry> entries)
    {
        Map<String, SoftwareUpdateEntry> latest = new HashMap<String, SoftwareUpdateEntry>();
        for (SoftwareUpdateEntry entry : entries)
        {
            String key = entry.makeVersionKey();
            SoftwareUpdateEntry known = latest.get(key);
            if (known == null || StringUtilities.compareSoftwareVersionStrings(entry.getVersion(), known.getVersion()) > 0)
            {
                latest.put(key, entry);
            }
        }
        return latest;
    }

    /**
     * The newest version of each platform and kind of package the catalog lists (hidden ones
     * left out).
     */
    public static Map<String, SoftwareUpdateEntry> getLatestVersionMap(T0Session session)
        throws SQLException
    {
        return getLatestVersionMap(doSelect(new Criteria(new Where(SoftwareUpdateEntry.ISHIDDEN, false)), session));
    }

    /**
     * The catalog's packages that are newer than the newest package of the same platform and kind
     * among the software (only for the platforms and kinds there is software of).
     */
    public static Set<SoftwareUpdateEntry> getApplicableUpdates(Collection<AgentInstaller> installers, Map<String, SoftwareUpdateEntry> latestEntries)
    {
        Map<String, String> newestInstalled = new HashMap<String, String>();
        for (AgentInstaller installer : installers)
        {
            String key = AgentInstaller.makeVersionKey(installer.getAgentType(), installer.getPlatform());
            String known = newestInstalled.get(key);
            if (known == null || StringUtilities.compareSoftwareVersionStrings(installer.getVersion(), known) > 0)
            {
                newestInstalled.put(key, installer.getVersion());
            }
        }
        Set<SoftwareUpdateEntry> applicable = new HashSet<SoftwareUpdateEntry>();
        for (Map.Entry<String, String> installed : newestInstalled.entrySet())
        {
            SoftwareUpdateEntry latest = latestEntries.get(installed.getKey());
            if (latest != null && StringUtilities.compareSoftwareVersionStrings(latest.getVersion(), installed.getValue()) > 0)
            {
                applicable.add(latest);
            }
        }
        return applicable;
    }

    public static void populateSummaryFields(List<SoftwareUpdateEntry> entries, Map<String, AgentInstaller> installersByFullVersionKey, T0Session session)
        throws SQLException
    {
        List<AgentInstaller> installers = new java.util.ArrayList<AgentInstaller>(installersByFullVersionKey.values());
        Set<SoftwareUpdateEntry> applicable = getApplicableUpdates(installers, getLatestVersionMap(session));
        for (SoftwareUpdateEntry entry : entries)
        {
            entry.populateSummaryFields(installersByFullVersionKey, applicable, session);
        }
    }

    /**
     * The package of the platform and version: the one among the software, else the one the
     * download center offers, downloaded and stored first.
     *
     * @param required fail (ValidationException) when neither has it; else return null
     */
    public static AgentInstaller getAgentPackageFromDatabaseOrDownloadCenterWithVersion(String platform, String version, boolean required, Context context)
        throws Exception
    {
        AgentInstaller installer = findInstaller(platform, version, context);
        if (installer != null)
        {
            return installer;
        }
        List<SoftwareUpdateEntry> entries;
        try (T0Connection connection = context.beginT0Connection())
        {
            entries = doSelect(new Criteria(new Where(SoftwareUpdateEntry.PLATFORM, platform)).and(new Where(SoftwareUpdateEntry.VERSION, version)), connection);
        }
        if (entries.isEmpty())
        {
            if (required)
            {
                throw new ValidationException(new Resource(CoreNamespace.CNS, "error.softwarePackageNotAvailable", new Object[] { platform, version }));
            }
            return null;
        }
        SoftwareUpdateEntry entry = entries.get(0);
        URL url = SoftwareUpdateDownloadJob.getDownloadUrl(entry.getFileName(), context.getDefaultLocale());
        new AgentInstallerStoreCommand(url, entry.getFileName(), entry.getSummary(), true, AgentInstallerStoreCommand.SOURCE_DOWNLOAD_CENTER, entry.getReleaseType(), true, context).execute();
        installer = findInstaller(platform, version, context);
        if (installer == null && required)
        {
            throw new ValidationException(new Resource(CoreNamespace.CNS, "error.softwarePackageNotAvailable", new Object[] { platform, version }));
        }
        return installer;
    }

    private static AgentInstaller findInstaller(String platform, String version, Context context)
        throws SQLException
    {
        try (T0Connection connection = context.beginT0Connection())
        {
            List<AgentInstaller> found = AgentInstallerPeer.doSelectNoAgentFile(
                new Criteria(new Where(AgentInstaller.PLATFORM, platform)).and(new Where(AgentInstaller.VERSION, version)), connection);
            return found.isEmpty() ? null : found.get(0);
        }
    }
}
