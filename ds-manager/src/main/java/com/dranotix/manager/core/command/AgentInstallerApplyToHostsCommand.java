package com.dranotix.manager.core.command;

import com.dranotix.commoncore.util.PlatformSupportUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.protocol.objects.Request;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterCommand;
import com.dranotix.manager.core.scheduler.jobschedulers.jobs.HostUpdaterJob;
import com.dranotix.manager.core.security.Security;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;
import com.pelsavio.ds.utils.io.XMLWriter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Upgrades the agent software of computers (HOST_UPDATE on each). For each computer whose agent
 * can be upgraded, the package is chosen from the software repository for the computer's platform
 * (an agent or relay package): the given version; else, with latestWithinSameStream, the newest
 * of the agent's major version; else, with the agent version control setting, the version the
 * tenant's agent version control sets; else the newest. A computer with no such package gets an
 * AGENT_SOFTWARE_PACKAGE_MISSING event (returned by getSystemEvents()) and is left alone. The
 * others are marked as upgrade requested (or, with a schedule, as scheduled in it) and, when not
 * scheduled, an agent upgrade job is queued for each.
 */
public class AgentInstallerApplyToHostsCommand extends HostActionCommand {

    public static final String COMMAND_UPGRADE_AGENT = "UpgradeAgent";

    /** The package chosen for each computer, until its upgrade job sends it (by tenant, then host). */
    private static final Map<Integer, Map<Integer, Integer>> pendingInstallers = new ConcurrentHashMap<>();

    /**
     * Tells an agent to fetch a package from the manager's software repository and install it.
     */
    public static class UpgradeAgentRequest extends Request {
        private final AgentInstaller installer;

        public UpgradeAgentRequest(AgentInstaller installer) {
            super(COMMAND_UPGRADE_AGENT);
            this.installer = installer;
        }

        @Override
        public void writeBean(XMLWriter xmlWriter) {
            xmlWriter.writeStartElement("Request");
            xmlWriter.writeAttributeString("cmd", COMMAND_UPGRADE_AGENT);
            xmlWriter.writeStartElement("Package");
            xmlWriter.writeAttributeString("id", String.valueOf(installer.getAgentInstallerID()));
            xmlWriter.writeAttributeString("name", installer.getName());
            xmlWriter.writeAttributeString("platform", installer.getPlatform());
            xmlWriter.writeAttributeString("version", installer.getVersion());
            xmlWriter.writeAttributeString("fingerprint", installer.getFingerprint());
            xmlWriter.writeEndElement();
            xmlWriter.writeEndElement();
        }
    }

    /**
     * The agent upgrade job's command: sends the package chosen for the computer (the newest for
     * its platform when the choice was lost, e.g. by a restart).
     */
    public static class UpgradeAgentCommand extends HostUpdaterCommand {
        @Override
        protected void commandBody(HostUpdaterJob job) throws Exception {
            Map<Integer, Integer> forTenant = pendingInstallers.get(job.context.getTenantInfo().getID());
            Integer installerID = forTenant == null ? null : forTenant.remove(job.getHostID());
            AgentInstaller installer;
            try (T0Connection t0 = job.context.beginT0Connection()) {
                installer = installerID == null ? findInstaller(job.getHost(), null, false, false, t0, null)
                        : AgentInstallerPeer.retrieveByPKNoAgentFile(installerID, t0);
            }
            if (installer == null) {
                throw new IllegalStateException("No agent package for " + job.getHostname());
            }
            job.getSession().sendRequest(new UpgradeAgentRequest(installer));
        }
    }

    public static final HostUpdaterJob.Action AGENT_UPGRADE = HostUpdaterJob.Action.registerAction(CoreNamespace.CNS, "AGENT_UPGRADE",
            new Resource(CoreNamespace.CNS, "hostUpdater.action.AGENT_UPGRADE"), UpgradeAgentCommand::new, HostUpdaterJob.CAN_QUEUE_TRUE);

    private final String version;
    private final boolean latestWithinSameStream;
    private boolean useAgentVersionControlSetting;
    private Integer scheduleID;
    private final List<SystemEvent> systemEvents = new ArrayList<>();
    private final Map<Integer, Integer> chosen = new ConcurrentHashMap<>();

    public AgentInstallerApplyToHostsCommand(List<Integer> hostIDs, String version, boolean latestWithinSameStream, ILimitedContext context) {
        super(hostIDs, context);
        this.version = version == null || version.trim().isEmpty() ? null : version.trim();
        this.latestWithinSameStream = latestWithinSameStream;
    }

    /** Take the version the tenant's agent version control sets when no version is given. */
    public void setUseAgentVersionControlSetting(boolean useAgentVersionControlSetting) {
        this.useAgentVersionControlSetting = useAgentVersionControlSetting;
    }

    /** Upgrade in the schedule's windows rather than now. */
    public void applyOnSchedule(int scheduleID) {
        this.scheduleID = Integer.valueOf(scheduleID);
    }

    /** The events about computers that could not be upgraded, from the last run. */
    public List<SystemEvent> getSystemEvents() {
        return Collections.unmodifiableList(systemEvents);
    }

    @Override
    protected boolean appliesTo(Host host) {
        return host.canUpgrade();
    }

