/*
 * Counts, over a set of the tenant's visible computers, how many run the newest stored agent
 * package for their platform and agent type and how many need a newer one, keeping the IDs of the
 * latter. The static entry points select the hosts and hand them to compute, which fills the
 * counters of a fresh instance. The string methods then render that result as a message and a
 * search link. Computers without an agent version or platform land in neither total.
 */
package com.dranotix.manager.core.au;

import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.util.HostFilter;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.SystemContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * How up to date the agents of a tenant's computers are: a computer needs deployment when a
 * newer software package of its platform and agent type is stored than the agent it runs.
 */
public class AgentInstallerPackageInfo
{
    /** Virtual appliances older than this cannot be upgraded in place. */
    static final String APPLIANCE_IN_PLACE_UPGRADE_VERSION = "9.5.0.0";

    /**
     * Filled only by compute, so each instance is a snapshot of one run.
     */
    private int deployed = 0;
    private int needDeployed = 0;
    private int needDeployedPre95DSVA = 0;
    private final List<Integer> needDeployedHostList = new ArrayList<Integer>();
    /**
     * Replaced in compute by the session's locale; getSoftwareHostOutOfDateString uses it.
     */
    private Locale locale = Locale.getDefault();

    public int getDeployed() { return deployed; }

    public int getNeedDeployed() { return needDeployed; }

    public int getNeedDeployedPre95DSVA() { return needDeployedPre95DSVA; }

    /**
     * Returns the field itself, so changes made by a caller show in this result.
     */
    public List<Integer> getNeedDeployedHostList() { return needDeployedHostList; }

    /** The status of the tenant's visible computers. */
    public static AgentInstallerPackageInfo getSummaryStatus(TNSession session) throws SQLException
    {
        // An empty Criteria adds no filter beyond what doSelectNoHidden applies.
        return compute(HostPeer.doSelectNoHidden(new Criteria(), session), session);
    }

    /** The status of the computers in the widget's filter. */
    public static AgentInstallerPackageInfo getSummaryStatusForHostFilter(TNSession session, HostFilter hostFilter)
        throws SQLException
    {
        Criteria criteria = new Criteria();
        // A null filter gives the same hosts as getSummaryStatus.
        if (hostFilter != null)
        {
            hostFilter.appendToCriteria(criteria, "hosts", "HostID", session);
        }
        return compute(HostPeer.doSelectNoHidden(criteria, session), session);
    }

    static AgentInstallerPackageInfo compute(List<Host> hosts, TNSession session) throws SQLException
    {
        AgentInstallerPackageInfo info = new AgentInstallerPackageInfo();
        info.locale = session.getContext().getLocale();
        // Caches the latest version per platform and agent type, so the package lookup runs once
        // per pair rather than once per host.
        Map<String, String> latestByPlatform = new HashMap<String, String>();
        SystemContext t0 = Tenants.getT0SystemContext();
        // One T0 connection, opened for the whole loop, serves every package lookup.
        try (T0Connection t0Connection = t0.beginT0Connection())
        {
            for (Host host : hosts)
            {
                String version = host.getAgentVersion() == null ? null : host.getAgentVersion().toString();
                // Such hosts are skipped, so deployed plus needDeployed can be less than
                // hosts.size().
                if (version == null || version.isEmpty() || host.getPlatform() == null)
                {
                    continue;
                }
                // Platform "X" with agent type 3 gives the key "X/3".
                String key = host.getPlatform() + "/" + host.getAgentType();
                if (!latestByPlatform.containsKey(key))
                {
                    // containsKey is checked rather than a null get, so a null result (no package
                    // stored) is cached as well and not queried again.
                    latestByPlatform.put(key, AgentInstallerPeer.getLatestSoftwareVersion(host.getPlatform(), host.getAgentType(), t0Connection));
                }
                String latest = latestByPlatform.get(key);
                if (latest != null && StringUtilities.compareSoftwareVersionStrings(latest, version) > 0)
                {
                    info.needDeployed++;
                    info.needDeployedHostList.add(host.getHostID());
                    if (host.isDSVA() && StringUtilities.compareSoftwareVersionStrings(APPLIANCE_IN_PLACE_UPGRADE_VERSION, version) > 0)
                    {
                        info.needDeployedPre95DSVA++;
                    }
                }
                else
                {
                    info.deployed++;
                }
            }
        }
        return info;
    }

    /** "All computers are up to date" or how many are not. */
    public String getSoftwareHostOutOfDateString()
    {
        ResourceManager rm = ResourceManager.getInstance(locale, CoreNamespace.CNS);
        // Also taken when no host was counted at all.
        if (needDeployed == 0)
        {
            return rm.getString("all.hosts.softwarestatus.allUpToDate");
        }
        return rm.format("all.hosts.softwarestatus.outOfDateCount", new Object[] { Integer.valueOf(needDeployed) });
    }

    /** The computers screen, searched for the computers whose software is out of date. */
    public String getSoftwareHostOutOfDateQueryLink(ILimitedContext context)
    {
        // Uses the caller's context locale, not the one stored by compute.
        ResourceManager rm = ResourceManager.getInstance(context.getLocale(), CoreNamespace.CNS);
        try
        {
            // The localized label is URL-encoded as UTF-8 so spaces and non-ASCII characters
            // survive in the query string.
            return "Hosts.screen?searchOpen=true&searchActive_0=true&searchColumn_0=summarySoftwareStatus&searchType_0=EQUAL&searchQuery_0="
                    + URLEncoder.encode(rm.getString("all.hosts.softwarestatus.outdated"), "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform supports UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
