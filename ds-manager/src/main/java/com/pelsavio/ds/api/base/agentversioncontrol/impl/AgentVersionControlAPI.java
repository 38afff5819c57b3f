/*
 * Serves the REST operations for agent version control entries: listing and searching them,
 * describing one, and changing which agent version each entry targets. Each public operation first
 * rejects any profile ID other than 0, then opens a T0 session and, inside it, a tenant session.
 * It closes them in reverse order, and any close failure is attached as a suppressed exception to
 * the error already being thrown. Database rows are turned into API objects by convert, which uses
 * getSortedAvailableVersions to find the installable versions and to flag the latest and latest
 * LTS ones. modifyAgentVersionControls validates and saves every requested change in one pass,
 * then answers with a fresh listing.
 */
package com.pelsavio.ds.api.base.agentversioncontrol.impl;

import com.dranotix.commoncore.util.PlatformSupportUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.manager.core.db.AgentInstaller;
import com.dranotix.manager.core.db.AgentVersionControl;
import com.dranotix.manager.core.db.AgentVersionControlPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.OrderBy;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.api.API;
import com.pelsavio.ds.api.APIEnum;
import com.pelsavio.ds.api.APIPlugin;
import com.pelsavio.ds.api.SearchFilter;
import com.pelsavio.ds.api.base.agentversioncontrol.contract.IAgentVersionControlAPI;
import com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControls;
import com.pelsavio.ds.api.base.agentversioncontrol.objects.AvailableVersion;
import com.pelsavio.ds.api.exceptions.BadRequestException;
import com.pelsavio.ds.api.exceptions.ModifyObjectsValidationException;
import com.pelsavio.ds.api.exceptions.NotFoundException;
import com.pelsavio.ds.dstelemetry.DSTelemetry;
import com.pelsavio.ds.dstelemetry.telemetryevents.TelemetryEvent;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.T0Connection;
import com.pelsavio.ds.platform.objects.mt.T0Session;
import com.pelsavio.ds.platform.objects.mt.T0Transaction;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.mt.UserContext;
import com.pelsavio.manager.core.telemetry.AgentVersionControlTelemetryEvent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The Integer type argument matches the integer primary key that get passes to
 * AgentVersionControlPeer.retrieveByPK.
 */
public class AgentVersionControlAPI extends API<Integer> implements IAgentVersionControlAPI {
    public AgentVersionControlAPI() {
        // Binds the generic search machinery to the agent version control table, so criteria built
        // by getFilteredCriteria target that schema.
        super(AgentVersionControl.getSchemaTableStatic());
        // Each choice column maps a search field name to a database column and to the value map of
        // its API enum, so filters can use enum names instead of raw codes.
        this.addChoiceSearchColumn("os", "OS", APIEnum.getValueMap(com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.OS.class));
        this.addChoiceSearchColumn("distro", "Distro", APIEnum.getValueMap(com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.Distro.class));
        this.addChoiceSearchColumn("platform", "Platform", APIEnum.getValueMap(com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.Platform.class));
        this.addChoiceSearchColumn("architecture", "Architecture", APIEnum.getValueMap(com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.Architecture.class));
        this.addChoiceSearchColumn("type", "VersionControlType", APIEnum.getValueMap(com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.Type.class));
        // version is registered as a version column, unlike the enum-backed fields above, so it is
        // compared as a version rather than as a choice.
        this.addVersionSearchColumn("version", "AgentVersion");
    }

    /**
     * Unfiltered listing; a null filter is passed straight to searchAgentVersionControls, which
     * then applies the ordering and conversion with no extra conditions.
     */
    @Override
    public AgentVersionControls listAgentVersionControls(HttpServletRequest request, Integer agentVersionControlProfileID) throws Exception {
        return searchAgentVersionControls(request, agentVersionControlProfileID, null);
    }

