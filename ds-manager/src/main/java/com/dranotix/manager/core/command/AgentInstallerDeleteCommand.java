/*
 * Deletes the requested packages in one primary-tenant transaction, then records a
 * SOFTWARE_PACKAGE_MODIFIED event for each deleted one in a second, tenant transaction, and last
 * removes their extracted-package directories from disk. The controlled versions are gathered from
 * every tenant before anything is deleted, so a failure reading them aborts the run with nothing
 * removed. inUseMap and deleted are reset at the start of each run and read afterwards through
 * getInUseMap() and getDeleted(). An ID that is null or matches no package ends up in neither.
 */
package com.dranotix.manager.core.command;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentInstallerPeer;
import com.dranotix.manager.core.db.AgentVersionControl;
import com.dranotix.manager.core.db.AgentVersionControlPeer;
import com.dranotix.manager.core.db.SystemEvent;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.TenantInfo;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deletes packages from the software repository (primary tenant, AGENT_INSTALLER_DELETE), with
 * the files extracted from them. A package a tenant's agent version control names (a specified
 * version of that kind) is in use: it is kept and reported by getInUseMap().
 */
public class AgentInstallerDeleteCommand extends Command {

    private static final Log log = LogFactory.getLog(AgentInstallerDeleteCommand.class);

    private final List<Integer> agentInstallerIDs;
    /**
     * Insertion-ordered, so the kept packages are reported in the order their IDs were given.
     */
    private final Map<Integer, AgentInstaller> inUseMap = new LinkedHashMap<>();
    private final List<AgentInstaller> deleted = new ArrayList<>();

    public AgentInstallerDeleteCommand(Integer agentInstallerID, ILimitedContext context) {
        // A null ID gives a one-element list holding null, which executeBody skips.
        this(Collections.singletonList(agentInstallerID), context);
    }

    public AgentInstallerDeleteCommand(List<Integer> agentInstallerIDs, ILimitedContext context) {
        super(context);
        // Copied, so later changes to the caller's list don't alter the run. A null list becomes
        // empty, and then a run only reads the controlled versions and commits an empty
        // transaction.
        this.agentInstallerIDs = agentInstallerIDs == null ? Collections.<Integer>emptyList() : new ArrayList<>(agentInstallerIDs);
    }

    @Override
    protected void authorize() throws AuthorizationException {
        // Both the primary-tenant context and the right are required, and either one missing fails
        // the command.
        if (!context.isT0() || !can(Rights.Right.AGENT_INSTALLER_DELETE)) {
            throw new AuthorizationException();
        }
    }

    @Override
    protected void executeBody() throws Exception {
        inUseMap.clear();
        deleted.clear();
        // Read before the transaction opens, so a failure here leaves every package in place.
        Set<String> controlledVersions = getControlledVersions();
        T0Transaction transaction = null;
        try {
            transaction = context.beginT0Transaction();
            for (Integer id : agentInstallerIDs) {
                if (id == null) {
                    continue;
                }
                AgentInstaller installer = AgentInstallerPeer.retrieveByPKNoAgentFile(id, transaction);
                if (installer == null) {
                    continue;
                }
                // The match is on the version string alone. A controlled version such as 20.0.1
                // keeps every agent-kind package of that version, whatever its platform.
                if (isAgentPackage(installer) && controlledVersions.contains(installer.getVersion())) {
                    inUseMap.put(id, installer);
                    continue;
                }
                AgentInstallerPeer.doDelete(new Where(AgentInstaller.AGENTINSTALLERID, id), transaction);
                deleted.add(installer);
            }
            context.commit(transaction);
        } finally {
            context.rollback(transaction);
        }

        // With nothing deleted there are no events to record and no directories to remove.
        if (deleted.isEmpty()) {
            return;
        }
        TNTransaction events = null;
        try {
            // Events go to the current tenant's database in their own transaction, after the
            // deletions have committed. A failure here leaves the packages deleted but unrecorded
            // and their extracted files still on disk.
            events = context.beginTransaction();
            for (AgentInstaller installer : deleted) {
                SystemEventPeer.saveEvent(SystemEvent.Type.SOFTWARE_PACKAGE_MODIFIED, AgentInstaller.class, installer.getAgentInstallerID(),
                        installer.getName(), new Resource(CoreNamespace.CNS, "all.systemEvents.descriptions.agentInstallerDeleted",
                                installer.getName()), events);
            }
            context.commit(events);
        } finally {
            context.rollback(events);
        }
        // Files are removed last and each failure is only logged, so one directory that can't be
        // removed neither stops the others nor fails the command.
        for (AgentInstaller installer : deleted) {
            try {
                File directory = installer.getExtractedPackageDirectory(false);
                if (directory != null && directory.exists()) {
                    FileUtils.deleteDirectory(directory);
                }
            } catch (Exception e) {
                log.warn("Unable to remove the extracted files of " + installer.getName(), e);
            }
        }
    }

    private static boolean isAgentPackage(AgentInstaller installer) {
        int type = installer.getAgentType();
        // Only types 0, 4 and 6 can be protected by version control. A package of any other type
        // is deleted even when its version is controlled.
        return type == 0 || type == 4 || type == 6;
    }

    /**
     * The versions the tenants' agent version controls name.
     */
    private static Set<String> getControlledVersions() throws SQLException {
        Set<String> versions = new HashSet<>();
        // Every database-ready tenant is read, so a version named by any one of them protects the
        // package.
        for (TenantInfo tenantInfo : Tenants.getAllTenantInfoDatabaseReady()) {
            try (TNConnection connection = Tenants.getTenantSystemContext(tenantInfo).beginConnection()) {
                Criteria criteria = new Criteria(new Where(AgentVersionControl.VERSIONCONTROLTYPE, (int) AgentVersionControl.TYPE_SPECIFIED));
                for (AgentVersionControl control : AgentVersionControlPeer.doSelect(criteria, connection)) {
                    String version = control.getSpecifiedAgentVersion();
                    // Null or empty specified versions are ignored.
                    if (version != null && !version.isEmpty()) {
                        versions.add(version);
                    }
                }
            } catch (SQLException e) {
                log.warn("Unable to read the agent version controls of " + tenantInfo, e);
                // Rethrown after logging, so one unreadable tenant aborts the whole delete before
                // any package is removed.
                throw e;
            }
        }
        return versions;
    }

    /** The packages kept because they are in use, by ID, from the last run. */
    public Map<Integer, AgentInstaller> getInUseMap() {
        return Collections.unmodifiableMap(inUseMap);
    }

    /** The packages deleted by the last run. */
    public List<AgentInstaller> getDeleted() {
        return Collections.unmodifiableList(deleted);
    }
}