    @Override
    protected void transactionBody(TNTransaction transaction) throws Exception {
        systemEvents.clear();
        chosen.clear();
        actedOn.clear();
        List<Host> toUpgrade = new ArrayList<>();
        try (T0Connection t0 = context.beginT0Connection()) {
            for (Host host : selectHosts(transaction)) {
                if (!appliesTo(host)) {
                    continue;
                }
                AgentInstaller installer = findInstaller(host, version, latestWithinSameStream, useAgentVersionControlSetting, t0, transaction);
                if (installer == null) {
                    if (version == null && !useAgentVersionControlSetting && runsNewest(host, latestWithinSameStream, t0)) {
                        continue;
                    }
                    systemEvents.add(SystemEventPeer.saveEvent(SystemEvent.Type.AGENT_SOFTWARE_PACKAGE_MISSING, Host.class, host.getHostID(),
                            host.getName(), new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.agentSoftwarePackageMissing",
                                    host.getPlatform(), version == null ? "" : version), transaction));
                    continue;
                }
                chosen.put(host.getHostID(), installer.getAgentInstallerID());
                toUpgrade.add(host);
            }
        }
        if (toUpgrade.isEmpty()) {
            return;
        }
        List<Integer> ids = new ArrayList<>();
        for (Host host : toUpgrade) {
            ids.add(host.getHostID());
        }
        Values values = new Values();
        values.add(Host.REQUIRESUPGRADE, Types.BOOLEAN, Boolean.TRUE);
        values.add(Host.UPGRADESTATECODE, Types.INTEGER,
                Integer.valueOf((scheduleID == null ? Host.UpgradeState.UPGRADE_REQUESTED : Host.UpgradeState.UPGRADE_SCHEDULED).getStateCode()));
        values.add(Host.UPGRADESCHEDULEID, Types.INTEGER, scheduleID);
        HostPeer.doUpdate(values, new Where("HostID", Where.IN, Types.INTEGER, ids.toArray(new Integer[ids.size()])), transaction);
        actedOn.addAll(toUpgrade);
    }

    @Override
    protected void postTransactionBody() throws Exception {
        if (!chosen.isEmpty()) {
            pendingInstallers.computeIfAbsent(context.getTenantInfo().getID(), k -> new ConcurrentHashMap<>()).putAll(chosen);
        }
        if (scheduleID == null) {
            queueJobs(AGENT_UPGRADE, false);
        }
        super.postTransactionBody();
    }

    /**
     * The package to upgrade the computer to, or null when the repository has none that fits.
     */
    static AgentInstaller findInstaller(Host host, String version, boolean latestWithinSameStream, boolean useVersionControl,
            T0Connection t0, TNSession session) throws SQLException {
        String platform = StringUtilities.getInstallerPlatformFromHostPlatform(host.getPlatform());
        if (platform == null || platform.isEmpty()) {
            return null;
        }
        int agentType = host.isRelayServer() ? 4 : 0;

        if (version == null && useVersionControl && session instanceof TNConnection) {
            PlatformSupportUtilities.PlatformWithArch platformWithArch =
                    PlatformSupportUtilities.getPlatformWithArchFromReportedHostType(host.getAgentReportedHostType());
            if (platformWithArch != null) {
                return PlatformSupportUtilities.getResultingAgentInstallerByPlatformAndArch(platformWithArch.getPlatform(),
                        platformWithArch.getArchitecture(), t0, (TNConnection) session);
            }
        }

        String target = version;
        if (target == null) {
            List<String> versions = AgentInstallerPeer.getVersionsForPlatform(platform, null, agentType, t0);
            String current = host.getAgentReportedVersion();
            String stream = latestWithinSameStream && current != null ? majorOf(current) : null;
            for (String candidate : versions) {
                if (stream != null && !stream.equals(majorOf(candidate))) {
                    continue;
                }
                if (target == null || StringUtilities.compareSoftwareVersionStrings(candidate, target) > 0) {
                    target = candidate;
                }
            }
            if (target == null) {
                return null;
            }
            if (current != null && !current.isEmpty() && StringUtilities.compareSoftwareVersionStrings(target, current) <= 0) {
                // nothing newer than what the agent runs
                return null;
            }
        }
        Criteria criteria = new Criteria(new Where(AgentInstaller.PLATFORM, platform))
                .and(new Where(AgentInstaller.VERSION, target))
                .and(new Where(AgentInstaller.AGENTTYPE, Where.IN, Types.INTEGER,
                        new Integer[] { Integer.valueOf(agentType), Integer.valueOf(6) }));
        List<AgentInstaller> installers = AgentInstallerPeer.doSelectNoAgentFile(criteria, t0);
        return installers.isEmpty() ? null : installers.get(0);
    }

    /** Whether the agent already runs a version no older than any the repository offers it. */
    private static boolean runsNewest(Host host, boolean latestWithinSameStream, T0Connection t0) throws SQLException {
        String platform = StringUtilities.getInstallerPlatformFromHostPlatform(host.getPlatform());
        String current = host.getAgentReportedVersion();
        if (platform == null || platform.isEmpty() || current == null || current.isEmpty()) {
            return false;
        }
        String stream = latestWithinSameStream ? majorOf(current) : null;
        boolean any = false;
        for (String candidate : AgentInstallerPeer.getVersionsForPlatform(platform, null, host.isRelayServer() ? 4 : 0, t0)) {
            if (stream == null || stream.equals(majorOf(candidate))) {
                if (StringUtilities.compareSoftwareVersionStrings(candidate, current) > 0) {
                    return false;
                }
                any = true;
            }
        }
        return any;
    }

    private static String majorOf(String version) {
        int dot = version.indexOf('.');
        return dot < 0 ? version : version.substring(0, dot);
    }
}