    /**
     * Searches the default profile's entries, ordered by Platform and then Architecture, and
     * returns them as API objects with their available versions attached.
     */
    @Override
    public AgentVersionControls searchAgentVersionControls(HttpServletRequest request, Integer agentVersionControlProfileID, SearchFilter searchFilter) throws Exception {
        UserContext ctx = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
        // The T0 connection is opened before the tenant connection and closed after it, because
        // convert needs both sessions open while it builds each result.
        T0Connection tcCon = ctx.beginT0Connection();

        AgentVersionControls responseList;
        try {
            TNConnection tenantCon = ctx.beginConnection();

            try {
                // Only profile 0 is accepted; a null profile ID also fails here, because
                // Integer.valueOf(0).equals(null) is false.
                if (!Integer.valueOf(0).equals(agentVersionControlProfileID)) {
                    throw new NotFoundException(new Resource(CoreNamespace.CNS, "error.agentVersionControl.onlySupportDefaultProfileForNow"));
                }

                Criteria criteria = this.getFilteredCriteria(searchFilter, ctx);
                OrderBy order = new OrderBy("agentversioncontrols", "Platform", Types.INTEGER, false)
                        .add("agentversioncontrols", "Architecture", Types.SMALLINT, false);
                criteria.setOrderBy(order);
                List<AgentVersionControl> dbAgentVersionControls = AgentVersionControlPeer.doSelect(criteria, tenantCon);
                // This count is taken before filterPostProcess runs, so it reports rows read from
                // the database, while ResponseItemCount below reports rows actually returned.
                request.setAttribute("com.pelsavio.ds.api.DATABASE_ITEMS_PULLED", dbAgentVersionControls.size());
                // Post-processing may drop rows from the fetched list in place, which is why the
                // conversion loop runs only after this call.
                this.filterPostProcess(searchFilter, (List) dbAgentVersionControls);
                responseList = new AgentVersionControls();

                for (AgentVersionControl dbAgentVersionControl : dbAgentVersionControls) {
                    responseList.add(this.convert(dbAgentVersionControl, tcCon, tenantCon));
                }

                request.setAttribute("com.pelsavio.ds.api.ResponseItemCount", responseList.size());
            } catch (Throwable innerError) {
                if (tenantCon != null) {
                    try {
                        tenantCon.close();
                    } catch (Throwable closeError) {
                        innerError.addSuppressed(closeError);
                    }
                }

                throw innerError;
            }

            if (tenantCon != null) {
                tenantCon.close();
            }
        } catch (Throwable outerError) {
            if (tcCon != null) {
                try {
                    tcCon.close();
                } catch (Throwable closeError) {
                    outerError.addSuppressed(closeError);
                }
            }

            throw outerError;
        }

        if (tcCon != null) {
            tcCon.close();
        }

        return responseList;
    }

    /**
     * Describes a single entry by ID. A null ID or an ID with no row ends in NotFoundException
     * from get.
     */
    @Override
    public com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl describeAgentVersionControl(HttpServletRequest request, Integer agentVersionControlProfileID, Integer agentVersionControlID) throws Exception {
        UserContext ctx = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
        // The profile is checked before any connection is opened, so a bad profile costs no
        // database work.
        if (!Integer.valueOf(0).equals(agentVersionControlProfileID)) {
            throw new NotFoundException(new Resource(CoreNamespace.CNS, "error.agentVersionControl.onlySupportDefaultProfileForNow"));
        } else {
            T0Connection tcCon = ctx.beginT0Connection();

            com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl response;
            try {
                TNConnection tenantCon = ctx.beginConnection();

                try {
                    response = this.convert(this.get(agentVersionControlID, tenantCon), tcCon, tenantCon);
                } catch (Throwable innerError) {
                    if (tenantCon != null) {
                        try {
                            tenantCon.close();
                        } catch (Throwable closeError) {
                            innerError.addSuppressed(closeError);
                        }
                    }

                    throw innerError;
                }

                if (tenantCon != null) {
                    tenantCon.close();
                }
            } catch (Throwable outerError) {
                if (tcCon != null) {
                    try {
                        tcCon.close();
                    } catch (Throwable closeError) {
                        outerError.addSuppressed(closeError);
                    }
                }

                throw outerError;
            }

            if (tcCon != null) {
                tcCon.close();
            }

            return response;
        }
    }

