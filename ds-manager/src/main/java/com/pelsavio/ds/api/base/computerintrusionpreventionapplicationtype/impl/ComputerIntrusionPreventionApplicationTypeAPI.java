/*
 * Exposes list, describe, modify and reset operations for the intrusion prevention application
 * types (connection types) on one computer, using per-computer ConnectionTypeOverride rows keyed
 * by HostID and ConnectionTypeID. Each public method reads the UserContext from a request
 * attribute, checks the computer against the HOST_UPDATE right, and gets the set of connection
 * type IDs assigned to the host through its security profile inheritance chain. Reads build an
 * ApplicationTypeWithOverrides wrapper from the base ConnectionType, the host override and the
 * chain's policy overrides, then convert it to an ApplicationType. Writes save or delete the host
 * override in a transaction, audit the host and flag it for update, run HostSaveCommand and poke
 * the host job scheduler after commit, then return a fresh read of the same type.
 */
package com.pelsavio.ds.api.base.computerintrusionpreventionapplicationtype.impl;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.command.HostSaveCommand;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.scheduler.Scheduler;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.SecurityProfileChainUtils;
import com.dranotix.manager.webclient.screens.objects.HostStatus;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.base.applicationtype.objects.ApplicationType;
import com.pelsavio.ds.api.base.applicationtype.objects.ApplicationTypeWithOverrides;
import com.pelsavio.ds.api.base.applicationtype.objects.ApplicationTypes;
import com.pelsavio.ds.api.base.computer.impl.ComputerUtil;
import com.pelsavio.ds.api.base.computerintrusionpreventionapplicationtype.contract.IComputerIntrusionPreventionApplicationTypeAPI;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypeOverride;
import com.pelsavio.ds.network.db.ConnectionTypeOverridePeer;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.detectionengine.NetworkRecommendationPlugins;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ComputerIntrusionPreventionApplicationTypeAPI implements IComputerIntrusionPreventionApplicationTypeAPI {

    static final Log log = LogFactory.getLog(ComputerIntrusionPreventionApplicationTypeAPI.class);

    /**
     * Lists every application type assigned to the computer, sorted by ID; with overrides true,
     * only types whose wrapper reports overrides are kept and their descriptive fields are left
     * out.
     */
    @Override
    public ApplicationTypes listIntrusionPreventionApplicationTypesOnComputer(HttpServletRequest request,
            Integer computerID, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        // A null overrides flag counts as false, so callers get the full inherited view by
        // default.
        boolean overridesOnly = overrides != null && overrides;

        // The returned HostStatus supplies the Host whose security profile drives both the
        // assigned-type lookup and the inheritance chain.
        HostStatus hostStatus = ComputerUtil.validateComputerID(computerID,
                Rights.QualifiedRight.HOST_UPDATE, "DPI", context);
        Host host = hostStatus.getHost();
        // A null set means no assigned types are known; the method then returns an empty list and
        // reports a count of 0.
        Set<Integer> applicationTypeIDs = getApplicationTypeIDsOnComputer(computerID, host.getSecurityProfileID(),
                context);

        // build list of wrappers, either based on direct policy inheritance hierarchy
        // (if !overridesOnly) or based on existing overrides in Host Override
        ApplicationTypes applicationTypes = new ApplicationTypes();

        if (applicationTypeIDs != null) {
            List<ApplicationTypeWithOverrides> wrapperList = new ArrayList<>();
            // One connection serves every getWrapper call and is closed before conversion, which
            // only reads the built wrappers.
            try (TNConnection connection = context.beginConnection()) {
                List<Integer> chain = new ArrayList<>();
                // In overrides-only mode the chain stays empty, so getWrapper applies only the
                // computer's own override and skips both policy overrides and the base connection
                // type values.
                if (!overridesOnly) {
                    chain = SecurityProfileChainUtils.getProfileInheritanceChain(host.getSecurityProfileID(),
                            connection);
                }
                for (Integer id : applicationTypeIDs) {
                    wrapperList.add(getWrapper(computerID, chain, id, overridesOnly, connection));
                }
            }

            for (ApplicationTypeWithOverrides wrapper : wrapperList) {
                // Types with no override are dropped here, which can make the count smaller than
                // the number of assigned IDs.
                if (overridesOnly && !wrapper.hasOverrides()) {
                    continue;
                }
                applicationTypes.add(convert(wrapper, overridesOnly));
            }
            // Sorting by ID gives a stable order, because the order of the assigned-ID set is not
            // relied on.
            applicationTypes.sort((ApplicationType o1, ApplicationType o2)
                    -> o1.getID().compareTo(o2.getID()));
        }

        // The item count matches the size of the returned list after filtering.
        request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", applicationTypes.size());
        return applicationTypes;
    }

    /**
     * Delegates with throwNotFoundException true, so a type that is missing or not assigned to
     * this computer ends in NotFoundException.
     */
    @Override
    public ApplicationType describeIntrusionPreventionApplicationTypeOnComputer(HttpServletRequest request,
            Integer computerID, Integer applicationTypeID, Boolean overrides) throws Exception {
        return getIntrusionPreventionApplicationTypeOnComputer(request, computerID, applicationTypeID, overrides, true);
    }

    /**
     * Merges the request's changes into the computer's override for one assigned type, validates
     * them, saves only if something changed, and returns the resulting view.
     */
    @Override
    public ApplicationType modifyIntrusionPreventionApplicationTypeOnComputer(HttpServletRequest request,
            Integer computerID, Integer applicationTypeID, ApplicationType requestApplicationType, Boolean overrides)
            throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        // A missing body is rejected before any computer lookup or database access.
        if (requestApplicationType == null) {
            // must provide an ApplicationType
            throw new BadRequestException();
        }

        HostStatus hostStatus = ComputerUtil.validateComputerID(computerID,
                Rights.QualifiedRight.HOST_UPDATE, "DPI", context);
        Host host = hostStatus.getHost();
        Set<Integer> applicationTypeIDs = getApplicationTypeIDsOnComputer(computerID, host.getSecurityProfileID(),
                context);

        // If no types are assigned, or the ID is not among them, nothing is written and the final
        // read raises NotFoundException.
        if (applicationTypeIDs != null) {
            boolean found = false;
            for (Integer id : applicationTypeIDs) {
                if (id.equals(applicationTypeID)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                // retrieve existing override, if any
                ConnectionTypeOverride override = null;
                try (TNConnection connection = context.beginConnection()) {
                    Criteria criteria = new Criteria();
                    criteria.and(new Where("HostID", computerID));
                    criteria.and(new Where("ConnectionTypeID", applicationTypeID));
                    // When several rows match the host and type, only the first returned row is
                    // edited.
                    List<ConnectionTypeOverride> typeOverrides = ConnectionTypeOverridePeer.doSelect(criteria,
                            connection);
                    if (!typeOverrides.isEmpty()) {
                        override = typeOverrides.get(0);
                    }
                }

                // The new override exists only in memory and is saved only if update reports a
                // change.
                if (override == null) {
                    // if no override exists, create a default override to start with the changes against
                    override = new ConnectionTypeOverride();
                    override.setHostID(computerID);
                    override.setConnectionTypeID(applicationTypeID);
                }

                // apply changes to the override
                boolean updated = ApplicationTypeWithOverrides.update(override, requestApplicationType);

                // validate the override against constraints
                try (TNConnection connection = context.beginConnection()) {
                    // Validation runs on a separate read connection before any write, and even
                    // when nothing changed, so an invalid request leaves the stored override
                    // untouched.
                    ConnectionType connectionType = ConnectionTypePeer.retrieveByPK(applicationTypeID, connection);
                    ApplicationTypeWithOverrides.validateOverride(connectionType, override, connection);
                    ApplicationTypeWithOverrides.validateReadOnlyFields(connectionType, requestApplicationType);

                    // Any non-null recommendations mode is refused for a non-authoritative
                    // connection type, even if it matches the current value.
                    if (requestApplicationType.getRecommendationsMode() != null
                            && !connectionType.isAuthoritative()) {
                        throw new ValidationException(PlatformResources.ERROR_USER_DEFINED_RULE_RECOMMENDATIONSMODE);
                    }
                }

                // apply the change(s) (if any)
                if (updated) {
                    try (TNTransaction transaction = context.beginTransaction()) {
                        // The override's own validation runs inside the transaction, so a failure
                        // there prevents the save, audit and update flag.
                        override.validate();
                        override.save(transaction);

                        host.auditUpdated(transaction);
                        // Marking the host as requiring an update is part of the same transaction
                        // as the override save, so both commit or neither does.
                        HostPeer.requireUpdateOnHost(computerID, transaction);

                        // Commit happens before HostSaveCommand and the scheduler poke, so those
                        // steps see the saved override.
                        transaction.commit();
                        new HostSaveCommand(host, context).execute();
                        Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
                    }
                }
            }
        }

        // The re-read uses the caller's overrides flag, so the response shape follows the same
        // overrides-only rules as describe.
        return getIntrusionPreventionApplicationTypeOnComputer(request, computerID, applicationTypeID, overrides, true);
    }

    /**
     * Removes the computer's port and recommendations mode override for an assigned type; the
     * override row itself is deleted unless it still holds metadata overrides.
     */
    @Override
    public ApplicationType resetIntrusionPreventionApplicationTypeOnComputer(HttpServletRequest request,
            Integer computerID, Integer applicationTypeID, Boolean overrides) throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");

        HostStatus hostStatus = ComputerUtil.validateComputerID(computerID,
                Rights.QualifiedRight.HOST_UPDATE, "DPI", context);
        Host host = hostStatus.getHost();
        Set<Integer> applicationTypeIDs = getApplicationTypeIDsOnComputer(computerID, host.getSecurityProfileID(),
                context);

        if (applicationTypeIDs != null) {
            boolean found = false;
            for (Integer id : applicationTypeIDs) {
                if (id.equals(applicationTypeID)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                ConnectionTypeOverride override = null;
                try (TNConnection connection = context.beginConnection()) {
                    Criteria criteria = new Criteria();
                    criteria.and(new Where("HostID", computerID));
                    criteria.and(new Where("ConnectionTypeID", applicationTypeID));
                    List<ConnectionTypeOverride> typeOverrides = ConnectionTypeOverridePeer.doSelect(criteria,
                            connection);
                    if (!typeOverrides.isEmpty()) {
                        override = typeOverrides.get(0);
                    }
                }

                // With no override row there is nothing to reset, and no audit, save command or
                // scheduler poke happens.
                if (override != null) {
                    try (TNTransaction transaction = context.beginTransaction()) {
                        // A row that still carries metadata overrides is kept with only its port
                        // flag and recommendations mode cleared; otherwise the whole row is
                        // removed.
                        if (override.getOverrideMetadata()) {
                            // if this override still has metadata overrides, merely remove the port and
                            // recommendations mode overrides
                            override.setOverridePorts(false);
                            override.setRecommendationsMode(null);
                            override.save(transaction);
                        } else {
                            override.delete(transaction);
                        }

                        host.auditUpdated(transaction);
                        HostPeer.requireUpdateOnHost(computerID, transaction);

                        transaction.commit();
                    }
                    // HostSaveCommand and the scheduler poke run only after the transaction has
                    // committed and closed.
                    new HostSaveCommand(host, context).execute();
                    Scheduler.poke(JobScheduler.Type.HOST, null, context.getTenantInfo());
                }
            }
        }

        // NotFoundException is suppressed here, so an unassigned or unknown type ID yields null
        // instead of an error; for example resetting ID 42 that is not assigned writes nothing and
        // returns null.
        return getIntrusionPreventionApplicationTypeOnComputer(request, computerID, applicationTypeID, overrides,
                false);
    }

    /**
     * Shared read path for describe, modify and reset: builds the wrapper for one assigned type,
     * or reports why it could not.
     */
    private ApplicationType getIntrusionPreventionApplicationTypeOnComputer(HttpServletRequest request,
            Integer computerID, Integer applicationTypeID, Boolean overrides, boolean throwNotFoundException)
            throws Exception {
        UserContext context = (UserContext) request.getAttribute("com.pelsavio.ds.api.UserContext");
        boolean overridesOnly = overrides != null && overrides;

        HostStatus hostStatus = ComputerUtil.validateComputerID(computerID,
                Rights.QualifiedRight.HOST_UPDATE, "DPI", context);
        Host host = hostStatus.getHost();
        Set<Integer> applicationTypeIDs = getApplicationTypeIDsOnComputer(computerID, host.getSecurityProfileID(),
                context);

        if (applicationTypeIDs != null) {
            ApplicationTypeWithOverrides wrapper = null;
            // The loop scans all assigned IDs and opens a connection only for the one equal to the
            // requested ID.
            for (Integer id : applicationTypeIDs) {
                if (id.equals(applicationTypeID)) {
                    try (TNConnection connection = context.beginConnection()) {
                        List<Integer> chain = new ArrayList<>();
                        if (!overridesOnly) {
                            chain = SecurityProfileChainUtils.getProfileInheritanceChain(
                                    host.getSecurityProfileID(), connection);
                        }

                        wrapper = getWrapper(computerID, chain, id, overridesOnly, connection);
                    }
                }
            }

            if (wrapper != null) {
                // In overrides-only mode a type without overrides returns an empty
                // ApplicationType, not null, so callers can tell it apart from an unassigned type.
                if (overridesOnly && !wrapper.hasOverrides()) {
                    return new ApplicationType();
                }

                return convert(wrapper, overridesOnly);
            }
        }

        // Any exception while loading the connection type is reported as an unknown type; if it
        // loads, the type exists but is not assigned to this computer.
        if (throwNotFoundException) {
            try (TNConnection connection = context.beginConnection()) {
                ConnectionTypePeer.retrieveByPK(applicationTypeID, connection);
            } catch (Exception ex) {
                throw new NotFoundException(new Resource(APIPlugin.NAMESPACE,
                        "error.applicationType.notFound", new Object[]{
                            String.valueOf(applicationTypeID)
                        }));
            }
            throw new NotFoundException(new Resource(APIPlugin.NAMESPACE,
                    "error.applicationType.notAssignedToComputer", new Object[]{
                        String.valueOf(applicationTypeID)
                    }));
        }

        // Reached only when throwNotFoundException is false and no wrapper was built.
        return null;
    }

    /**
     * Builds the wrapper in a fixed order: the computer's override first, then each policy's
     * override in chain order, then the base connection type unless overridesOnly; how each
     * applied layer combines with earlier ones is decided by ApplicationTypeWithOverrides.
     */
    private ApplicationTypeWithOverrides getWrapper(Integer computerID, List<Integer> chain,
            Integer applicationTypeID, boolean overridesOnly, TNSession session) throws Exception {
        ConnectionType connectionType = ConnectionTypePeer.retrieveByPK(applicationTypeID, session);
        ApplicationTypeWithOverrides wrapper = new ApplicationTypeWithOverrides();
        wrapper.setConnectionType(connectionType);

        // Get connectionTypeOverride by Computer ID
        Criteria criteria = new Criteria();
        criteria.and(new Where("HostID", computerID));
        criteria.and(new Where("ConnectionTypeID", applicationTypeID));
        // Only the first override row for the host and type is applied.
        List<ConnectionTypeOverride> overrideList = ConnectionTypeOverridePeer.doSelect(criteria, session);
        if (!overrideList.isEmpty()) {
            wrapper.applyOverride(overrideList.get(0));
        }

        // Apply policy overrides for this connectionType in the inheritance chain
        for (Integer policyID : chain) {
            Criteria chainCriteria = new Criteria();
            chainCriteria.and(new Where("SecurityProfileID", policyID));
            chainCriteria.and(new Where("ConnectionTypeID", applicationTypeID));
            List<ConnectionTypeOverride> chainOverrideList = ConnectionTypeOverridePeer.doSelect(
                    chainCriteria, session);

            if (!chainOverrideList.isEmpty()) {
                wrapper.applyOverride(chainOverrideList.get(0));
            }
        }

        // Apply top-level ConnectionType to the wrapper
        if (!overridesOnly) {
            wrapper.applyApplicationType(connectionType);
        }

        return wrapper;
    }

    /**
     * Maps a wrapper to the API object; in overrides-only mode name, description, minimum agent
     * version, direction and protocol are null so only overridden values appear.
     */
    private ApplicationType convert(ApplicationTypeWithOverrides wrapper, boolean overridesOnly) {
        ConnectionType connectionType = wrapper.getConnectionType();
        String name = overridesOnly ? null : connectionType.getName();
        String description = overridesOnly ? null : connectionType.getDescription();
        String minimumAgentVersion = overridesOnly ? null : connectionType.getMinimumAgentVersion();
        ApplicationType.Direction direction = overridesOnly
                ? null
                : ApplicationType.Direction.forValue(connectionType.getDirection());
        ApplicationType.Protocol protocol = overridesOnly
                ? null
                : ApplicationType.Protocol.forValue(connectionType.getProtocol());

        ApplicationType.PortType portType = null;
        String[] portMultiple = null;
        Integer portListID = null;
        // Port fields are filled when the wrapper has a port type or the full view is requested;
        // for example PortType MULTIPLE sets portMultiple and leaves portListID null, while
        // PORT_LIST does the reverse.
        if (wrapper.getPortType() != null || !overridesOnly) {
            portType = wrapper.getPortType();
            if (portType == ApplicationType.PortType.MULTIPLE) {
                portMultiple = wrapper.getPorts();
            }
            if (portType == ApplicationType.PortType.PORT_LIST) {
                portListID = wrapper.getPortListID();
            }
        }

        ApplicationType.RecommendationsMode recommendationsMode = null;
        // The recommendations mode is reported only for types whose recommendations can be ignored
        // and only when the wrapper holds a value, in both modes.
        if (connectionType.isRecommendationsIgnorable() && wrapper.getRecommendationsMode() != null) {
            recommendationsMode = ApplicationType.RecommendationsMode.forValue(wrapper.getRecommendationsMode());
        }

        // The ID comes from the base connection type, so it is set even when the other fields are
        // null in overrides-only mode.
        return new ApplicationType()
                .withID(connectionType.getConnectionTypeID())
                .withName(name)
                .withDescription(description)
                .withMinimumAgentVersion(minimumAgentVersion)
                .withDirection(direction)
                .withProtocol(protocol)
                .withPortType(portType)
                .withPortMultiple(portMultiple)
                .withPortListID(portListID)
                .withRecommendationsMode(recommendationsMode);
    }

    /**
     * Resolves the inheritance chain for the given policy and asks the recommendation generator
     * which connection types are assigned to the computer through it; callers treat a null result
     * as no assigned types.
     */
    private Set<Integer> getApplicationTypeIDsOnComputer(Integer computerID, Integer policyID, UserContext context)
            throws SQLException {
        try (TNConnection connection = context.beginConnection()) {
            List<Integer> chain = SecurityProfileChainUtils.getProfileInheritanceChain(policyID, connection);
            return NetworkRecommendationPlugins.PayloadFilterRecommendationStringGenerator.getAssignedConnectionTypes(
                    computerID, chain, connection);
        }
    }
}
