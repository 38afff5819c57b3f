/*
 * Applies the PayloadFilter2 elements of a security update XML document to the stored payload
 * filters. loadDatabaseObjects and parseNodes must run first to fill the stored-filter list and
 * the node list. apply then walks each node, creating a filter whose TBUID is not yet in
 * TBUIDtoIDMap and refreshing the stored one otherwise. New assign-by-default filters are linked
 * to security profiles, hosts and host interfaces sharing their connection type, and every
 * required TBUID is queued as a delayed assignment for doDelayedAssignments. deleteNonExistant
 * drops stored filters absent from the document, and the added, updated and removed lists feed
 * getRequireUpdateOn, which gathers the host and profile IDs needing a new configuration.
 */
package com.pelsavio.ds.network.vs;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.db.IHostBridge;
import com.dranotix.manager.core.db.IHostInterfaceBridge;
import com.dranotix.manager.core.db.IInterfaceTypeBridge;
import com.dranotix.manager.core.db.ISecurityProfileBridge;
import com.dranotix.manager.core.db.RecommendableVCPersistentObject;
import com.dranotix.manager.core.db.Vulnerability;
import com.dranotix.manager.core.db.VulnerabilityLink;
import com.dranotix.manager.core.db.VulnerabilityLinkPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.db.settings.SystemSettingEditable;
import com.dranotix.manager.core.db.settings.SystemSettingHidden;
import com.dranotix.manager.core.db.view.LightHostPeer;
import com.dranotix.manager.core.vs.ApplierDeleteNonExistantBaseImpl;
import com.dranotix.manager.core.vs.IApplierDelayedAudit;
import com.dranotix.manager.core.vs.IApplierDeleteNonExistant;
import com.dranotix.manager.core.vs.PortListApplier;
import com.dranotix.manager.core.vs.SecurityUpdateApplier;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.dranotix.persistence1.exceptions.ObjectNotFoundSQLException;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.HostConnectionType;
import com.pelsavio.ds.network.db.HostConnectionTypePeer;
import com.pelsavio.ds.network.db.HostInterfaceConnectionType;
import com.pelsavio.ds.network.db.HostInterfaceConnectionTypePeer;
import com.pelsavio.ds.network.db.HostInterfacePacketFilter;
import com.pelsavio.ds.network.db.HostInterfacePacketFilterPeer;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2;
import com.pelsavio.ds.network.db.HostInterfacePayloadFilter2Peer;
import com.pelsavio.ds.network.db.HostPacketFilter;
import com.pelsavio.ds.network.db.HostPacketFilterPeer;
import com.pelsavio.ds.network.db.HostPayloadFilter2;
import com.pelsavio.ds.network.db.HostPayloadFilter2Peer;
import com.pelsavio.ds.network.db.NetworkHostPeer;
import com.pelsavio.ds.network.db.PacketFilter;
import com.pelsavio.ds.network.db.PacketFilterOverride;
import com.pelsavio.ds.network.db.PacketFilterOverridePeer;
import com.pelsavio.ds.network.db.PacketFilterPeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.SSLHostConfiguration;
import com.pelsavio.ds.network.db.SSLHostConfigurationPeer;
import com.pelsavio.ds.network.db.SecurityProfileConnectionType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypeInterfaceType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypeInterfaceTypePeer;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypePeer;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilter;
import com.pelsavio.ds.network.db.SecurityProfilePacketFilterPeer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2InterfaceType;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2Peer;
import com.pelsavio.ds.network.db.VulnerabilityPayloadFilter2;
import com.pelsavio.ds.network.db.VulnerabilityPayloadFilter2Peer;
import com.pelsavio.ds.network.detectionengine.PayloadFilterDependencyCache;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.vs.ApplierContext;
import com.pelsavio.ds.platform.objects.vs.ChangeInformationSet;
import com.pelsavio.ds.platform.objects.vs.IApplier;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Handles adding, updating & removing payload filter 2 objects.
 */