    /**
     * Applies the requested version settings and then returns the whole list re-read through
     * listAgentVersionControls, which opens new connections after these transactions are closed.
     */
    @Override
    public AgentVersionControls modifyAgentVersionControls(HttpServletRequest request, Integer agentVersionControlProfileID, AgentVersionControls requestAgentVersionControls) throws Exception {
        UserContext ctx = (UserContext)request.getAttribute("com.pelsavio.ds.api.UserContext");
        // A null body is rejected before the profile check, so it yields BadRequestException even
        // when the profile ID is also wrong.
        if (requestAgentVersionControls == null) {
            throw new BadRequestException();
        } else if (!Integer.valueOf(0).equals(agentVersionControlProfileID)) {
            throw new NotFoundException(new Resource(CoreNamespace.CNS, "error.agentVersionControl.onlySupportDefaultProfileForNow"));
        } else {
            T0Transaction tcTxn = ctx.beginT0Transaction();

            try {
                TNTransaction tenantTxn = ctx.beginTransaction();

                try {
                    // If validation fails, saveAgentVersionControls throws before either commit
                    // runs, so rows it already saved in this transaction are left uncommitted when
                    // the transactions are closed.
                    this.saveAgentVersionControls(requestAgentVersionControls, tcTxn, tenantTxn);
                    // The T0 transaction commits before the tenant transaction, and both commit
                    // only after every entry in the request has passed validation.
                    tcTxn.commit();
                    tenantTxn.commit();
                } catch (Throwable innerError) {
                    if (tenantTxn != null) {
                        try {
                            tenantTxn.close();
                        } catch (Throwable closeError) {
                            innerError.addSuppressed(closeError);
                        }
                    }

                    throw innerError;
                }

                if (tenantTxn != null) {
                    tenantTxn.close();
                }
            } catch (Throwable outerError) {
                if (tcTxn != null) {
                    try {
                        tcTxn.close();
                    } catch (Throwable closeError) {
                        outerError.addSuppressed(closeError);
                    }
                }

                throw outerError;
            }

            if (tcTxn != null) {
                tcTxn.close();
            }

            // The listing runs only after both transactions are closed, so it reads the committed
            // state rather than the in-flight transaction.
            return this.listAgentVersionControls(request, agentVersionControlProfileID);
        }
    }

    /**
     * Gives extra search conditions by field name: for distro it requires the Distro column to be
     * non-null, and for any other field it returns null.
     */
    @Override
    public Where getSearchWhere(String fieldName, String joinName) {
        if ("distro".equals(fieldName)) {
            return new Where("Distro", Where.Operator.IS_NOT_NULL);
        } else {
            return null;
        }
    }

    /**
     * Loads one entry by primary key and reports both a null ID and a missing row as
     * NotFoundException, the latter wrapping the lookup exception.
     */
    private AgentVersionControl get(Integer agentVersionControlID, TNSession tenantCon) throws SQLException {
        if (agentVersionControlID != null) {
            try {
                return AgentVersionControlPeer.retrieveByPK(agentVersionControlID, tenantCon);
            } catch (ObjectNotFoundSQLException e) {
                throw new NotFoundException(e);
            }
        } else {
            throw new NotFoundException();
        }
    }

    /**
     * Maps a database row to its API object. Each nullable integer code becomes null or the
     * matching enum constant via forValue. The version is read with both sessions, and the list of
     * installable versions is attached.
     */
    private com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl convert(AgentVersionControl agentVersionControl, T0Session tcCon, TNSession tenantCon) throws SQLException {
        List<AvailableVersion> availableVersions = getSortedAvailableVersions(agentVersionControl, tcCon);
        return (new com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl()).withID(agentVersionControl.getAgentVersionControlID()).withOS(agentVersionControl.getOS() == null ? null : com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.OS.forValue(agentVersionControl.getOS().intValue())).withDistro(agentVersionControl.getDistro() == null ? null : com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.Distro.forValue(agentVersionControl.getDistro().intValue())).withPlatform(agentVersionControl.getPlatform() == null ? null : com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.Platform.forValue(agentVersionControl.getPlatform().intValue())).withArchitecture(agentVersionControl.getArchitecture() == null ? null : com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.Architecture.forValue(agentVersionControl.getArchitecture().intValue())).withType(agentVersionControl.getVersionControlType() == null ? null : com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.Type.forValue(agentVersionControl.getVersionControlType().intValue())).withVersion(agentVersionControl.getAgentVersion(tcCon, tenantCon)).withAvailableVersions(availableVersions);
    }

    /**
     * Validates every requested entry against the stored rows, saves the valid ones as it goes,
     * and collects per-ID error resources. It throws one ModifyObjectsValidationException naming
     * every failing ID, or, when none fail, publishes one telemetry event per matched entry.
     */
    private void saveAgentVersionControls(AgentVersionControls requestAgentVersionControls, T0Transaction tcTxn, TNTransaction tenantTxn) throws ModifyObjectsValidationException, SQLException {
        // All rows are loaded once with an empty Criteria, and each request entry is matched by ID
        // in memory. An entry whose ID is null or absent from the table matches nothing.
        List<AgentVersionControl> dbAgentVersionControls = AgentVersionControlPeer.doSelect(new Criteria(), tenantTxn);
        Map<Integer, List<Resource>> validationIssueResources = new HashMap<>();
        List<AgentVersionControlTelemetryEvent.Builder> agentVersionControlTelemetryEventBuilders = new ArrayList<>();

        for (com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl requestAgentVersionControl : requestAgentVersionControls.list()) {
            AgentVersionControl dbAgentVersionControl = dbAgentVersionControls.stream().filter((agentVersionControl) -> {
                return agentVersionControl.getAgentVersionControlID().equals(requestAgentVersionControl.getID());
            }).findFirst().orElse(null);
            // Errors are looked up by ID first, so if the request lists the same ID twice, the
            // second entry's errors are added to the first's instead of replacing them.
            List<Resource> invalidSettings = validationIssueResources.get(requestAgentVersionControl.getID());
            if (invalidSettings == null) {
                invalidSettings = new ArrayList<>();
            }

            if (dbAgentVersionControl != null) {
                List<AvailableVersion> availableVersions = getSortedAvailableVersions(dbAgentVersionControl, tcTxn);
                com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.Type type = requestAgentVersionControl.getType();
                // Decision table: UNKNOWN is an error. LATEST or LATEST_LTS with no version picks
                // the flagged available version. LATEST or LATEST_LTS with a version is a
                // conflict. A null type or SPECIFIED with a version must name an available
                // version. SPECIFIED with no version is an error. A null type with no version
                // changes nothing.
                if (type != null && !com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.Type.SPECIFIED.equals(type)) {
                    if (com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.Type.UNKNOWN.equals(type)) {
                        invalidSettings.add(new Resource(APIPlugin.NAMESPACE, "error.agentVersionControl.invalidType", new Object[]{com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.Type.getValidValue()}));
                    } else if (com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.Type.LATEST.equals(type) || com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.Type.LATEST_LTS.equals(type)) {
                        if (requestAgentVersionControl.getVersion() == null) {
                            // Picks the first available version carrying the flag that matches the
                            // requested type. For example, with LATEST_LTS and available versions
                            // where only the second has isLatestLTS set, that second version is
                            // stored.
                            String version = availableVersions.stream().filter((a) -> {
                                return com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.Type.LATEST.equals(type) ? a.getIsLatest() : a.getIsLatestLTS();
                            }).map((a) -> {
                                return a.getVersion();
                            }).findFirst().orElse("");
                            // Both the type and the resolved version are written, so the row
                            // records which rule chose its version as well as the version itself.
                            dbAgentVersionControl.setVersionControlType((short)type.getValue());
                            dbAgentVersionControl.setAgentVersion(version);
                            dbAgentVersionControl.save(tenantTxn);
                        } else {
                            invalidSettings.add(new Resource(APIPlugin.NAMESPACE, "error.agentVersionControl.versionTypeConflict"));
                        }
                    }
                } else if (requestAgentVersionControl.getVersion() != null) {
                    // The format is checked before availability, so a malformed string is reported
                    // as invalidVersion and never as notAvailableVersion.
                    if (!StringUtilities.isValidVersionString(requestAgentVersionControl.getVersion())) {
                        invalidSettings.add(new Resource(APIPlugin.NAMESPACE, "error.invalidVersion", new Object[]{requestAgentVersionControl.getVersion()}));
                    } else {
                        // The version must match exactly, by string equality, one of the versions
                        // offered for this row's platform and architecture.
                        boolean isTargetVersionAvailable = availableVersions.stream().anyMatch((a) -> {
                            return a.getVersion().equals(requestAgentVersionControl.getVersion());
                        });
                        if (isTargetVersionAvailable) {
                            dbAgentVersionControl.setAgentVersion(requestAgentVersionControl.getVersion());
                            // An explicit version always stores the type as SPECIFIED, even when
                            // the request gave a null type.
                            dbAgentVersionControl.setVersionControlType((short)com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.Type.SPECIFIED.getValue());
                            dbAgentVersionControl.save(tenantTxn);
                        } else {
                            invalidSettings.add(new Resource(APIPlugin.NAMESPACE, "error.agentVersionControl.notAvailableVersion", new Object[]{requestAgentVersionControl.getVersion()}));
                        }
                    }
                } else if (com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.Type.SPECIFIED.equals(type)) {
                    invalidSettings.add(new Resource(APIPlugin.NAMESPACE, "error.agentVersionControl.noSpecifiedVersion"));
                }

                // The event is built from the row after any save, so it reflects the new type and
                // version. For an entry that failed validation it is built but never published,
                // because the exception below is thrown first.
                AgentVersionControlTelemetryEvent.Builder eventBuilder = new AgentVersionControlTelemetryEvent.Builder();
                // Architecture and platform codes are mapped through the PlatformSupportUtilities
                // enums rather than the API enums used in convert, and the environment comes from
                // a hidden system setting.
                eventBuilder.withTenantGuid(tenantTxn.getTenantInfo().getTenantGUID()).withArch(dbAgentVersionControl.getArchitecture() == null ? null : PlatformSupportUtilities.Architecture.forValue(dbAgentVersionControl.getArchitecture().shortValue())).withPlatform(dbAgentVersionControl.getPlatform() == null ? null : PlatformSupportUtilities.Platform.forValue(dbAgentVersionControl.getPlatform().intValue())).withType(dbAgentVersionControl.getVersionControlType() == null ? null : com.pelsavio.ds.api.base.agentversioncontrol.objects.AgentVersionControl.Type.forValue(dbAgentVersionControl.getVersionControlType().shortValue()).name()).withDsEnv(Settings.loadSystemSettingAsInt(SystemSettingHidden.environment, tenantTxn)).withVersion(dbAgentVersionControl.getAgentVersion(tcTxn, tenantTxn));
                agentVersionControlTelemetryEventBuilders.add(eventBuilder);
            } else {
                invalidSettings.add(new Resource(APIPlugin.NAMESPACE, "error.agentVersionControl.notFound", new Object[]{requestAgentVersionControl.getID()}));
            }

            // An empty list is not stored, so the map holds only IDs with real errors and its
            // emptiness decides whether to throw.
            if (!invalidSettings.isEmpty()) {
                validationIssueResources.put(requestAgentVersionControl.getID(), invalidSettings);
            }
        }

        if (!validationIssueResources.isEmpty()) {
            throw new ModifyObjectsValidationException(validationIssueResources);
        }

        // Publishing happens only after the whole request has passed validation, so a failed
        // request publishes no events at all.
        for (AgentVersionControlTelemetryEvent.Builder eventBuilder : agentVersionControlTelemetryEventBuilders) {
            DSTelemetry.getInstance().publishTelemetryEvent((TelemetryEvent.Builder) eventBuilder);
        }
    }