public class PayloadFilter2Applier extends ApplierDeleteNonExistantBaseImpl implements
        IApplierDeleteNonExistant, IApplierDelayedAudit,
        SecurityUpdateApplier.IApplierDelayedAssignment {

    /**
     * Filters created by apply in both commit and non-commit runs; getRequireUpdateOn reads their
     * IDs to find affected hosts and profiles.
     */
    List<PayloadFilter2> added = new ArrayList<PayloadFilter2>();

    /**
     * Subset of added that received at least one default assignment to a profile, host or
     * interface; each entry also bumps the ADDED_AND_ASSIGNED_COUNT_KEY counter.
     */
    List<PayloadFilter2> addedAndAssigned = new ArrayList<PayloadFilter2>();

    /**
     * Filters whose stored fields apply changed, either through a version change, a full update or
     * a newly set depended-on state.
     */
    List<PayloadFilter2> updated = new ArrayList<PayloadFilter2>();

    /**
     * Filters that deleteNonExistant handled, recorded even in a non-commit run where nothing is
     * actually deleted.
     */
    List<PayloadFilter2> removed = new ArrayList<PayloadFilter2>();

    /**
     * Key of this applier's change set in the install information, used for added, updated and
     * removed entries and returned by getChangeInformationKey.
     */
    public static final String INFORMATION_KEY = "PayloadFilter2Applier";

    // Special keys for added assigned
    public static final String ADDED_AND_ASSIGNED_COUNT_KEY = "AddedAndAssignedCount";

    /**
     * Shared class logger; debug output is guarded by isDebugEnabled where the message costs
     * string building.
     */
    protected static final Log log = LogFactory.getLog(PayloadFilter2Applier.class);

    /**
     * Every stored filter, loaded by loadDatabaseObjects and null until then; apply appends new
     * filters in commit mode so later name checks and deleteNonExistant see them.
     */
    List<PayloadFilter2> payloadFilter2s = null;

    /**
     * TBUIDs met in the document; deleteNonExistant removes stored filters whose TBUID is missing
     * here. It is never cleared between apply calls.
     */
    Set<String> payloadFilter2TBUIDsPresent = new HashSet<String>();

    /**
     * Per-run node counter kept as a float because progress is reported as inspected over total
     * objects, both floats.
     */
    float inspectedObjects = 0;

    /**
     * Source of the connection type TBUID to ID map; that applier must have processed its own
     * nodes first or every new filter lacks a connection type and is skipped.
     */
    ConnectionTypeApplier connectionTypeApplier = null;

    /**
     * Assignments of required TBUIDs to be made after all appliers ran; null until apply creates a
     * fresh list.
     */
    List<SecurityUpdateApplier.DelayedAssignment> delayedAssignments = null;

    /**
     * Filters saved as new during a commit run, handed out through getToAuditCreated so their
     * creation can be audited later.
     */
    List<PayloadFilter2> toAuditCreated = null;

    /**
     * Filters saved as changed during a commit run, handed out through getToAuditUpdated.
     */
    List<PayloadFilter2> toAuditUpdated = null;

    /**
     * Set owned by the caller and shared by reference; this applier adds the IDs of profiles whose
     * assignments it created or whose filters it deleted.
     */
    Set<Integer> updateSecurityProfileIDsToAudit = null;

    /**
     * Caller-owned set of host IDs whose assignments changed, filled in the same way as the
     * profile set.
     */
    Set<Integer> updateHostIDsToAudit = null;

    /**
     * Supplies the IDs of new and updated port lists, which getRequireUpdateOn follows to packet
     * filters, SSL configurations and overrides.
     */
    PortListApplier portListApplier = null;

    /**
     * The six TBUID maps are filled by buildMaps in the pre-apply hook and written out by
     * updateCVECache in the post-apply hook; they stay empty unless the run commits with scheme 2
     * or later.
     */
    private HashMap<String, String> tbuidToCVEMap = new HashMap<String, String>();

    private HashMap<String, String> tbuidToTIPPINGPOINTMap = new HashMap<String, String>();

    private HashMap<String, String> tbuidToBUGTRAQMap = new HashMap<String, String>();

    private HashMap<String, String> tbuidToMSMap = new HashMap<String, String>();

    /**
     * Severity per TBUID from the vulnerability data, also handed to the applier context in the
     * pre-apply hook.
     */
    private HashMap<String, Integer> tbuidToSeverityMap = new HashMap<String, Integer>();

    /**
     * Score per TBUID, kept as BigDecimal as buildMaps produces it, and passed to the cache update
     * with the other maps.
     */
    private HashMap<String, BigDecimal> tbuidToCvssScoreMap = new HashMap<String, BigDecimal>();

    /**
     * Cache entry for one host, so the host's security profile is looked up once per apply run
     * even when many new filters share its connection type.
     */
    public static class HostProfileDetails {
        /**
         * Filled from the host's light record on first use; a host whose record is missing never
         * gets an entry.
         */
        Integer securityProfileID = null;
    }

    /**
     * Stores the collaborators; the two audit sets are kept by reference, so IDs added here are
     * visible to the caller.
     */
    public PayloadFilter2Applier(PortListApplier portListApplier, ConnectionTypeApplier connectionTypeApplier,
            Set<Integer> updateSecurityProfileIDsToAudit, Set<Integer> updateHostIDsToAudit) {

        this.portListApplier = portListApplier;
        this.connectionTypeApplier = connectionTypeApplier;
        this.updateSecurityProfileIDsToAudit = updateSecurityProfileIDsToAudit;
        this.updateHostIDsToAudit = updateHostIDsToAudit;
    }

    /**
     * @see IApplier#loadDatabaseObjects(TNConnection)
     */
    public void loadDatabaseObjects(TNConnection connection) throws SQLException {
        // An empty Criteria selects every payload filter; this must run before apply and
        // deleteNonExistant, which both iterate this list.
        payloadFilter2s = PayloadFilter2Peer.doSelect(new Criteria(), connection);
    }

    /**
     * @see IApplier#parseNodes(org.w3c.dom.Document)
     */
    public void parseNodes(Document vsuXML) throws Exception {
        // getElementsByTagName matches every descendant element of that name in document order, so
        // nested elements are included too.
        nodes = vsuXML.getElementsByTagName("PayloadFilter2");
    }

    /**
     * Apply this class to the database.
     */
    public void apply(ApplierContext applierContext, float totalObjects, float otherObjectsInspected, TNTransaction transaction) throws ValidationException,
            Exception {

        // Per-run state is reset here, while added, updated, removed and the present-TBUID set
        // keep growing across runs.
        inspectedObjects = 0;
        delayedAssignments = new ArrayList<SecurityUpdateApplier.DelayedAssignment>();
        toAuditCreated = new ArrayList<PayloadFilter2>();
        toAuditUpdated = new ArrayList<PayloadFilter2>();
        // Host ID to profile details, local to this run so stale profile IDs never carry over.
        HashMap<Integer, HostProfileDetails> hostIDToSecurityProfileIDTempMap = new HashMap<Integer, HostProfileDetails>();

        // Get Security Profile Maps
        List<SecurityProfileConnectionType> spctsToMap = SecurityProfileConnectionTypePeer.doSelect(
                new Criteria(), transaction);
        // All mapping tables are read once up front so the per-filter assignment loops below work
        // from memory instead of querying per filter.
        List<SecurityProfileConnectionTypeInterfaceType> spctitsToMap = SecurityProfileConnectionTypeInterfaceTypePeer
                .doSelect(new Criteria(), transaction);

        // Get host maps
        List<HostInterfaceConnectionType> hictsToMap = HostInterfaceConnectionTypePeer.doSelect(
                new Criteria(), transaction);
        // Host-level connection type rows, grouped below by connection type to find hosts for
        // default assignment.
        List<HostConnectionType> hctsToMap = HostConnectionTypePeer.doSelect(new Criteria(),
                transaction);

        // Map all the crud
        Map<Integer, List<SecurityProfileConnectionType>> spcts = new HashMap<Integer, List<SecurityProfileConnectionType>>();
        // Groups profile rows by connection type; rows for profiles 1 and 2 on connection type 5
        // give {5: [row1, row2]}.
        for (SecurityProfileConnectionType s : spctsToMap) {
            List<SecurityProfileConnectionType> l = spcts.get(s.getConnectionTypeID());
            if (l == null) {
                l = new ArrayList<SecurityProfileConnectionType>();
                spcts.put(s.getConnectionTypeID(), l);
            }
            l.add(s);
        }

        Map<Integer, List<SecurityProfileConnectionTypeInterfaceType>> spctits = new HashMap<Integer, List<SecurityProfileConnectionTypeInterfaceType>>();
        // Grouped by the profile connection type row ID instead, so the interface types chosen for
        // one profile and connection type pair can be found.
        for (SecurityProfileConnectionTypeInterfaceType s : spctitsToMap) {
            List<SecurityProfileConnectionTypeInterfaceType> l = spctits.get(s
                    .getSecurityProfileConnectionTypeID());
            if (l == null) {
                l = new ArrayList<SecurityProfileConnectionTypeInterfaceType>();
                spctits.put(s.getSecurityProfileConnectionTypeID(), l);
            }
            l.add(s);
        }

        // Host interface rows grouped by connection type, used for interface-level default
        // assignment.
        Map<Integer, List<HostInterfaceConnectionType>> hicts = new HashMap<Integer, List<HostInterfaceConnectionType>>();
        for (HostInterfaceConnectionType s : hictsToMap) {
            List<HostInterfaceConnectionType> l = hicts.get(s.getConnectionTypeID());
            if (l == null) {
                l = new ArrayList<HostInterfaceConnectionType>();
                hicts.put(s.getConnectionTypeID(), l);
            }
            l.add(s);
        }

        // Host rows grouped by connection type, used for host-level default assignment.
        Map<Integer, List<HostConnectionType>> hcts = new HashMap<Integer, List<HostConnectionType>>();
        for (HostConnectionType s : hctsToMap) {
            List<HostConnectionType> l = hcts.get(s.getConnectionTypeID());
            if (l == null) {
                l = new ArrayList<HostConnectionType>();
                hcts.put(s.getConnectionTypeID(), l);
            }
            l.add(s);
        }

        // TBUIDs some node requires; built in a separate first pass so a filter listed before the
        // one requiring it is still seen as depended on.
        HashSet<String> dependedOnMap = new HashSet<String>();
        int nodesLength = nodes.getLength();
        for (int i = 0; i < nodesLength; i++) {
            Element e = (Element) nodes.item(i);
            // Only scheme 2 and later documents carry RequiresTBUIDs, so older documents leave the
            // set empty.
            if (applierContext.getInfo().getScheme() >= 2) {
                String s = getString(e, "RequiresTBUIDs");
                // Spaces are stripped before splitting, so "A, B" yields A and B; an empty value
                // splits into one empty string, which is added too.
                String[] tbuids = s.replaceAll(" ", "").split(",");
                for (String tbuid : tbuids) {
                    dependedOnMap.add(tbuid);
                }
            }
        }

        // Second pass: each node is either added or updated, depending on whether its TBUID
        // already maps to a stored ID.
        for (int i = 0; i < nodesLength; i++) {
            inspectedObjects++;

            Element e = (Element) nodes.item(i);
            String tbuid = getString(e, "TBUID");

            // Recorded before any add or update checks, so a node skipped for lacking a connection
            // type still counts as present.
            payloadFilter2TBUIDsPresent.add(tbuid);

            // A depended-on filter is forced to mode 0 in both the add and the update paths.
            boolean dependedOn = dependedOnMap.contains(tbuid);

            // Log which object we are processing
            applierContext.updateProgress(inspectedObjects + otherObjectsInspected, totalObjects,
                    new Resource(NetworkPluginConstants.NAMESPACE, "all.vs.payloadFilter2"),
                    getString(e, "Identifier") + " - " + getString(e, "Name"));

            // TBUIDtoIDMap holds the stored TBUIDs and gains each newly added one, so a repeated
            // TBUID later in the same document takes the update path.
            if (TBUIDtoIDMap.containsKey(tbuid) == false) {
                // Add
                String name = getString(e, "Name");
                // The connection type is given by TBUID and translated to a database ID through
                // the connection type applier's map.
                String connectionTypeTBUID = getString(e, "ConnectionTypeTBUID"); // Mapped
                boolean assignByDefault = getBool(e, "AssignByDefault");
                boolean alertByDefault = getBool(e, "AlertByDefault");

                String minimumAgentVersion = getString(e, "MinimumAgentVersion");
                // A missing minimum agent version is stored as an empty string.
                if (minimumAgentVersion == null) {
                    minimumAgentVersion = "";
                }

                PayloadFilter2 p = new PayloadFilter2();
                p.setTBUID(tbuid);
                p.setIdentifier(getString(e, "Identifier"));
                p.setVersion(getString(e, "Version"));
                p.setName(name);
                p.setTags(getString(e, "Tags"));
                p.setDescription(getString(e, "Description"));
                p.setType(getInt(e, "Type"));
                p.setPriority(getInt(e, "Priority"));
                // Starts unset; it stays null when the TBUID is empty or unknown to the connection
                // type applier.
                p.setConnectionTypeID(null);
                if (connectionTypeTBUID.length() > 0
                        && connectionTypeApplier.getTBUIDtoIDMap().containsKey(connectionTypeTBUID)) {
                    p.setConnectionTypeID((Integer) connectionTypeApplier.getTBUIDtoIDMap()
                            .get(connectionTypeTBUID)); // Mapped
                }

                // A filter without a connection type gets no row, no map entry and no assignment;
                // only the warning records it.
                if (p.getConnectionTypeID() == null) {
                    // Without a connection type the payload filter is skipped.
                    log.warn("Payload Filter: " + p.getFullName()
                            + " was unable to find a connection type for connection type tbuid: "
                            + connectionTypeTBUID);
                } else {
                    // Logging options
                    p.setDisableLog(getBool(e, "DisableLog"));
                    p.setLogPacketDrop(getBool(e, "LogPacketDrop"));
                    p.setLogPacketModify(getBool(e, "LogPacketModify"));
                    p.setIncludePacketData(getBool(e, "IncludePacketData"));

                    // The rule XML setter also takes the context, unlike the other setters.
                    p.setRawRuleXML(getString(e, "RuleXML"), applierContext.getContext());
                    p.setRawGDL(getString(e, "GDL"));

                    // The document severity is the default; a severity the applier context holds
                    // for this TBUID replaces it.
                    p.setSeverity(getInt(e, "Severity"));
                    // Since we might have RecommendationMulti severity allow specific
                    // severity also.

                    Integer severity = applierContext.getSeverityForTBUID(tbuid);

                    if (severity != null) {
                        p.setSeverity(severity.intValue());
                    }

                    // Example: a node with Mode 2 whose TBUID another node requires is stored with
                    // mode 0.
                    int mode = getInt(e, "Mode");
                    if (dependedOn) {
                        mode = 0;
                    }

                    p.setMode(mode);
                    p.setConfidential(getBool(e, "Confidential"));
                    p.setSource(getString(e, "Source"));
                    p.setAssignByDefault(assignByDefault);
                    p.setAlertByDefault(alertByDefault);
                    p.setIssued(getDate(e, "Issued"));
                    p.setOriginalIssue(getDate(e, "FirstIssued"));
                    p.setMinimumAgentVersion(minimumAgentVersion);

                    // Scheme 1 documents lack these fields, so a new filter gets false and an
                    // empty requirement list.
                    if (applierContext.getInfo().getScheme() >= 2) {
                        p.setRequiresConfiguration(getBool(e, "RequiresConfiguration"));
                    } else {
                        p.setRequiresConfiguration(false);
                    }

                    if (applierContext.getInfo().getScheme() >= 2) {
                        p.setRequiresTBUIDs(getString(e, "RequiresTBUIDs"));
                    } else {
                        p.setRequiresTBUIDs("");
                    }

                    // Alerting is switched on only when auto alert is allowed system-wide, the
                    // filter alerts by default and this is a commit run.
                    if (applierSystemSettings.getAllowAutoAlert() && alertByDefault
                            && applierContext.isCommit()) {
                        p.setAlert(true);
                    }
                    p.setDependedOn(dependedOn);
                    p.setFlags(getString(e, "Flags"));

                    // Adjust the recommendations mode before committing this object to the database.
                    p.setRecommendationsMode(1);

                    // Any stored filter with the same name is renamed to a unique name built from
                    // "*" plus its old name, so the new filter can take the name; each renamed one
                    // is saved and audited.
                    if (applierContext.isCommit()) {
                        for (PayloadFilter2 pf : payloadFilter2s) {
                            if (pf.getName().equals(name)) {
                                pf.setName(PayloadFilter2Peer.getUniqueName("*" + pf.getName(),
                                        transaction));
                                pf.save(transaction);
                                pf.auditUpdated(transaction);
                            }
                        }

                        p.save(transaction);

                        toAuditCreated.add(p); // Save off the fact we need to audit this object

                        // Appending here means a later node with the same name renames this filter
                        // in turn.
                        payloadFilter2s.add(p); // Add this to prevent duplication if another
                        // one of the same name comes along.
                    }

                    // Everything after this point requires the object to exists in the database..
                    TBUIDtoIDMap.put(tbuid, p.getPayloadFilter2ID());
                    // Both maps point at the new filter, so a repeat of this TBUID later in the
                    // same document is treated as an update of this object.
                    TBUIDtoObjMap.put(tbuid, p);

                    // Recorded in the local list and in the install change set under
                    // INFORMATION_KEY.
                    added.add(p);
                    applierContext.getInfo().getApplierInformationSet(INFORMATION_KEY).added.add(p);

                    // Default assignment runs for profiles, hosts and interfaces that use this
                    // filter's connection type; assigned tracks whether any link was made.
                    if (assignByDefault && p.getConnectionTypeID() != null) {
                        boolean assigned = false;
                        // Assign by default.

                        // Assign to SPs
                        List<SecurityProfileConnectionType> spctsList = spcts.get(p
                                .getConnectionTypeID());
                        // A connection type with no profile rows gives an empty list, so the loop
                        // does nothing.
                        if (spctsList == null) {
                            spctsList = new ArrayList<SecurityProfileConnectionType>();
                        }
                        // Only profiles whose vsuAutoAssign setting is true get the filter.
                        for (SecurityProfileConnectionType spct : spctsList) {
                            // Loop through the security profiles and assign by default that way.
                            // Must test to make sure we are supposed to assign by default.
                            if (Settings.loadSecurityProfileSetting(
                                    SystemSettingEditable.vsuAutoAssign,
                                    spct.getSecurityProfileID(), transaction).getValueAsBoolean()) {

                                // Set once the profile passes the auto-assign check, before the
                                // row is saved.
                                assigned = true;
                                SecurityProfilePayloadFilter2 o2 = new SecurityProfilePayloadFilter2();
                                o2.setPayloadFilter2ID(p.getPayloadFilter2ID());
                                o2.setSecurityProfileID(spct.getSecurityProfileID());
                                // One row covering every interface type; required TBUIDs are then
                                // queued at profile scope.
                                if (spct.getAllInterfaceTypes()) {
                                    o2.setAllInterfaceTypes(true);

                                    if (applierContext.isCommit()) {
                                        o2.save(transaction);
                                    }

                                    // The profile is marked for audit even in a non-commit run,
                                    // where the row is not saved.
                                    updateSecurityProfileIDsToAudit.add(spct.getSecurityProfileID());

                                    // One delayed assignment per required TBUID, for this profile.
                                    for (String dependentTBUID : p.getRequiresTBUIDArray()) {
                                        SecurityUpdateApplier.DelayedAssignment da = new SecurityUpdateApplier.DelayedAssignment();
                                        da.tbuid = dependentTBUID;
                                        da.scope = SecurityUpdateApplier.DelayedAssignment.Scope.SECURITY_PROFILE;
                                        da.securityProfileID = spct.getSecurityProfileID();
                                        delayedAssignments.add(da);
                                    }
                                } else {
                                    // Limited to chosen interface types: the profile row is saved
                                    // first because each interface type row refers to its
                                    // generated ID.
                                    o2.setAllInterfaceTypes(false);
                                    // Loop through the interface types for the security profile and
                                    // assign by default that way.
                                    if (applierContext.isCommit()) {
                                        o2.save(transaction);
                                    }

                                    updateSecurityProfileIDsToAudit.add(spct.getSecurityProfileID());

                                    // Looks up the interface types chosen for this profile and
                                    // connection type pair; none means only the profile row
                                    // exists.
                                    List<SecurityProfileConnectionTypeInterfaceType> spctitsList = spctits
                                            .get(spct.getSecurityProfileConnectionTypeID());
                                    if (spctitsList == null) {
                                        spctitsList = new ArrayList<SecurityProfileConnectionTypeInterfaceType>();
                                    }
                                    for (SecurityProfileConnectionTypeInterfaceType spctit : spctitsList) {
                                        // One interface type row per chosen interface type, each
                                        // with its own delayed assignments for every required
                                        // TBUID.
                                        SecurityProfilePayloadFilter2InterfaceType o21 = new SecurityProfilePayloadFilter2InterfaceType();
                                        o21.setInterfaceTypeID(spctit.getInterfaceTypeID());
                                        o21.setSecurityProfilePayloadFilter2ID(o2
                                                .getSecurityProfilePayloadFilter2ID());
                                        if (applierContext.isCommit()) {
                                            o21.save(transaction);
                                        }

                                        // Add any dependent TBUIDs to the assignment list.
                                        for (String dependentTBUID : p.getRequiresTBUIDArray()) {
                                            SecurityUpdateApplier.DelayedAssignment da = new SecurityUpdateApplier.DelayedAssignment();
                                            da.tbuid = dependentTBUID;
                                            da.scope = SecurityUpdateApplier.DelayedAssignment.Scope.SECURITY_PROFILE_INTERFACE_TYPE;
                                            da.interfaceTypeID = spctit.getInterfaceTypeID();
                                            da.securityProfileID = spct.getSecurityProfileID();
                                            delayedAssignments.add(da);
                                        }

                                    }
                                }
                            }
                        }

                        // Assign to hosts
                        List<HostConnectionType> hctsList = hcts.get(p.getConnectionTypeID());
                        // Missing host rows for this connection type yield an empty list.
                        if (hctsList == null) {
                            hctsList = new ArrayList<HostConnectionType>();
                        }
                        // Each host's profile ID is fetched once and cached, because the host
                        // auto-assign setting is resolved together with the host's profile.
                        for (HostConnectionType hct : hctsList) {
                            HostProfileDetails profileDetails = hostIDToSecurityProfileIDTempMap
                                    .get(hct.getHostID());
                            if (profileDetails == null) {
                                profileDetails = new HostProfileDetails();
                                try {
                                    // A missing host throws, which is logged and the host skipped;
                                    // it is not cached, so a later filter looks it up again.
                                    profileDetails.securityProfileID = LightHostPeer
                                            .retrieveByPK(hct.getHostID(), transaction)
                                            .getSecurityProfileID();
                                } catch (final ObjectNotFoundSQLException onfException) {
                                    // Caught an exception meaning this Host must've been removed
                                    log.info("Host:"
                                            + hct.getHostID()
                                            + " might have been deleted, skipping this host. Message: "
                                            + onfException.getMessage());
                                    continue;
                                }

                                hostIDToSecurityProfileIDTempMap.put(hct.getHostID(),
                                        profileDetails);
                            }
                            // Test autoAssign setting.
                            if (Settings.loadHostSettingWithSecurityProfile(
                                    SystemSettingEditable.vsuAutoAssign, hct.getHostID(),
                                    profileDetails.securityProfileID, transaction)
                                    .getValueAsBoolean()) {

                                // The filter goes to the host only when the host's resolved
                                // vsuAutoAssign setting is true.
                                assigned = true;
                                HostPayloadFilter2 o2 = new HostPayloadFilter2();
                                o2.setPayloadFilter2ID(p.getPayloadFilter2ID());
                                o2.setHostID(hct.getHostID());
                                if (applierContext.isCommit()) {
                                    o2.save(transaction);
                                }

                                // The host is marked for audit whether or not the row was saved.
                                updateHostIDsToAudit.add(hct.getHostID());

                                // Add any dependent TBUIDs to the assignment list.
                                for (String dependentTBUID : p.getRequiresTBUIDArray()) {
                                    SecurityUpdateApplier.DelayedAssignment da = new SecurityUpdateApplier.DelayedAssignment();
                                    da.tbuid = dependentTBUID;
                                    da.scope = SecurityUpdateApplier.DelayedAssignment.Scope.HOST;
                                    da.hostID = hct.getHostID();
                                    delayedAssignments.add(da);
                                }
                            }
                        }

                        // Assign by default to interfaces.

                        List<HostInterfaceConnectionType> hictsList = hicts.get(p
                                .getConnectionTypeID());
                        if (hictsList == null) {
                            hictsList = new ArrayList<HostInterfaceConnectionType>();
                        }
                        // Unlike profiles and hosts, every interface with this connection type
                        // gets the filter; no vsuAutoAssign setting is checked here.
                        for (HostInterfaceConnectionType hict : hictsList) {
                            assigned = true;
                            // Assign to interfaces.
                            HostInterfacePayloadFilter2 o2 = new HostInterfacePayloadFilter2();
                            o2.setPayloadFilter2ID(p.getPayloadFilter2ID());
                            o2.setHostInterfaceID(hict.getHostInterfaceID());
                            if (applierContext.isCommit()) {
                                o2.save(transaction);
                            }

                            // The interface record is loaded to find its host, one query per
                            // interface per new filter.
                            updateHostIDsToAudit.add(HostInterfacePeer.retrieveByPK(
                                    hict.getHostInterfaceID(), transaction).getHostID());

                            // Add any dependent TBUIDs to the assignment list.
                            for (String dependentTBUID : p.getRequiresTBUIDArray()) {
                                SecurityUpdateApplier.DelayedAssignment da = new SecurityUpdateApplier.DelayedAssignment();
                                da.tbuid = dependentTBUID;
                                da.scope = SecurityUpdateApplier.DelayedAssignment.Scope.HOST_INTERFACE;
                                da.hostInterfaceID = hict.getHostInterfaceID();
                                delayedAssignments.add(da);
                            }

                        }

                        // Counted once per filter, however many profiles, hosts or interfaces
                        // received it.
                        if (assigned) {
                            addedAndAssigned.add(p);

                            applierContext.getInfo().getApplierInformationSet(INFORMATION_KEY)
                                    .incrementOtherCount(ADDED_AND_ASSIGNED_COUNT_KEY);
                        }
                    }
                }
            } else {
                // Update
                String version = getString(e, "Version");
                // Update path: the filter stored under this TBUID is changed in place.
                String name = getString(e, "Name");
                // The cast relies on TBUIDtoObjMap holding PayloadFilter2 objects for this
                // applier.
                PayloadFilter2 original = (PayloadFilter2) TBUIDtoObjMap.get(tbuid);

                // Compared before the name is overwritten, since the rename of clashing filters
                // below depends on it.
                boolean nameDifferent = !original.getName().equals(name);

                // A matching version means no change unless fullUpdate forces every field to be
                // rewritten.
                if (original.getVersion().equals(version) == false || fullUpdate) { // Don't update
                    // if it is same
                                                                                   // version.

                    String connectionTypeTBUID = getString(e, "ConnectionTypeTBUID"); // Mapped

                    // A missing minimum agent version is stored as an empty string, as in the add
                    // path.
                    String minimumAgentVersion = getString(e, "MinimumAgentVersion");
                    if (minimumAgentVersion == null) {
                        minimumAgentVersion = "";
                    }

                    // Fields are overwritten from the document; OriginalIssue is left as stored
                    // and only Issued is refreshed.
                    original.setIdentifier(getString(e, "Identifier"));
                    original.setVersion(version);
                    original.setName(name);
                    original.setTags(getString(e, "Tags"));
                    original.setDescription(getString(e, "Description"));
                    original.setType(getInt(e, "Type"));
                    original.setPriority(getInt(e, "Priority"));

                    // Document severity first, then replaced by the context's severity for this
                    // TBUID when one exists.
                    original.setSeverity(getInt(e, "Severity"));
                    // Since we might have RecommendationMulti severity allow specific
                    // severity also.

                    Integer severity = applierContext.getSeverityForTBUID(tbuid);

                    if (severity != null) {
                        original.setSeverity(severity.intValue());
                    }
                    // When the connection type cannot be resolved, the stored connection type is
                    // kept instead of being cleared.
                    if (connectionTypeTBUID.length() > 0
                            && connectionTypeApplier.getTBUIDtoIDMap()
                                    .containsKey(connectionTypeTBUID)) {
                        original.setConnectionTypeID((Integer) connectionTypeApplier
                                .getTBUIDtoIDMap().get(connectionTypeTBUID)); // Mapped
                    }
                    // The rule XML setter takes the context, as in the add path.
                    original.setRawRuleXML(getString(e, "RuleXML"), applierContext.getContext());
                    original.setRawGDL(getString(e, "GDL"));

                    // A depended-on filter's target mode is 0.
                    int mode = getInt(e, "Mode");
                    if (dependedOn) {
                        mode = 0;
                    }

                    // A mode change is not applied unconditionally, since the stored mode may be a
                    // user choice.
                    if (original.getMode() != mode) {
                        log
                                .debug("Payload Filter "
                                        + name
                                        + " has different mode. Attempting to update if the user has not altered this object.");

                        // Example: stored mode 1, document mode 2, filter edited by the user: mode
                        // stays 1 unless the filter is depended on, which always wins.
                        if ((applierSystemSettings.getTrustUserEdited() && !original
                                .getUserEdited())
                                || dependedOn) {
                            log
                                    .debug("The payload filter hasn't been updated by the user, altering mode");

                            original.setMode(mode);
                        }
                    }

                    // The default flags are refreshed, but the filter's current alert setting is
                    // left untouched.
                    original.setConfidential(getBool(e, "Confidential"));
                    original.setSource(getString(e, "Source"));
                    original.setAssignByDefault(getBool(e, "AssignByDefault"));
                    original.setAlertByDefault(getBool(e, "AlertByDefault"));
                    original.setIssued(getDate(e, "Issued"));
                    original.setMinimumAgentVersion(minimumAgentVersion);

                    // Scheme 1 documents reset these fields to false and an empty requirement
                    // list.
                    if (applierContext.getInfo().getScheme() >= 2) {
                        original.setRequiresConfiguration(getBool(e, "RequiresConfiguration"));
                    } else {
                        original.setRequiresConfiguration(false);
                    }

                    if (applierContext.getInfo().getScheme() >= 2) {
                        original.setRequiresTBUIDs(getString(e, "RequiresTBUIDs"));
                    } else {
                        original.setRequiresTBUIDs("");
                    }

                    // Written on every update, so a filter that is no longer required has its flag
                    // cleared here.
                    original.setDependedOn(dependedOn);

                    original.setFlags(getString(e, "Flags"));

                    // Only a changed name can clash; the filter itself is excluded so it is never
                    // renamed to make room for its own name.
                    if (nameDifferent && applierContext.isCommit()) {
                        for (PayloadFilter2 pf : payloadFilter2s) {
                            if (pf.getName().equals(name)
                                    && !pf.getPayloadFilter2ID().equals(
                                            original.getPayloadFilter2ID())) {
                                pf.setName(PayloadFilter2Peer.getUniqueName("*" + pf.getName(),
                                        transaction));
                                pf.save(transaction);
                                pf.auditUpdated(transaction);
                            }
                        }
                    }

                    // Saved and queued for audit only when committing; the change set is updated
                    // in both modes.
                    if (applierContext.isCommit()) {
                        original.save(transaction);
                        toAuditUpdated.add(original);
                    }

                    updated.add(original);
                    applierContext.getInfo().getApplierInformationSet(INFORMATION_KEY).updated
                            .add(original);
                } else {
                    // The version is the same, and this is not a full update.
                    if (applierContext.isCommit()) {
                        // Just make sure we dont have an invalid rule xml string.
                        String oldXML = original.getRawRuleXML(transaction);
                        // Same version: only a differing rule XML string is rewritten, and the
                        // version stays as stored.
                        String newXML = getString(e, "RuleXML");
                        // A difference in content causes the stored rule XML to be replaced. The
                        // version stays as it was.
                        if (!oldXML.equals(newXML)) {
                            original.setRawRuleXML(newXML, applierContext.getContext());
                            original.save(transaction);
                        }
                    }

                    // If the object was not depended on before and the current XML file
                    // specifies that it is depended on, then it needs to get updated
                    // since it needs it's mode set differently.
                    if (dependedOn && (original.getMode() != 0 || original.getDependedOn() == false)) {
                        // Newly depended on: mode is forced to 0 and the flag set. A filter no
                        // longer depended on keeps its stored flag and mode in this branch.
                        original.setMode(0);
                        original.setDependedOn(true);

                        if (applierContext.isCommit()) {
                            original.save(transaction);
                            toAuditUpdated.add(original);
                        }

                        updated.add(original);
                        applierContext.getInfo().getApplierInformationSet(INFORMATION_KEY).updated
                                .add(original);
                    }
                }
            }
        }
    }

    /**
     * @see IApplier#getInspectedObjectsCount()
     */
    public float getInspectedObjectsCount() {
        // Number of nodes this applier walked in its latest apply run.
        return inspectedObjects;
    }

    /**
     * @see IApplier#getAllObjects()
     */
    public List<PayloadFilter2> getAllObjects() {
        // The live list, including filters apply appended in commit mode.
        return payloadFilter2s;
    }

    /**
     * @see IApplier#getTBUIDsPresent()
     */
    public Set<String> getTBUIDsPresent() {
        // The live set of TBUIDs seen in the document, shared with callers.
        return payloadFilter2TBUIDsPresent;
    }

    /**
     * @see IApplierDeleteNonExistant#getHostBridge()
     */
    public IHostBridge getHostBridge() {
        // A new, unsaved host assignment instance, used through IHostBridge by the
        // delete-non-existant logic.
        return new HostPayloadFilter2();
    }

    /**
     * @see IApplierDeleteNonExistant#getHostInterfaceBridge()
     */
    public IHostInterfaceBridge getHostInterfaceBridge() {
        // A new host interface assignment instance, used through IHostInterfaceBridge.
        return new HostInterfacePayloadFilter2();
    }

    /**
     * @see IApplierDeleteNonExistant#getInterfaceTypeBridge()
     */
    public IInterfaceTypeBridge getInterfaceTypeBridge() {
        // A new profile interface type assignment instance, used through IInterfaceTypeBridge.
        return new SecurityProfilePayloadFilter2InterfaceType();
    }

    /**
     * @see IApplierDeleteNonExistant#getSecurityProfileBridge()
     */
    public ISecurityProfileBridge getSecurityProfileBridge() {
        // A new profile assignment instance, used through ISecurityProfileBridge.
        return new SecurityProfilePayloadFilter2();
    }

    /**
     * @see IApplierDeleteNonExistant#getObjects(java.lang.String, TNSession)
     */
    public List<? extends RecommendableVCPersistentObject> getObjects(String tbuid,
            TNSession session) throws SQLException {
        // Every stored filter with exactly this TBUID.
        return PayloadFilter2Peer.doSelect(new Criteria().where("TBUID", tbuid), session);
    }

    /**
     * @see IApplierDeleteNonExistant#shouldCreateInterfaceTypeBridge(java.lang.Integer,
     * java.lang.Integer, TNSession)
     */
    public boolean shouldCreateInterfaceTypeBridge(Integer objectID, Integer securityProfileID,
            TNSession session) throws SQLException {
        // True only when no profile-level row links this filter to this profile.
        return SecurityProfilePayloadFilter2Peer.doCount(
                new Criteria().where("PayloadFilter2ID", objectID).where(
                        Where.AND,
                        new Where("SecurityProfileID", securityProfileID)), session) == 0;

    }

    /**
     * @see SecurityUpdateApplier.IApplierDelayedAssignment#doDelayedAssignments(ApplierContext)
     */
    public void doDelayedAssignments(ApplierContext applierContext) {
        // Runs only in commit mode with queued work; the first failing assignment ends the loop,
        // so the ones after it are not attempted and only the error is logged.
        try {
            if (applierContext.isCommit() && delayedAssignments.size() > 0) {
                for (SecurityUpdateApplier.DelayedAssignment da : delayedAssignments) {
                    // Each delayed assignment gets this applier and the context to resolve its
                    // TBUID and create the link.
                    da.doDelayedAssignment(this, applierContext.getContext());
                }
            }
        } catch (Exception ex) {
            log.error("Unable to add delayed assignments: ", ex);
        }
    }

    /**
     * @see IApplierDeleteNonExistant#deleteNonExistant(ApplierContext)
     */
    public void deleteNonExistant(ApplierContext applierContext) {
        // The context opens one connection per deleted filter below.
        Context context = applierContext.getContext();

        if (log.isDebugEnabled()) {
            log.debug("Deleting Non-Existant Payload Filters");
        }

        // Checks every stored filter, including ones apply added during this run, which are
        // present by construction.
        for (PayloadFilter2 o : payloadFilter2s) {
            String tbuid = o.getTBUID();
            // Filters with an empty TBUID are never removed, since they cannot match a document
            // entry.
            if (tbuid.length() > 0 && payloadFilter2TBUIDsPresent.contains(tbuid) == false) {
                // The current payload filter isnt in the vsu file so we know it needs to be
                // removed.
                try {
                    if (applierContext.isCommit()) {
                        if (log.isDebugEnabled()) {
                            log.debug("Delete payload filter from rollback: " + o.getName());
                        }

                        TNConnection con = null;
                        try {
                            // Each deletion uses its own connection, closed in the finally block
                            // even when auditing or deleting fails.
                            con = context.beginConnection();

                            // Audited before deletion, while the row still exists.
                            o.auditDeleted(con);

                            // The delete returns the affected profile and host IDs, which
                            // appendEffectedIDs merges into the shared audit sets.
                            appendEffectedIDs(o.deleteObjectAndAllReferences(tbuid, applierContext
                                    .isCommit(), con), updateSecurityProfileIDsToAudit,
                                    updateHostIDsToAudit);
                        } finally {
                            context.close(con);
                        }
                    }
                    // Recorded as removed even in a non-commit run, so a preview lists what would
                    // be deleted.
                    removed.add(o);
                    applierContext.getInfo().getApplierInformationSet(INFORMATION_KEY).removed
                            .add(o);
                } catch (Exception ex) {
                    // A failed deletion is logged and skipped; the loop goes on with the next
                    // filter and the failed one is not recorded as removed.
                    log.warn("Unable to delete payload filter with tbuid '" + tbuid + "': "
                            + ex.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug("Unable to delete payload filter, stack trace.", ex);
                    }
                }
            }
        }
    }

    public List<PayloadFilter2> getDatabaseObjects() {
        // Same list as getAllObjects.
        return payloadFilter2s;
    }

    public List<SecurityUpdateApplier.DelayedAssignment> getDelayedAssignments() {
        // Null until apply has run.
        return delayedAssignments;
    }

    public void setDelayedAssignments(List<SecurityUpdateApplier.DelayedAssignment> delayedAssignments) {
        // Replaces the queue that doDelayedAssignments walks.
        this.delayedAssignments = delayedAssignments;
    }

    public List<PayloadFilter2> getToAuditCreated() {
        // Null until apply has run; filled only in commit runs.
        return toAuditCreated;
    }

    public List<PayloadFilter2> getToAuditUpdated() {
        // Null until apply has run; filled only in commit runs.
        return toAuditUpdated;
    }

    @Override
    public ChangeInformationSet getEmptyChangeInformationSet(ILimitedContext context) {
        // A new empty change set labeled with this applier's resource key.
        return new ChangeInformationSet(new Resource(NetworkPluginConstants.NAMESPACE,
                "all.objects.PayloadFilter2"));
    }

    @Override
    public String getChangeInformationKey() {
        // Same key apply uses to record changes.
        return INFORMATION_KEY;
    }

    public IApplier.RequireUpdateOnReturnData getRequireUpdateOn(TNConnection connection) throws Exception {

        // Gathers host and profile IDs whose configuration depends on anything this run changed,
        // directly or through port lists.
        IApplier.RequireUpdateOnReturnData returnData = new IApplier.RequireUpdateOnReturnData();
        // A set, so a filter both added and added-and-assigned is counted once.
        Set<Integer> payloadFilterIDs = new HashSet<Integer>();
        for (PayloadFilter2 payloadFilter : added) {
            payloadFilterIDs.add(payloadFilter.getPayloadFilter2ID());
        }

        for (PayloadFilter2 payloadFilter : addedAndAssigned) {
            payloadFilterIDs.add(payloadFilter.getPayloadFilter2ID());
        }
        for (PayloadFilter2 payloadFilter : removed) {
            payloadFilterIDs.add(payloadFilter.getPayloadFilter2ID());
        }
        for (PayloadFilter2 payloadFilter : updated) {
            payloadFilterIDs.add(payloadFilter.getPayloadFilter2ID());
        }

        Set<Integer> packetFilterIDs = new HashSet<Integer>();
        Set<Integer> hostInterfaceIDs = new HashSet<Integer>();
        Criteria criteria = new Criteria();
        // Port lists changed in this run reach hosts through SSL configurations, packet filters
        // and packet filter overrides.
        Set<Integer> portListIDs = portListApplier.getNewAndUpdatedPortListIDs();

        if (portListIDs.size() > 0) {
            // One Criteria is reused, so it is cleared before every query.
            criteria.clear();
            criteria.where("PortListID", Where.IN, Types.INTEGER, portListIDs.toArray());
            criteria.addPropertyToPopulate("HostID");
            // Hosts whose SSL configuration uses a changed port list.
            for (SSLHostConfiguration obj : SSLHostConfigurationPeer
                    .doSelect(criteria, connection)) {
                returnData.hostIDs.add(obj.getHostID());
            }

            criteria.clear();
            criteria.where("SourcePortListID", Where.IN, Types.INTEGER, portListIDs.toArray());
            criteria.addPropertyToPopulate("PacketFilterID");
            // Packet filters using a changed port list as source; the next query adds those using
            // it as destination.
            for (PacketFilter obj : PacketFilterPeer.doSelect(criteria, connection)) {
                packetFilterIDs.add(obj.getPacketFilterID());
            }

            criteria.clear();
            criteria.where("DestinationPortListID", Where.IN, Types.INTEGER, portListIDs.toArray());
            criteria.addPropertyToPopulate("PacketFilterID");
            for (PacketFilter obj : PacketFilterPeer.doSelect(criteria, connection)) {
                packetFilterIDs.add(obj.getPacketFilterID());
            }

            // Hosts, interfaces and profiles carrying any of those packet filters.
            if (packetFilterIDs.size() > 0) {
                criteria.clear();
                criteria.where("PacketFilterID", Where.IN, Types.INTEGER, packetFilterIDs.toArray());
                criteria.addPropertyToPopulate("HostID");
                for (HostPacketFilter obj : HostPacketFilterPeer.doSelect(criteria, connection)) {
                    returnData.hostIDs.add(obj.getHostID());
                }

                criteria.clear();
                criteria.where("PacketFilterID", Where.IN, Types.INTEGER, packetFilterIDs.toArray());
                criteria.addPropertyToPopulate("HostInterfaceID");
                for (HostInterfacePacketFilter obj : HostInterfacePacketFilterPeer.doSelect(
                        criteria, connection)) {
                    hostInterfaceIDs.add(obj.getHostInterfaceID());
                }

                criteria.clear();
                criteria.where("PacketFilterID", Where.IN, Types.INTEGER, packetFilterIDs.toArray());
                criteria.addPropertyToPopulate("SecurityProfileID");
                for (SecurityProfilePacketFilter obj : SecurityProfilePacketFilterPeer.doSelect(
                        criteria, connection)) {
                    returnData.securityProfileIDs.add(obj.getSecurityProfileID());
                }
            }
        }

        // Hosts, interfaces and profiles carrying any added, updated or removed payload filter.
        if (payloadFilterIDs.size() > 0) {
            criteria.clear();
            criteria.where("PayloadFilter2ID", Where.IN, Types.INTEGER, payloadFilterIDs.toArray());
            criteria.addPropertyToPopulate("HostID");
            for (HostPayloadFilter2 obj : HostPayloadFilter2Peer.doSelect(criteria, connection)) {
                returnData.hostIDs.add(obj.getHostID());
            }

            criteria.clear();
            criteria.where("PayloadFilter2ID", Where.IN, Types.INTEGER, payloadFilterIDs.toArray());
            criteria.addPropertyToPopulate("HostInterfaceID");
            for (HostInterfacePayloadFilter2 obj : HostInterfacePayloadFilter2Peer.doSelect(
                    criteria, connection)) {
                hostInterfaceIDs.add(obj.getHostInterfaceID());
            }

            criteria.clear();
            criteria.where("PayloadFilter2ID", Where.IN, Types.INTEGER, payloadFilterIDs.toArray());
            criteria.addPropertyToPopulate("SecurityProfileID");
            for (SecurityProfilePayloadFilter2 obj : SecurityProfilePayloadFilter2Peer.doSelect(
                    criteria, connection)) {
                returnData.securityProfileIDs.add(obj.getSecurityProfileID());
            }
        }

        // Interfaces from both packet and payload filters are resolved to their hosts here, so
        // interfaces themselves never appear in the result.
        if (hostInterfaceIDs.size() > 0) {
            criteria.clear();
            criteria.where("HostInterfaceID", Where.IN, Types.INTEGER, hostInterfaceIDs.toArray());
            criteria.addPropertyToPopulate("HostID");
            for (HostInterface obj : HostInterfacePeer.doSelect(criteria, connection)) {
                returnData.hostIDs.add(obj.getHostID());
            }
        }

        // Overrides on changed port lists may belong to a host or a profile, so each side is added
        // only when set.
        if (portListIDs.size() > 0) {
            criteria.clear();
            criteria.where("SourcePortListID", Where.IN, Types.INTEGER, portListIDs.toArray());
            criteria.addPropertiesToPopulate(new String[] {"HostID", "SecurityProfileID"});

            for (PacketFilterOverride obj : PacketFilterOverridePeer
                    .doSelect(criteria, connection)) {
                if (obj.getHostID() != null) {
                    returnData.hostIDs.add(obj.getHostID());
                }
                if (obj.getSecurityProfileID() != null) {
                    returnData.securityProfileIDs.add(obj.getSecurityProfileID());
                }
            }

            criteria.clear();
            criteria.where("DestinationPortListID", Where.IN, Types.INTEGER, portListIDs.toArray());
            criteria.addPropertiesToPopulate(new String[] {"HostID", "SecurityProfileID"});

            for (PacketFilterOverride obj : PacketFilterOverridePeer
                    .doSelect(criteria, connection)) {
                if (obj.getHostID() != null) {
                    returnData.hostIDs.add(obj.getHostID());
                }
                if (obj.getSecurityProfileID() != null) {
                    returnData.securityProfileIDs.add(obj.getSecurityProfileID());
                }
            }

        }

        // Holds host and profile IDs only.
        return returnData;
    }

    @Override
    public void doRecordInstallationActions(boolean same, boolean older, boolean newer,
            ApplierContext context, TNTransaction transaction) throws SQLException {

        // Record whether the previously installed VSU was in detect-only mode.
        boolean detectOnlyWas = Settings.loadSystemSetting(
                SystemSettingHidden.installedVSUInDetectOnlyMode, transaction).getValueAsBoolean();

        // This check is to prevent setting the detect-only flag as true for
        // upgrading to this VSU version.
        boolean detectOnlyIs = context.isDetectOnly() && !older;

        // We ignore the case where the detect only modes were the same else this
        // would make the system want to update the hosts on every apply, since the check
        // for the host update goes off when the last apply was different from the
        // current apply for the detect only modes.
        if (!same || detectOnlyWas) {
            // Example: same VSU applied again, not previously detect-only: nothing is written, so
            // the stored mode does not flip back and forth.
            Settings.saveSystemSetting(SystemSettingHidden.installedVSUInDetectOnlyMode,
                    detectOnlyIs, null, transaction);
        }

        // If we are changing from detect-only mode to active mode, then we need to make
        // sure that the hosts and the ss get updated to keep them in sync with each
        // other since the ss is now active.
        // Also, if the detect modes were the same and it was detectOnly we need to
        // make sure
        // the ss and hosts are same so force the update.
        if ((detectOnlyWas && !detectOnlyIs) || (same && detectOnlyWas)) {
            // Runs when leaving detect-only, or when reapplying the same VSU while detect-only.
            String oldLastInstalledDateString = Settings.loadSystemSetting(
                    SystemSettingHidden.lastInstalledVSUDate, transaction).getValueAsString();
            // With no recorded install date there is no reference point, so no host update is
            // forced.
            if (oldLastInstalledDateString.length() > 0) {
                // The setting holds milliseconds as text; non-numeric text makes Long.parseLong
                // throw.
                Date oldLastInstalledDate = new Date(Long.parseLong(oldLastInstalledDateString));

                // pass in the date when the last update occurred
                NetworkHostPeer.requireUpdateOnAllHostsUsingPayloadFilter2IssuedAfter(
                        oldLastInstalledDate, transaction);

                // Inform this installation that a host update is required.
                context.getInfo().setHostUpdateRequired(true);
            }
        }

        // Make sure to recalculate the mappings between payload filter and
        // vulnerabilities.
        PayloadFilterDependencyCache.refresh(context.getInfo().getVersion(), true, transaction);
    }

    /**
     * Pre-apply hook: only commit runs of scheme 2 or later synchronize the vulnerability data and
     * fill the TBUID maps.
     */
    public void doUpdateVDBActionsPreMainApply(ApplierContext applierContext) {
        if (applierContext.getInfo().getScheme() >= 2) {
            if (applierContext.isCommit()) {
                applierContext.updateProgressWithResource(new Resource(
                        NetworkPluginConstants.NAMESPACE,
                        "all.vs.synchronizingVulnerabilityInformation"));

                try {
                    // A failed synchronization is logged and the hook continues with whatever data
                    // is stored.
                    VulnerabilityDatabaseSynchronizer.synchronize(applierContext.getDocument(),
                            applierContext.getContext());
                } catch (Exception ex) {
                    log.error("Unable to synchronize VDB: ", ex);
                }

                List<VulnerabilityPayloadFilter2> vulnerabilityPayloadFilter2List = null;
                List<VulnerabilityLink> vulnerabilityLinkList = null;

                TNConnection tnConnection = null;

                try {
                    // Loads vulnerability links to payload filters, joined with the vulnerability
                    // rows, plus every vulnerability link; failures are logged and leave the lists
                    // null.
                    tnConnection = applierContext.getContext().beginConnection();
                    vulnerabilityPayloadFilter2List = VulnerabilityPayloadFilter2Peer.doSelect(
                            new Criteria().join(Vulnerability.class), tnConnection);
                    vulnerabilityLinkList = VulnerabilityLinkPeer.doSelect(new Criteria(),
                            tnConnection);
                } catch (Exception ex) {
                    log.error("Unable to load the list of vulnerabilities", ex);
                } finally {
                    applierContext.getContext().close(tnConnection);
                }

                // Fills the six TBUID maps from the loaded lists.
                VulnerabilityDatabaseSynchronizer.buildMaps(tbuidToCVEMap, tbuidToTIPPINGPOINTMap,
                        tbuidToBUGTRAQMap, tbuidToMSMap, tbuidToSeverityMap, tbuidToCvssScoreMap,
                        vulnerabilityPayloadFilter2List, vulnerabilityLinkList);

                // Shares the severity map with the applier context.
                applierContext.setTBUIDSeverityMap(tbuidToSeverityMap);
            }
        }

    }

    /**
     * Post-apply hook: on commit runs of scheme 2 or later, writes the maps filled before apply
     * into the vulnerability cache; errors are only logged.
     */
    public void doUpdateVDBActionsPostMainApply(ApplierContext applierContext) {
        if (applierContext.getInfo().getScheme() >= 2) {
            if (applierContext.isCommit()) {
                applierContext.updateProgressWithResource(new Resource(
                        NetworkPluginConstants.NAMESPACE, "all.vs.synchronizingCVENumbers"));

                try {
                    VulnerabilityDatabaseSynchronizer.updateCVECache(
                            applierContext.getContext(), tbuidToCVEMap, tbuidToTIPPINGPOINTMap,
                            tbuidToBUGTRAQMap, tbuidToMSMap, tbuidToSeverityMap, tbuidToCvssScoreMap);
                } catch (Exception ex) {
                    log.error("Unable to update cve cache: ", ex);
                }
            }
        }

    }
}