    /**
     * Builds the installable versions for a row's platform, in the order PlatformSupportUtilities
     * returns them. Exactly one entry is flagged latest and at most one latest LTS, or none at all
     * when the installer list is empty.
     */
    private static List<AvailableVersion> getSortedAvailableVersions(AgentVersionControl agentVersionControl, T0Session tcCon) throws SQLException {
        List<AvailableVersion> availableVersions = new ArrayList<>();
        List<AgentInstaller> agentInstallers = PlatformSupportUtilities.getAvailableAgentInstallersByAgentVersionControl(agentVersionControl, tcCon);
        // The first installer in the returned list is treated as the latest, so this flag depends
        // on the order the helper returns.
        AgentInstaller latestAgentInstaller = agentInstallers.stream().findFirst().orElse(null);
        // release type 1 marks an LTS build
        AgentInstaller latestLTSAgentInstaller = agentInstallers.stream().filter((agentInstaller) -> {
            return AgentInstaller.RELEASE_TYPE_LTS == agentInstaller.getReleaseType();
        }).findFirst().orElse(null);
        // Null IDs when there are no installers make every equals check below false, so no entry
        // gets either flag.
        Integer latestAgentInstallerID = latestAgentInstaller != null ? latestAgentInstaller.getAgentInstallerID() : null;
        Integer latestLTSAgentInstallerID = latestLTSAgentInstaller != null ? latestLTSAgentInstaller.getAgentInstallerID() : null;

        for (AgentInstaller agentInstaller : agentInstallers) {
            // The flags are set by comparing installer IDs rather than versions, so if two
            // installers share a version string, only the chosen one is flagged.
            AvailableVersion availableVersion = (new AvailableVersion()).withVersion(agentInstaller.getVersion()).withIsLatest(agentInstaller.getAgentInstallerID().equals(latestAgentInstallerID) ? true : false).withIsLatestLTS(agentInstaller.getAgentInstallerID().equals(latestLTSAgentInstallerID) ? true : false);
            availableVersions.add(availableVersion);
        }

        return availableVersions;
    }
}
