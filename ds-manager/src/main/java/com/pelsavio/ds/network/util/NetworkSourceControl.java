/*
 * Runs source-control work for four stored types: payload filters, their metadata rows, connection
 * types (shown to users as "Application Types") and their metadata rows. An operation first fills
 * the four working lists, using resetAndLoadFromDatabase, loadFromDatabase or loadList. Later
 * calls read those lists. scan checks each object and records warnings and errors per object, and
 * appendScanResults prints them. Check-in and check-out calls turn the lists into web-service
 * objects or requests keyed by TBUID. Synchronization compares server entries with the lists and
 * stores results in fields that updateUpdateRequests reads later. saveChanges writes incoming
 * objects in dependency order, turning TBUID references back into database IDs.
 */
package com.pelsavio.ds.network.util;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.util.TagUtilities;
import com.dranotix.manager.core.db.CheckedOutObject;
import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.SchedulePeer;
import com.dranotix.manager.core.util.GDLUtilities;
import com.dranotix.manager.core.webservice.sourcecontrol.CheckOutRequest;
import com.dranotix.manager.core.webservice.sourcecontrol.LabObjectInformation;
import com.dranotix.manager.core.webservice.sourcecontrol.LabObjectInformationGroup;
import com.dranotix.manager.core.webservice.sourcecontrol.SourceControl;
import com.dranotix.manager.core.webservice.sourcecontrol.SourceControlGroup;
import com.dranotix.manager.core.webservice.sourcecontrol.UpdateRequest;
import com.dranotix.manager.core.webservice.util.SourceControlPlugin;
import com.dranotix.manager.core.webservice.util.SourceControlUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypeMetadata;
import com.pelsavio.ds.network.db.ConnectionTypeMetadataPeer;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Metadata;
import com.pelsavio.ds.network.db.PayloadFilter2MetadataPeer;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.platform.objects.mt.ITenantInfoProvider;
import com.pelsavio.ds.platform.objects.mt.ITimeZoneAndLocaleProvider;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * One instance keeps the working set of an operation in its instance fields. Every later call
 * reads state that earlier calls left behind, until reset clears it.
 */
public class NetworkSourceControl extends SourceControlPlugin {
    /**
     * Payload filters the current operation acts on. Check-in, check-out, scan and synchronization
     * all iterate over this list.
     */
    private List<PayloadFilter2> payloadFilter2List = new ArrayList<PayloadFilter2>();
    /**
     * Metadata rows of the listed filters. loadFromDatabase appends every row of each filter it
     * keeps. cancelCheckOut rebuilds the list from the database.
     */
    private List<PayloadFilter2Metadata> payloadFilter2MetadataList = new ArrayList<PayloadFilter2Metadata>();

    /**
     * Filter ID to filter, filled by scan's first loop. scan's metadata loop looks up each row's
     * parent filter here, so that loop must run after the first one.
     */
    private HashMap<Integer, PayloadFilter2> payloadFilter2Map = new HashMap<Integer, PayloadFilter2>();
    /**
     * Parsed GDL document per filter ID. A filter whose GDL fails to parse has no entry, and
     * scan's metadata loop then skips its GDL control test.
     */
    private HashMap<Integer, Document> payloadFilter2GDLMap = new HashMap<Integer, Document>();
    /**
     * Messages from scan for each filter, in the order they were raised. The filter object is the
     * HashMap key, so lookups depend on PayloadFilter2's equals and hashCode.
     */
    private HashMap<PayloadFilter2, ArrayList<String>> payloadFilter2Messages = new HashMap<PayloadFilter2, ArrayList<String>>();

    /**
     * These lists are filled by getUpdateRequestForSynchronization and read by
     * updateUpdateRequests; reset clears them.
     */
    private List<LabObjectInformation> newPayloadFilter2s = new ArrayList<LabObjectInformation>();
    private List<LabObjectInformation> newPayloadFilter2Metadatas = new ArrayList<LabObjectInformation>();
    /**
     * A server entry goes into the "different or new" lists when no local object has its TBUID or
     * the version strings differ. The plain "new" lists hold only the entries with no local match.
     */
    private List<LabObjectInformation> differentOrNewPayloadFilter2s = new ArrayList<LabObjectInformation>();
    private List<LabObjectInformation> differentOrNewPayloadFilter2Metadatas = new ArrayList<LabObjectInformation>();

    /**
     * Connection types the current operation acts on. Each one pairs with the metadata list below,
     * the same way the filter lists do.
     */
    private List<ConnectionType> connectionTypeList = new ArrayList<ConnectionType>();
    private List<ConnectionTypeMetadata> connectionTypeMetadataList = new ArrayList<ConnectionTypeMetadata>();

    /**
     * Connection type ID to connection type, filled by scan. The connection type metadata loop
     * reads its parent from here.
     */
    private HashMap<Integer, ConnectionType> connectionTypeMap = new HashMap<Integer, ConnectionType>();
    /**
     * Parsed GDL per connection type ID. There is no entry when parsing failed.
     */
    private HashMap<Integer, Document> connectionTypeGDLMap = new HashMap<Integer, Document>();
    /**
     * Scan messages per connection type, keyed by the object itself.
     */
    private HashMap<ConnectionType, ArrayList<String>> connectionTypeMessages = new HashMap<ConnectionType, ArrayList<String>>();

    /**
     * Synchronization results for connection types and their metadata.
     * getUpdateRequestForSynchronization fills them, updateUpdateRequests reads them, and reset
     * clears them.
     */
    private List<LabObjectInformation> newConnectionTypes = new ArrayList<LabObjectInformation>();
    private List<LabObjectInformation> newConnectionTypeMetadatas = new ArrayList<LabObjectInformation>();
    private List<LabObjectInformation> differentOrNewConnectionTypes = new ArrayList<LabObjectInformation>();
    private List<LabObjectInformation> differentOrNewConnectionTypeMetadatas = new ArrayList<LabObjectInformation>();

    /**
     * Builds a new map on each call. The map sends each of the four persistent classes this plugin
     * handles to this same instance.
     */
    public Map<Class<? extends TNPersistentObject>, SourceControlPlugin> getClassMap() {
        Map<Class<? extends TNPersistentObject>, SourceControlPlugin> map = new HashMap<Class<? extends TNPersistentObject>, SourceControlPlugin>();
        map.put(PayloadFilter2.class, this);
        map.put(PayloadFilter2Metadata.class, this);
        map.put(ConnectionType.class, this);
        map.put(ConnectionTypeMetadata.class, this);
        return map;
    }

    /**
     * This clears the loaded objects, scan results and the new and different synchronization
     * lists.
     */
    @Override
    public void reset(ITenantInfoProvider tip) {
        super.reset(tip);
        // The collections are cleared in place rather than replaced. Any list handed out earlier
        // by getAllLists is therefore emptied as well.
        payloadFilter2List.clear();
        payloadFilter2MetadataList.clear();
        payloadFilter2Map.clear();
        payloadFilter2GDLMap.clear();
        payloadFilter2Messages.clear();
        connectionTypeList.clear();
        connectionTypeMetadataList.clear();
        connectionTypeMap.clear();
        connectionTypeGDLMap.clear();
        connectionTypeMessages.clear();
        newPayloadFilter2s.clear();
        newPayloadFilter2Metadatas.clear();
        differentOrNewPayloadFilter2s.clear();
        differentOrNewPayloadFilter2Metadatas.clear();
        newConnectionTypes.clear();
        newConnectionTypeMetadatas.clear();
        differentOrNewConnectionTypes.clear();
        differentOrNewConnectionTypeMetadatas.clear();
    }

    /**
     * After reset, each of the four lists is replaced by every row of its table, since an empty
     * Criteria applies no filter. No check-out filtering is done. The lists are new objects, so
     * lists returned earlier by getAllLists do not see this load.
     */
    public void resetAndLoadFromDatabase(TNSession s) throws SQLException {
        reset(s);
        payloadFilter2List = PayloadFilter2Peer.doSelect(new Criteria(), s);
        payloadFilter2MetadataList = PayloadFilter2MetadataPeer.doSelect(new Criteria(), s);
        connectionTypeList = ConnectionTypePeer.doSelect(new Criteria(), s);
        connectionTypeMetadataList = ConnectionTypeMetadataPeer.doSelect(new Criteria(), s);
    }

    /**
     * Acts only when c is PayloadFilter2 or ConnectionType. A request for a metadata class does
     * nothing here, because metadata rows are loaded along with their parent. When all is false,
     * only the given ids are queried. With all false and an empty ids list, nothing is queried at
     * all.
     */
    public void loadFromDatabase(Class<? extends TNPersistentObject> c, List<Integer> ids, boolean all, List<CheckedOutObject> checkedOutObjects, Locale locale, Set<String> detectionExpressionNames, TNSession s) throws SQLException {
        // For each object kept below, the ID of the object it references is appended to the lists
        // in this map.
        Map<Class<? extends TNPersistentObject>, List<Integer>> objectMap = getCascadedObjectMap(s);
        // The query runs only if IDs were given or all is true. For example, all=false with ids=[]
        // skips this whole block.
        if (c.equals(PayloadFilter2.class) && (ids.size() > 0 || all)) {
            Criteria crit = new Criteria();
            if (!all) {
                // The IN restriction applies only for a targeted load. With all=true every filter
                // row is read, ordered by the Name column.
                crit.where("PayloadFilter2ID", Where.IN, Types.INTEGER, ids.toArray());
            }
            crit.orderBy(PayloadFilter2.getSchemaTableStatic().get("Name"), true);
            List<PayloadFilter2> allPayload2Filters = PayloadFilter2Peer.doSelect(crit, s);
            // Fills the summary flags that the selection test below reads. It is given every
            // schedule and connection type plus the caller's checkedOutObjects.
            PayloadFilter2Peer.populateSummaryFields(allPayload2Filters, SchedulePeer.doSelect(new Criteria(), s), ConnectionTypePeer.doSelect(new Criteria(), s), checkedOutObjects, null, null, null, s);
            for (PayloadFilter2 payloadFilter2 : allPayload2Filters) {
                // A filter is kept when its summary flags it as checked out. For a targeted load
                // (all=false) it is also kept when flagged new. Example: a filter flagged new but
                // not checked out is skipped when all=true and kept when all=false. The contains
                // test stops a filter that is already listed from being added again, which would
                // double its count and its metadata.
                if ((payloadFilter2.isSummaryVersionControlCheckedOut() || (!all && payloadFilter2.isSummaryVersionControlNew())) && !payloadFilter2List.contains(payloadFilter2)) {
                    payloadFilter2List.add(payloadFilter2);
                    // A filter with a connection type appends that type's ID to the ConnectionType
                    // list in the cascaded map, creating the list the first time. The same ID can
                    // be appended more than once.
                    if (payloadFilter2.getConnectionTypeID() != null) {
                        List<Integer> list = objectMap.get(ConnectionType.class);
                        if (list == null) {
                            list = new ArrayList<Integer>();
                            objectMap.put(ConnectionType.class, list);
                        }
                        list.add(payloadFilter2.getConnectionTypeID());
                    }
                    // Counts only filters newly added to the list, because the contains test above
                    // runs first.
                    totalObjects++;
                    // Every metadata row of the kept filter is appended, whatever its own
                    // check-out state.
                    payloadFilter2MetadataList.addAll(PayloadFilter2MetadataPeer.doSelectWherePayloadFilter2ID(payloadFilter2.getPayloadFilter2ID(), s));
                }
            }
        }
        // Same selection rules as the filter block. A kept connection type registers its port list
        // ID under PortList in the cascaded map.
        if (c.equals(ConnectionType.class) && (ids.size() > 0 || all)) {
            Criteria crit = new Criteria();
            if (!all) {
                crit.where("ConnectionTypeID", Where.IN, Types.INTEGER, ids.toArray());
            }
            crit.orderBy(ConnectionType.getSchemaTableStatic().get("Name"), true);
            List<ConnectionType> allConnectionTypes = ConnectionTypePeer.doSelect(crit, s);
            // Connection type summaries are filled using the locale, all port lists and the
            // caller's checkedOutObjects.
            ConnectionTypePeer.populateSummaryFields(allConnectionTypes, locale, PortListPeer.doSelect(new Criteria(), s), checkedOutObjects, null, s);
            for (ConnectionType connectionType : allConnectionTypes) {
                // Checked-out types are kept, and new ones are also kept only for a targeted load.
                // Types already in the list are skipped.
                if ((connectionType.isSummaryVersionControlCheckedOut() || (!all && connectionType.isSummaryVersionControlNew())) && !connectionTypeList.contains(connectionType)) {
                    connectionTypeList.add(connectionType);
                    if (connectionType.getPortListID() != null) {
                        List<Integer> list = objectMap.get(PortList.class);
                        if (list == null) {
                            list = new ArrayList<Integer>();
                            objectMap.put(PortList.class, list);
                        }
                        list.add(connectionType.getPortListID());
                    }
                    totalObjects++;
                    // Appends all metadata rows of the kept connection type.
                    connectionTypeMetadataList.addAll(ConnectionTypeMetadataPeer.doSelectWhereConnectionTypeID(connectionType.getConnectionTypeID(), s));
                }
            }
        }
    }

    /**
     * Appends the given objects to the list matching c, casting each element to that class. Unlike
     * loadFromDatabase, it does not check for duplicates or update any counter. A class other than
     * the four handled here is ignored.
     */
    protected void loadList(Class<? extends TNPersistentObject> c, List<? extends TNPersistentObject> list) {
        if (c.equals(PayloadFilter2.class)) {
            for (TNPersistentObject o: list) {
                payloadFilter2List.add((PayloadFilter2)o);
            }
        }
        if (c.equals(PayloadFilter2Metadata.class)) {
            for (TNPersistentObject o: list) {
                payloadFilter2MetadataList.add((PayloadFilter2Metadata)o);
            }
        }
        if (c.equals(ConnectionType.class)) {
            for (TNPersistentObject o: list) {
                connectionTypeList.add((ConnectionType)o);
            }
        }
        if (c.equals(ConnectionTypeMetadata.class)) {
            for (TNPersistentObject o: list) {
                connectionTypeMetadataList.add((ConnectionTypeMetadata)o);
            }
        }
    }

    /**
     * Appends the four live list objects themselves, not copies, in this order: filters, filter
     * metadata, connection types, connection type metadata. getListSummaries uses the same order.
     */
    public void getAllLists(List<List<? extends TNPersistentObject>> dataList) {
        dataList.add(payloadFilter2List);
        dataList.add(payloadFilter2MetadataList);
        dataList.add(connectionTypeList);
        dataList.add(connectionTypeMetadataList);
    }

    /**
     * Produces one count line per list, in getAllLists order. Both metadata lines carry the label
     * "Metadata", so only their position tells which parent type they belong to.
     */
    public List<String> getListSummaries() {
        List<String> list = new ArrayList<String>();
        list.add(formatString("Payload Filters") + ": " + payloadFilter2List.size() + "\n");
        list.add(formatString("Metadata") + ": " + payloadFilter2MetadataList.size() + "\n");
        list.add(formatString("Application Types") + ": " + connectionTypeList.size() + "\n");
        list.add(formatString("Metadata") + ": " + connectionTypeMetadataList.size() + "\n");
        return list;
    }

    /**
     * Handles each type in two loops. The first loop indexes every object and parses its GDL, and
     * only with enableObjectScan set and the object authoritative does it run the per-object
     * checks. The second loop checks metadata for every row and relies on the maps the first loop
     * built. Every finding goes through warning or error, which also raise the counters.
     */
    public void scan(StringBuilder builder, boolean enableObjectScan, ITenantInfoProvider contextOrSession) {
        // The tenant locale is used only to render ValidationException messages.
        Locale defaultLocale = contextOrSession.getTenantInfo().getLocale();

        for (PayloadFilter2 payloadFilter2 : payloadFilter2List) {
            // Indexed for every filter, even when checks are skipped, because the metadata loop
            // needs each row's parent.
            payloadFilter2Map.put(payloadFilter2.getPayloadFilter2ID(), payloadFilter2);
            try {
                // The stored GDL is wrapped in a GDL root element before parsing, so a fragment
                // with several top-level elements still forms one document. For example,
                // "<a/><b/>" becomes "<GDL><a/><b/></GDL>". A parse failure adds a warning and
                // leaves no map entry, and the scan continues.
                payloadFilter2GDLMap.put(payloadFilter2.getPayloadFilter2ID(), StringUtilities.parseXmlFile("<GDL>" + payloadFilter2.getGDL() + "</GDL>", false));
            } catch (Exception ex) {
                warning(payloadFilter2, "Unable to load GDL: " + ex.getMessage());
            }
            if (enableObjectScan && payloadFilter2.isAuthoritative()) {
                try {
                    // A validation failure becomes an error message. The checks below still run.
                    payloadFilter2.validate(contextOrSession);
                } catch (ValidationException ex) {
                    error(payloadFilter2, "Validation Exception: " + ex.getMessage(defaultLocale));
                }

                builder.append("Payload Filter: " + payloadFilter2.getFullName());

                if (payloadFilter2.getDescription().length() == 0)
                    warning(payloadFilter2, "Missing Description (A description is recommended)");

                if (payloadFilter2.getDescription().toLowerCase().contains("todo"))
                    warning(payloadFilter2, "Description contains a todo");

                // The logging flags are checked one by one. A warning is raised when logging is
                // disabled, when logging of packet modify or packet drop is off, or when packet
                // data or debug mode is on.
                if (payloadFilter2.getDisableLog()) {
                    warning(payloadFilter2, "Disable Log is on (Not Recommended)");
                }
                if (!payloadFilter2.getLogPacketModify()) {
                    warning(payloadFilter2, "Log Packet Modify is off (Not Recommended)");
                }
                if (!payloadFilter2.getLogPacketDrop()) {
                    warning(payloadFilter2, "Log Packet Drop is off (Not Recommended)");
                }
                if (payloadFilter2.getIncludePacketData()) {
                    warning(payloadFilter2, "Include Packet Data is on (Not Recommended, intended for debugging only)");
                }
                if (payloadFilter2.getDebugMode()) {
                    warning(payloadFilter2, "Include Packet Data is on (Not Recommended)");
                }

                // A filter that both requires configuration and is assigned by default is an
                // error.
                if (payloadFilter2.getRequiresConfiguration() && payloadFilter2.getAssignByDefault()) {
                    error(payloadFilter2, "Requires configuration is set to true with the assign by default also set to true. If the filter requires configuration it should not be assigned by default.");
                }

                // An identifier is required unless the version string is exactly "0". Example:
                // version "3" with an empty identifier is an error, and version "0" skips the
                // check. A null version also requires an identifier, since "0".equals(null) is
                // false.
                if (!"0".equals(payloadFilter2.getVersion()) && (payloadFilter2.getIdentifier() == null || payloadFilter2.getIdentifier().length() == 0)) {
                    error(payloadFilter2, "The identifier is missing");
                }

                // A null or empty source is an error.
                if (payloadFilter2.getSource() == null || payloadFilter2.getSource().length() == 0) {
                    error(payloadFilter2, "The source is missing");
                }

                // A filter with no connection type ID is an error.
                if (payloadFilter2.getConnectionTypeID() == null)
                    error(payloadFilter2, "Missing Connection Type");

                // The rule XML must contain a comment starting "<!--private", matched without
                // regard to case. For example, "<!--PRIVATE notes-->" passes.
                String xml = payloadFilter2.getRuleXML(contextOrSession);
                if (xml.toLowerCase().indexOf("<!--private") == -1) {
                    warning(payloadFilter2, "Private comment missing");
                }

                // Smart quotes in the name or description are errors, as detected by
                // StringUtilities.containsSmartQuotes.
                if (StringUtilities.containsSmartQuotes(payloadFilter2.getName())) {
                    error(payloadFilter2, "Contains Smart Quotes in the Name");
                }

                if (StringUtilities.containsSmartQuotes(payloadFilter2.getDescription())) {
                    error(payloadFilter2, "Contains Smart Quotes in the Description");
                }
            }
        }

        // Runs for every metadata row, whatever enableObjectScan or authoritativeness says. Each
        // row is judged against its parent filter's rule XML, and findings are reported under that
        // parent filter. The reference test is a plain substring search for "metadata." plus the
        // name. A row named "port" therefore also matches a rule that only uses
        // "metadata.portRange".
        for (PayloadFilter2Metadata payloadFilter2Metadata : payloadFilter2MetadataList) {
            String rule = payloadFilter2Map.get(payloadFilter2Metadata.getPayloadFilter2ID()).getRuleXML(contextOrSession);

            // A row that is not user editable raises a warning when the rule refers to it.
            if (!payloadFilter2Metadata.getUserEditable()) {
                if (rule.contains("metadata." + payloadFilter2Metadata.getName())) {
                    warning(payloadFilter2Map.get(payloadFilter2Metadata.getPayloadFilter2ID()), "Contains metadata that is not user editable. This option should not be used since it is not well supported in 4.x");
                }
            } else {
                // An editable row referenced by the rule must have a control in the GDL. If the
                // parent's GDL did not parse, the document is null, so the test is skipped instead
                // of adding a second warning.
                Document document = payloadFilter2GDLMap.get(payloadFilter2Metadata.getPayloadFilter2ID());
                if (document != null && rule.contains("metadata." + payloadFilter2Metadata.getName())) {
                    if (!GDLUtilities.inUseInGDL(document, payloadFilter2Metadata.getName()))
                        warning(payloadFilter2Map.get(payloadFilter2Metadata.getPayloadFilter2ID()), "User editable metadata present without a control in the GDL and used in the rule code for: " + payloadFilter2Metadata.getName() + " this may cause issues when saving since this will be saved as a blank value.");
                }
            }
        }

        // Same two-loop pattern as filters. Here validate takes no argument.
        for (ConnectionType connectionType : connectionTypeList) {
            connectionTypeMap.put(connectionType.getConnectionTypeID(), connectionType);
            try {
                connectionTypeGDLMap.put(connectionType.getConnectionTypeID(), StringUtilities.parseXmlFile("<GDL>" + connectionType.getGDL() + "</GDL>", false));
            } catch (Exception ex) {
                warning(connectionType, "Unable to load GDL: " + ex.getMessage());
            }
            if (enableObjectScan && connectionType.isAuthoritative()) {
                try {
                    connectionType.validate();
                } catch (ValidationException ex) {
                    error(connectionType, "Validation Exception: " + ex.getMessage(defaultLocale));
                }
                // Port type 0 is the 'any' port type
                if (connectionType.getProtocol() != 1) {
                    // The 'any' port type counts as an error only for protocol values other than
                    // 1. Protocol 1 skips the check.
                    if (connectionType.getPortType() == 0) {
                        error(connectionType, "The application types should not use \'any\' port type");
                    }
                }
                // Name tests are case-insensitive. For example, "SSH Client" with direction 1 gets
                // a warning, while the same name with direction 2 does not. A name containing both
                // "client" and "server" can trigger at most one warning, because direction cannot
                // be both 1 and 2.
                if (connectionType.getName().toLowerCase().indexOf("client") != -1) {
                    if (connectionType.getDirection() == 1) {
                        warning(connectionType, "Contains 'client' in the name and direction of incoming. Client Application Types are usually outgoing.");
                    }
                }
                if (connectionType.getName().toLowerCase().indexOf("server") != -1) {
                    if (connectionType.getDirection() == 2) {
                        warning(connectionType, "Contains 'server' in the name and direction of outgoing. Server Application Types are usually incoming.");
                    }
                }
                // The tags must include a "group" tag, as decided by TagUtilities.isTagPresent.
                // Otherwise a warning is raised.
                if(!TagUtilities.isTagPresent("group", connectionType.getTags()))
                {
                    warning(connectionType, "Application type should have a group assigned");
                }
                if (StringUtilities.containsSmartQuotes(connectionType.getName())) {
                    error(connectionType, "Contains Smart Quotes in the Name");
                }

                if (StringUtilities.containsSmartQuotes(connectionType.getDescription())) {
                    error(connectionType, "Contains Smart Quotes in the Description");
                }
            }
        }

        // Connection type metadata is checked against the parent's engine XML rather than rule
        // XML. Otherwise the rules match the filter metadata loop.
        for (ConnectionTypeMetadata connectionTypeMetadata : connectionTypeMetadataList) {
            String rule = connectionTypeMap.get(connectionTypeMetadata.getConnectionTypeID()).getEngineXML();

            if (!connectionTypeMetadata.getUserEditable()) {
                if (rule.contains("metadata." + connectionTypeMetadata.getName())) {
                    warning(connectionTypeMap.get(connectionTypeMetadata.getConnectionTypeID()), "Contains metadata that is not user editable. This option should not be used since it is not well supported in 4.x");
                }
            } else {
                Document document = connectionTypeGDLMap.get(connectionTypeMetadata.getConnectionTypeID());
                if (document != null && rule.contains("metadata." + connectionTypeMetadata.getName())) {
                    if (!GDLUtilities.inUseInGDL(document, connectionTypeMetadata.getName()))
                        warning(connectionTypeMap.get(connectionTypeMetadata.getConnectionTypeID()), "User editable metadata present without a control in the GDL and used in the rule code for: " + connectionTypeMetadata.getName() + " this may cause issues when saving since this will be saved as a blank value.");
                }
            }
        }
    }

    /**
     * Prints a heading and then one line per message for each object that has messages, followed
     * by two line breaks. All filters come before all application types. Within each group, the
     * order is HashMap iteration order, not scan order. Objects with no findings do not appear.
     */
    public void appendScanResults(StringBuilder builder) {
        for (PayloadFilter2 o : payloadFilter2Messages.keySet()) {
            ArrayList<String> messages = payloadFilter2Messages.get(o);
            builder.append("Payload Filter: " + o.getFullName());
            builder.append("\n");

            for (String s : messages) {
                builder.append(s);
                builder.append("\n");
            }

            builder.append("\n");
            builder.append("\n");
        }
        
        for (ConnectionType o : connectionTypeMessages.keySet()) {
            ArrayList<String> messages = connectionTypeMessages.get(o);
            builder.append("Application Type: " + o.getName());
            builder.append("\n");

            for (String s : messages) {
                builder.append(s);
                builder.append("\n");
            }

            builder.append("\n");
            builder.append("\n");
        }
    }

    /**
     * Writes a localized heading only when a list is non-empty, then one name per line, then a
     * blank line. An empty list therefore writes nothing at all.
     */
    public void appendObjectNames(StringBuilder builder, ITimeZoneAndLocaleProvider lp) {
        ResourceManager rm = ResourceManager.getInstance(lp.getLocale(), NetworkPluginConstants.NAMESPACE);

        if (payloadFilter2List.size() > 0) {
            builder.append(rm.getString("checkInWizard.objectType.PayloadFilter2") + "\n");
        }
        for (PayloadFilter2 payloadFilter2 : payloadFilter2List) {
            builder.append(payloadFilter2.getName() + "\n");
        }
        if (payloadFilter2List.size() > 0)
            builder.append("\n");

        if (connectionTypeList.size() > 0) {
            builder.append(rm.getString("checkInWizard.objectType.ConnectionType") + "\n");
        }
        for (ConnectionType connectionType : connectionTypeList) {
            builder.append(connectionType.getName() + "\n");
        }
        if (connectionTypeList.size() > 0)
            builder.append("\n");
    }

    /**
     * Copies the four lists into web-service objects on the source control group. Database ID
     * references become TBUIDs, using maps built from every row in the database rather than only
     * the listed objects. A group field is set only when its list is non-empty, so an empty list
     * leaves that field as it was.
     */
    public void updateSourceControlGroup(SourceControlGroup sourceControlGroup, TNSession s) throws SQLException {
        Map<Integer, String> portListIDtoTBUID = new HashMap<Integer, String>();
        // The selected rows are cast through the raw List type so they can be iterated as
        // PortList.
        for (PortList portList : (List<PortList>) (List) PortListPeer.doSelect(new Criteria(), s)) {
            // Rows with an empty TBUID are left out. A reference to such a row is looked up and
            // yields null.
            if (portList.getTBUID().length() > 0) {
                portListIDtoTBUID.put(portList.getPortListID(), portList.getTBUID());
            }
        }
        Map<Integer, String> payloadFilter2IDtoTBUID = new HashMap<Integer, String>();
        for (PayloadFilter2 payloadFilter2 : PayloadFilter2Peer.doSelect(new Criteria(), s)) {
            if (payloadFilter2.getTBUID().length() > 0) {
                payloadFilter2IDtoTBUID.put(payloadFilter2.getPayloadFilter2ID(), payloadFilter2.getTBUID());
            }
        }
        Map<Integer, String> connectionTypeIDtoTBUID = new HashMap<Integer, String>();
        for (ConnectionType connectionType : ConnectionTypePeer.doSelect(new Criteria(), s)) {
            if (connectionType.getTBUID().length() > 0) {
                connectionTypeIDtoTBUID.put(connectionType.getConnectionTypeID(), connectionType.getTBUID());
            }
        }
        if (payloadFilter2List.size() > 0) {
            // The array is sized to the list, and i fills it in list order.
            com.dranotix.manager.core.webservice.sourcecontrol.PayloadFilter2[] scPayloadFilter2s = new com.dranotix.manager.core.webservice.sourcecontrol.PayloadFilter2[ payloadFilter2List.size() ];
            int i = 0;
            for (PayloadFilter2 payloadFilter2 : payloadFilter2List) {
                com.dranotix.manager.core.webservice.sourcecontrol.PayloadFilter2 scPayloadFilter2 = new com.dranotix.manager.core.webservice.sourcecontrol.PayloadFilter2();
                scPayloadFilter2.setTBUID(payloadFilter2.getTBUID());
                scPayloadFilter2.setVersion(payloadFilter2.getVersion());
                scPayloadFilter2.setIdentifier(payloadFilter2.getIdentifier());
                scPayloadFilter2.setName(payloadFilter2.getName());
                scPayloadFilter2.setDescription(payloadFilter2.getDescription());
                scPayloadFilter2.setType(payloadFilter2.getType());
                scPayloadFilter2.setPriority(payloadFilter2.getPriority());
                // Sends the referenced connection type as a TBUID. This is null when the filter
                // has no connection type or that type's TBUID is empty.
                scPayloadFilter2.setConnectionTypeTBUID(connectionTypeIDtoTBUID.get(payloadFilter2.getConnectionTypeID()));
                scPayloadFilter2.setDisableLog(payloadFilter2.getDisableLog());
                scPayloadFilter2.setLogPacketDrop(payloadFilter2.getLogPacketDrop());
                scPayloadFilter2.setLogPacketModify(payloadFilter2.getLogPacketModify());
                scPayloadFilter2.setIncludePacketData(payloadFilter2.getIncludePacketData());

                // The rule XML is read through the session.
                scPayloadFilter2.setRuleXML(payloadFilter2.getRuleXML(s));

                scPayloadFilter2.setGDL(payloadFilter2.getGDL());

                scPayloadFilter2.setSeverity(payloadFilter2.getSeverity());
                // The issued date is sent as epoch milliseconds, or 0 when unset.
                // savePayloadFilter2 reverses this: 1000 comes back as a Date at 1000 ms, and 0
                // comes back as null.
                scPayloadFilter2.setIssued(payloadFilter2.getIssued() != null ? payloadFilter2.getIssued().getTime() : 0);
                scPayloadFilter2.setMode(payloadFilter2.getMode());
                scPayloadFilter2.setConfidential(payloadFilter2.getConfidential());
                scPayloadFilter2.setSource(payloadFilter2.getSource());
                scPayloadFilter2.setTags(payloadFilter2.getTags());
                scPayloadFilter2.setAssignByDefault(payloadFilter2.getAssignByDefault());
                scPayloadFilter2.setAlertByDefault(payloadFilter2.getAlertByDefault());
                scPayloadFilter2.setMinimumAgentVersion(payloadFilter2.getMinimumAgentVersion());
                scPayloadFilter2.setRequiresConfiguration(payloadFilter2.getRequiresConfiguration());
                scPayloadFilter2.setRequiresTBUIDs(payloadFilter2.getRequiresTBUIDs());
                scPayloadFilter2.setFlags(payloadFilter2.getFlags());

                scPayloadFilter2s[ i++ ] = scPayloadFilter2;
            }
            sourceControlGroup.setPayloadFilter2S(scPayloadFilter2s);
        }
        if (payloadFilter2MetadataList.size() > 0) {
            com.dranotix.manager.core.webservice.sourcecontrol.PayloadFilter2Metadata[] scPayloadFilter2Metadatas = new com.dranotix.manager.core.webservice.sourcecontrol.PayloadFilter2Metadata[ payloadFilter2MetadataList.size() ];
            int i = 0;
            for (PayloadFilter2Metadata payloadFilter2Metadata : payloadFilter2MetadataList) {
                com.dranotix.manager.core.webservice.sourcecontrol.PayloadFilter2Metadata scPayloadFilter2Metadata = new com.dranotix.manager.core.webservice.sourcecontrol.PayloadFilter2Metadata();
                scPayloadFilter2Metadata.setTBUID(payloadFilter2Metadata.getTBUID());
                scPayloadFilter2Metadata.setVersion(payloadFilter2Metadata.getVersion());
                scPayloadFilter2Metadata.setName(payloadFilter2Metadata.getName());
                scPayloadFilter2Metadata.setValue(payloadFilter2Metadata.getValue());
                scPayloadFilter2Metadata.setUserEditable(payloadFilter2Metadata.getUserEditable());
                // The parent filter is sent as a TBUID, looked up from the row's filter ID.
                scPayloadFilter2Metadata.setPayloadFilter2TBUID(payloadFilter2IDtoTBUID.get(payloadFilter2Metadata.getPayloadFilter2ID()));
                scPayloadFilter2Metadatas[ i++ ] = scPayloadFilter2Metadata;
            }
            sourceControlGroup.setPayloadFilter2Metadatas(scPayloadFilter2Metadatas);
        }
        if (connectionTypeList.size() > 0) {
            com.dranotix.manager.core.webservice.sourcecontrol.ConnectionType[] scConnectionTypes = new com.dranotix.manager.core.webservice.sourcecontrol.ConnectionType[ connectionTypeList.size() ];
            int i = 0;
            for (ConnectionType connectionType : connectionTypeList) {
                com.dranotix.manager.core.webservice.sourcecontrol.ConnectionType scConnectionType = new com.dranotix.manager.core.webservice.sourcecontrol.ConnectionType();
                scConnectionType.setTBUID(connectionType.getTBUID());
                scConnectionType.setVersion(connectionType.getVersion());
                scConnectionType.setName(connectionType.getName());
                scConnectionType.setDescription(connectionType.getDescription());
                scConnectionType.setDirection(connectionType.getDirection());
                scConnectionType.setProtocol(connectionType.getProtocol());
                scConnectionType.setPortType(connectionType.getPortType());
                scConnectionType.setPorts(connectionType.getPorts());
                // A connection type with no port list sends an empty string, which
                // saveConnectionType reads as "no port list". A port list ID missing from the map
                // yields null.
                if (connectionType.getPortListID() != null) {
                    scConnectionType.setPortListTBUID(portListIDtoTBUID.get(connectionType.getPortListID()));
                } else {
                    scConnectionType.setPortListTBUID("");
                }
                scConnectionType.setIcmpType1(connectionType.getIcmpType1());
                scConnectionType.setIcmpType2(connectionType.getIcmpType2());
                scConnectionType.setType(connectionType.getType());
                scConnectionType.setEngineXML(connectionType.getEngineXML());
                scConnectionType.setVirtualPortName(connectionType.getVirtualPortName());
                scConnectionType.setCategory(connectionType.getCategory());
                scConnectionType.setMinimumAgentVersion(connectionType.getMinimumAgentVersion());
                scConnectionType.setGDL(connectionType.getGDL());
                scConnectionType.setTags(connectionType.getTags());
                // RequiresTBUIDs is always sent empty for connection types.
                scConnectionType.setRequiresTBUIDs("");

                scConnectionTypes[ i++ ] = scConnectionType;
            }
            sourceControlGroup.setConnectionTypes(scConnectionTypes);
        }
        if (connectionTypeMetadataList.size() > 0) {
            com.dranotix.manager.core.webservice.sourcecontrol.ConnectionTypeMetadata[] scConnectionTypeMetadatas = new com.dranotix.manager.core.webservice.sourcecontrol.ConnectionTypeMetadata[ connectionTypeMetadataList.size() ];
            int i = 0;
            for (ConnectionTypeMetadata connectionTypeMetadata : connectionTypeMetadataList) {
                com.dranotix.manager.core.webservice.sourcecontrol.ConnectionTypeMetadata scConnectionTypeMetadata = new com.dranotix.manager.core.webservice.sourcecontrol.ConnectionTypeMetadata();
                scConnectionTypeMetadata.setTBUID(connectionTypeMetadata.getTBUID());
                scConnectionTypeMetadata.setVersion(connectionTypeMetadata.getVersion());
                scConnectionTypeMetadata.setName(connectionTypeMetadata.getName());
                scConnectionTypeMetadata.setValue(connectionTypeMetadata.getValue());
                scConnectionTypeMetadata.setUserEditable(connectionTypeMetadata.getUserEditable());
                // The parent connection type is sent as a TBUID.
                scConnectionTypeMetadata.setConnectionTypeTBUID(connectionTypeIDtoTBUID.get(connectionTypeMetadata.getConnectionTypeID()));
                scConnectionTypeMetadatas[ i++ ] = scConnectionTypeMetadata;
            }
            sourceControlGroup.setConnectionTypeMetadatas(scConnectionTypeMetadatas);
        }
    }

    /**
     * Marks each listed filter and connection type as checked in, by class name and TBUID.
     * Metadata rows are not marked on their own.
     */
    public void markAsCheckedIn(TNSession s) throws SQLException {
        for (PayloadFilter2 payloadFilter2 : payloadFilter2List) {
            CheckedOutObjectPeer.markObjectCheckedIn("PayloadFilter2", payloadFilter2.getTBUID(), s);
        }   
        for (ConnectionType connectionType : connectionTypeList) {
            CheckedOutObjectPeer.markObjectCheckedIn("ConnectionType", connectionType.getTBUID(), s);
        }
    }

    /**
     * The one checkOutRequest is reused: its class name and TBUID are overwritten before each
     * server call. The group returned by each call is applied locally, and only after that is the
     * object marked checked out. If a call throws, the objects already processed stay checked out
     * and the rest are untouched.
     */
    public void checkOut(SourceControl sourceControl, CheckOutRequest checkOutRequest, List<CheckedOutObject> checkedOutObjects, TNSession s) throws SQLException, RemoteException {
        for (PayloadFilter2 payloadFilter2 : payloadFilter2List) {
            checkOutRequest.setClassName("PayloadFilter2");
            checkOutRequest.setTBUID(payloadFilter2.getTBUID());
            SourceControlUtilities.applySourceControlGroup(sourceControl.checkOut(checkOutRequest), checkedOutObjects, false, s);
            CheckedOutObjectPeer.markObjectCheckedOut("PayloadFilter2", payloadFilter2.getTBUID(), s);
        }
        for (ConnectionType connectionType : connectionTypeList) {
            checkOutRequest.setClassName("ConnectionType");
            checkOutRequest.setTBUID(connectionType.getTBUID());
            SourceControlUtilities.applySourceControlGroup(sourceControl.checkOut(checkOutRequest), checkedOutObjects, false, s);
            CheckedOutObjectPeer.markObjectCheckedOut("ConnectionType", connectionType.getTBUID(), s);
        }
    }

    /**
     * Undoes the check-out on the server for each listed filter and connection type, then marks
     * each one checked in locally. Each metadata list is then rebuilt from the database rows of
     * the listed parents, replacing what it held.
     */
    public void cancelCheckOut(SourceControl sourceControl, CheckOutRequest checkOutRequest, TNSession s) throws SQLException, RemoteException {
        for (PayloadFilter2 payloadFilter2 : payloadFilter2List) {
            checkOutRequest.setClassName("PayloadFilter2");
            checkOutRequest.setTBUID(payloadFilter2.getTBUID());
            sourceControl.undoCheckOut(checkOutRequest);
            CheckedOutObjectPeer.markObjectCheckedIn("PayloadFilter2", payloadFilter2.getTBUID(), s);
        }
        // A new list object is assigned, so a list obtained earlier from getAllLists keeps the old
        // rows.
        payloadFilter2MetadataList = new ArrayList<PayloadFilter2Metadata>();
        for (PayloadFilter2 payloadFilter2 : payloadFilter2List) {
            payloadFilter2MetadataList.addAll(PayloadFilter2MetadataPeer.doSelectWherePayloadFilter2ID(payloadFilter2.getPayloadFilter2ID(), s));
        }

        for (ConnectionType connectionType : connectionTypeList) {
            checkOutRequest.setClassName("ConnectionType");
            checkOutRequest.setTBUID(connectionType.getTBUID());
            sourceControl.undoCheckOut(checkOutRequest);
            CheckedOutObjectPeer.markObjectCheckedIn("ConnectionType", connectionType.getTBUID(), s);
        }
        connectionTypeMetadataList = new ArrayList<ConnectionTypeMetadata>();
        for (ConnectionType connectionType : connectionTypeList) {
            connectionTypeMetadataList.addAll(ConnectionTypeMetadataPeer.doSelectWhereConnectionTypeID(connectionType.getConnectionTypeID(), s));
        }
    }

    /**
     * Passes only the two metadata lists to deleteVersionZero. The parent lists are not passed.
     */
    public void deleteVersionZeroMetadata(TNSession s) throws Exception {
        deleteVersionZero(payloadFilter2MetadataList, s);
        deleteVersionZero(connectionTypeMetadataList, s);
    }

    /**
     * Lists every object in the four lists by class name and TBUID, with the version always set to
     * "0" whatever the object's own version. Arrays are set only for non-empty lists.
     */
    public void getCheckedInFor(UpdateRequest updateRequest) {
        if (payloadFilter2List.size() > 0) {
            LabObjectInformation[] scPayloadFilter2s = new LabObjectInformation[ payloadFilter2List.size() ];
            int i = 0;
            for (PayloadFilter2 payloadFilter2 : payloadFilter2List) {
                LabObjectInformation labObjectInformation = new LabObjectInformation();
                labObjectInformation.setClassName("PayloadFilter2");
                labObjectInformation.setTBUID(payloadFilter2.getTBUID());
                labObjectInformation.setVersion("0");
                scPayloadFilter2s[ i++ ] = labObjectInformation;
            }
            updateRequest.setPayloadFilter2S(scPayloadFilter2s);
        }
        if (payloadFilter2MetadataList.size() > 0) {
            LabObjectInformation[] scPayloadFilter2Metadatas = new LabObjectInformation[ payloadFilter2MetadataList.size() ];
            int i = 0;
            for (PayloadFilter2Metadata payloadFilter2Metadata : payloadFilter2MetadataList) {
                LabObjectInformation labObjectInformation = new LabObjectInformation();
                labObjectInformation.setClassName("PayloadFilter2Metadata");
                labObjectInformation.setTBUID(payloadFilter2Metadata.getTBUID());
                labObjectInformation.setVersion("0");
                scPayloadFilter2Metadatas[ i++ ] = labObjectInformation;
            }  
            updateRequest.setPayloadFilter2Metadatas(scPayloadFilter2Metadatas);
        }
        if (connectionTypeList.size() > 0) {
            LabObjectInformation[] scConnectionTypes = new LabObjectInformation[ connectionTypeList.size() ];
            int i = 0;
            for (ConnectionType connectionType : connectionTypeList) {
                LabObjectInformation labObjectInformation = new LabObjectInformation();
                labObjectInformation.setClassName("ConnectionType");
                labObjectInformation.setTBUID(connectionType.getTBUID());
                labObjectInformation.setVersion("0");
                scConnectionTypes[ i++ ] = labObjectInformation;
            }  
            updateRequest.setConnectionTypes(scConnectionTypes);
        }
        if (connectionTypeMetadataList.size() > 0) {
            LabObjectInformation[] scConnectionTypeMetadatas = new LabObjectInformation[ connectionTypeMetadataList.size() ];
            int i = 0;
            for (ConnectionTypeMetadata connectionTypeMetadata : connectionTypeMetadataList) {
                LabObjectInformation labObjectInformation = new LabObjectInformation();
                labObjectInformation.setClassName("ConnectionTypeMetadata");
                labObjectInformation.setTBUID(connectionTypeMetadata.getTBUID());
                labObjectInformation.setVersion("0");
                scConnectionTypeMetadatas[ i++ ] = labObjectInformation;
            }  
            updateRequest.setConnectionTypeMetadatas(scConnectionTypeMetadatas);
        }
    }

    /**
     * For each type, it first compares the server's checked-in entries with the local list by
     * TBUID, then matches deleteSet entries against the same list. Results are appended to the
     * eight new and different lists and are not cleared here, so a second call without reset adds
     * duplicate entries. newSummary is not written by this method.
     */
    public void getUpdateRequestForSynchronization(List<CheckedOutObject> checkedOutObjects, LabObjectInformationGroup checkedIn, LabObjectInformationGroup deleteSet, StringBuilder newSummary, StringBuilder updatedSummary, StringBuilder deletedSummary, boolean commitDeleteSet, TNSession con) {
        for (LabObjectInformation labObjectInformation : checkedIn.getPayloadFilter2S()) {
            // Entries the local side has checked out are skipped entirely and go into neither
            // list.
            if (!CheckedOutObjectPeer.isObjectCheckedOut("PayloadFilter2", labObjectInformation.getTBUID(), checkedOutObjects)) {
                boolean found = false;
                boolean different = false;
                // Scans the whole local list. An entry is found on any TBUID match, and different
                // when the version strings differ. Example: local "3" against server "4" is
                // different and adds "(Version: 3 -> 4)". Comparison is by string, so "3" against
                // "3.0" also counts as different.
                for (PayloadFilter2 payloadFilter2 : payloadFilter2List) {
                    if (payloadFilter2.getTBUID().equals(labObjectInformation.getTBUID())) {
                        found = true;
                        if (!payloadFilter2.getVersion().equals(labObjectInformation.getVersion())) {
                            different = true;
                            updatedSummary.append("Updated Payload Filter: " + payloadFilter2.getName() + " (Version: " + payloadFilter2.getVersion() + " -> " + labObjectInformation.getVersion() + ")\n");
                        }
                    }
                }
                // An unmatched entry goes into both lists. A matched entry with a differing
                // version goes only into the different-or-new list.
                if (!found) {
                    newPayloadFilter2s.add(labObjectInformation);
                }
                if (!found || different) {
                    differentOrNewPayloadFilter2s.add(labObjectInformation);
                }
            }
        }
        // Only deleteSet entries whose TBUID matches a local filter have an effect. The summary
        // line is written whether or not commitDeleteSet is set.
        for (LabObjectInformation labObjectInformation : deleteSet.getPayloadFilter2S()) {
            for (PayloadFilter2 payloadFilter2 : payloadFilter2List) {
                if (payloadFilter2.getTBUID().equals(labObjectInformation.getTBUID())) {
                    deletedSummary.append("Deleted Payload Filter: " + payloadFilter2.getName() + " (Version: " + payloadFilter2.getVersion() + ")\n");
                    if (commitDeleteSet) {
                        try {
                            // An exception from the delete is caught, and the loop moves on. The
                            // summary line for that filter has already been written.
                            payloadFilter2.deleteObjectAndAllReferences(payloadFilter2.getTBUID(), con);
                        } catch (Exception ex) {

                        }
                    }
                }
            }
        }
        // Metadata comparison uses the same rules but writes no updated-summary lines.
        for (LabObjectInformation labObjectInformation : checkedIn.getPayloadFilter2Metadatas()) {
            if (!CheckedOutObjectPeer.isObjectCheckedOut("PayloadFilter2Metadata", labObjectInformation.getTBUID(), checkedOutObjects)) {
                boolean found = false;
                boolean different = false;
                for (PayloadFilter2Metadata payloadFilter2Metadata : payloadFilter2MetadataList) {
                    if (payloadFilter2Metadata.getTBUID().equals(labObjectInformation.getTBUID())) {
                        found = true;
                        if (!payloadFilter2Metadata.getVersion().equals(labObjectInformation.getVersion())) {
                            different = true;
                        }
                    }
                }
                if (!found) {
                    newPayloadFilter2Metadatas.add(labObjectInformation);
                }
                if (!found || different) {
                    differentOrNewPayloadFilter2Metadatas.add(labObjectInformation);
                }
            }
        }
        // A matched metadata row is deleted by TBUID when commitDeleteSet is set. No summary line
        // is written.
        for (LabObjectInformation labObjectInformation : deleteSet.getPayloadFilter2Metadatas()) {
            for (PayloadFilter2Metadata payloadFilter2Metadata : payloadFilter2MetadataList) {
                if (payloadFilter2Metadata.getTBUID().equals(labObjectInformation.getTBUID())) {
                    if (commitDeleteSet) {
                        try {
                            PayloadFilter2MetadataPeer.doDelete(new Where("TBUID", payloadFilter2Metadata.getTBUID()), con);
                        } catch (Exception ex) {

                        }
                    }            
                }
            }
        }
        // Same comparison as filters, with the summary lines labelled "Application Type".
        for (LabObjectInformation labObjectInformation : checkedIn.getConnectionTypes()) {
            if (!CheckedOutObjectPeer.isObjectCheckedOut("ConnectionType", labObjectInformation.getTBUID(), checkedOutObjects)) {
                boolean found = false;
                boolean different = false;
                for (ConnectionType connectionType : connectionTypeList) {
                    if (connectionType.getTBUID().equals(labObjectInformation.getTBUID())) {
                        found = true;
                        if (!connectionType.getVersion().equals(labObjectInformation.getVersion())) {
                            different = true;
                            updatedSummary.append("Updated Application Type: " + connectionType.getName() + " (Version: " + connectionType.getVersion() + " -> " + labObjectInformation.getVersion() + ")\n");
                        }
                    }
                }
                if (!found) {
                    newConnectionTypes.add(labObjectInformation);
                }
                if (!found || different) {
                    differentOrNewConnectionTypes.add(labObjectInformation);
                }
            }
        }
        // Matched connection types are always listed in deletedSummary and are deleted only when
        // commitDeleteSet is set.
        for (LabObjectInformation labObjectInformation : deleteSet.getConnectionTypes()) {
            for (ConnectionType connectionType : connectionTypeList) {
                if (connectionType.getTBUID().equals(labObjectInformation.getTBUID())) {
                    deletedSummary.append("Deleted Application Type: " + connectionType.getName() + " (Version: " + connectionType.getVersion() + ")\n");
                    if (commitDeleteSet) {
                        try {
                            connectionType.deleteObjectAndAllReferences(connectionType.getTBUID(), con);
                        } catch (Exception ex) {

                        }
                    }                    
                }
            }
        }
        // Connection type metadata comparison, with no summary output.
        for (LabObjectInformation labObjectInformation : checkedIn.getConnectionTypeMetadatas()) {
            if (!CheckedOutObjectPeer.isObjectCheckedOut("ConnectionTypeMetadata", labObjectInformation.getTBUID(), checkedOutObjects)) {
                boolean found = false;
                boolean different = false;
                for (ConnectionTypeMetadata connectionTypeMetadata : connectionTypeMetadataList) {
                    if (connectionTypeMetadata.getTBUID().equals(labObjectInformation.getTBUID())) {
                        found = true;
                        if (!connectionTypeMetadata.getVersion().equals(labObjectInformation.getVersion())) {
                            different = true;
                        }
                    }
                }
                if (!found) {
                    newConnectionTypeMetadatas.add(labObjectInformation);
                }
                if (!found || different) {
                    differentOrNewConnectionTypeMetadatas.add(labObjectInformation);
                }
            }
        }
        // Deletes matched connection type metadata by TBUID when commitDeleteSet is set.
        for (LabObjectInformation labObjectInformation : deleteSet.getConnectionTypeMetadatas()) {
            for (ConnectionTypeMetadata connectionTypeMetadata : connectionTypeMetadataList) {
                if (connectionTypeMetadata.getTBUID().equals(labObjectInformation.getTBUID())) {
                    if (commitDeleteSet) {
                        try {
                            ConnectionTypeMetadataPeer.doDelete(new Where("TBUID", connectionTypeMetadata.getTBUID()), con);
                        } catch (Exception ex) {

                        }
                    }         
                }
            }
        }
    }

    /**
     * Overwrites four fields on each request using the lists filled by
     * getUpdateRequestForSynchronization. toArray with a zero-length array returns a correctly
     * sized array, so an empty list sets an empty array. getCheckedInFor, by contrast, leaves the
     * field unset.
     */
    public void updateUpdateRequests(UpdateRequest updateRequest, UpdateRequest newUpdateRequest) {
        updateRequest.setPayloadFilter2S(differentOrNewPayloadFilter2s.toArray(new LabObjectInformation[ 0 ]));
        updateRequest.setPayloadFilter2Metadatas(differentOrNewPayloadFilter2Metadatas.toArray(new LabObjectInformation[ 0 ]));
        updateRequest.setConnectionTypes(differentOrNewConnectionTypes.toArray(new LabObjectInformation[ 0 ]));
        updateRequest.setConnectionTypeMetadatas(differentOrNewConnectionTypeMetadatas.toArray(new LabObjectInformation[ 0 ]));

        newUpdateRequest.setPayloadFilter2S(newPayloadFilter2s.toArray(new LabObjectInformation[ 0 ]));
        newUpdateRequest.setPayloadFilter2Metadatas(newPayloadFilter2Metadatas.toArray(new LabObjectInformation[ 0 ]));
        newUpdateRequest.setConnectionTypes(newConnectionTypes.toArray(new LabObjectInformation[ 0 ]));
        newUpdateRequest.setConnectionTypeMetadatas(newConnectionTypeMetadatas.toArray(new LabObjectInformation[ 0 ]));
    }

    /**
     * Adds one line per filter and per connection type found in the group. Metadata entries are
     * not listed.
     */
    public void updateNewSummary(SourceControlGroup sourceControlGroup, StringBuilder newSummary) {
        for (com.dranotix.manager.core.webservice.sourcecontrol.PayloadFilter2 o : sourceControlGroup.getPayloadFilter2S()) {
            newSummary.append("New Payload Filter: " + o.getName() + " (Version: " + o.getVersion() + ")\n");
        }
        for (com.dranotix.manager.core.webservice.sourcecontrol.ConnectionType o : sourceControlGroup.getConnectionTypes()) {
            newSummary.append("New Application Type: " + o.getName() + " (Version: " + o.getVersion() + ")\n");
        }
    }

    /**
     * Saves in dependency order. Connection types come first and their metadata next, then payload
     * filters and then their metadata, so each reference can be resolved from TBUID to ID. Objects
     * checked out locally are skipped. Example: a group brings a new type T and a filter F that
     * references T. Saving T gives it ID 42, the map gains T→42, and F is then saved with
     * connection type ID 42.
     */
    public void saveChanges(SourceControlGroup sourceControlGroup, List<CheckedOutObject> checkedOutObjects, TNSession s) throws SQLException {
        Map<String, Integer> portListTBUIDtoID = new HashMap<String, Integer>();
        for (PortList portList : (List<PortList>) (List) PortListPeer.doSelect(new Criteria(), s)) {
            if (portList.getTBUID().length() > 0) {
                portListTBUIDtoID.put(portList.getTBUID(), portList.getPortListID());
            }
        }
        Map<String, Integer> connectionTypeTBUIDtoID = new HashMap<String, Integer>();
        for (ConnectionType connectionType : ConnectionTypePeer.doSelect(new Criteria(), s)) {
            if (connectionType.getTBUID().length() > 0) {
                connectionTypeTBUIDtoID.put(connectionType.getTBUID(), connectionType.getConnectionTypeID());
            }
        }
        // Null or empty arrays skip the block.
        if (sourceControlGroup.getConnectionTypes() != null && sourceControlGroup.getConnectionTypes().length > 0) {
            for (com.dranotix.manager.core.webservice.sourcecontrol.ConnectionType p : sourceControlGroup.getConnectionTypes()) {
                if (!CheckedOutObjectPeer.isObjectCheckedOut("ConnectionType", p.getTBUID(), checkedOutObjects)) {
                    ConnectionType connectionType = saveConnectionType(p, portListTBUIDtoID, s);
                    // The map is updated after each save so that metadata and filters later in
                    // this call can find connection types created here.
                    connectionTypeTBUIDtoID.put(connectionType.getTBUID(), connectionType.getConnectionTypeID());
                }
            }
        }
        // Connection type metadata is saved after every connection type, so each parent TBUID can
        // be resolved.
        if (sourceControlGroup.getConnectionTypeMetadatas() != null && sourceControlGroup.getConnectionTypeMetadatas().length > 0) {
            for (com.dranotix.manager.core.webservice.sourcecontrol.ConnectionTypeMetadata p : sourceControlGroup.getConnectionTypeMetadatas()) {
                if (!CheckedOutObjectPeer.isObjectCheckedOut("ConnectionTypeMetadata", p.getTBUID(), checkedOutObjects)) {
                    saveConnectionTypeMetadata(p, connectionTypeTBUIDtoID, s);
                }
            }
        }
        // This map is built only after connection types are saved, and it is read from the
        // database.
        Map<String, Integer> payloadFilter2TBUIDtoID = new HashMap<String, Integer>();
        for (PayloadFilter2 payloadFilter2 : PayloadFilter2Peer.doSelect(new Criteria(), s)) {
            if (payloadFilter2.getTBUID().length() > 0) {
                payloadFilter2TBUIDtoID.put(payloadFilter2.getTBUID(), payloadFilter2.getPayloadFilter2ID());
            }
        }
        if (sourceControlGroup.getPayloadFilter2S() != null && sourceControlGroup.getPayloadFilter2S().length > 0) {
            for (com.dranotix.manager.core.webservice.sourcecontrol.PayloadFilter2 p : sourceControlGroup.getPayloadFilter2S()) {
                if (!CheckedOutObjectPeer.isObjectCheckedOut("PayloadFilter2", p.getTBUID(), checkedOutObjects)) {
                    PayloadFilter2 payloadFilter2 = savePayloadFilter2(p, connectionTypeTBUIDtoID, s);
                    // Records the ID of a filter that may be new, for the metadata rows that
                    // follow.
                    payloadFilter2TBUIDtoID.put(payloadFilter2.getTBUID(), payloadFilter2.getPayloadFilter2ID());
                }
            }
        }
        if (sourceControlGroup.getPayloadFilter2Metadatas() != null && sourceControlGroup.getPayloadFilter2Metadatas().length > 0) {
            for (com.dranotix.manager.core.webservice.sourcecontrol.PayloadFilter2Metadata p : sourceControlGroup.getPayloadFilter2Metadatas()) {
                if (!CheckedOutObjectPeer.isObjectCheckedOut("PayloadFilter2Metadata", p.getTBUID(), checkedOutObjects)) {
                    savePayloadFilter2Metadata(p, payloadFilter2TBUIDtoID, s);
                }
            }
        }
    }

    /**
     * Upserts by TBUID: the first stored match is updated, or a new object is created when none
     * exists. Every field is then overwritten from the incoming record before save.
     */
    private static PayloadFilter2 savePayloadFilter2(com.dranotix.manager.core.webservice.sourcecontrol.PayloadFilter2 p, Map<String, Integer> connectionTypeTBUIDtoID, TNSession s) throws SQLException {
        List<PayloadFilter2> matchingPayloadFilter2s = PayloadFilter2Peer.doSelect(new Criteria().where("TBUID", p.getTBUID()), s);
        PayloadFilter2 payloadFilter2 = null;
        if (matchingPayloadFilter2s.size() > 0) {
            payloadFilter2 = matchingPayloadFilter2s.get(0);
        } else {
            payloadFilter2 = new PayloadFilter2();
        }
        payloadFilter2.setTBUID(p.getTBUID());
        payloadFilter2.setVersion(p.getVersion());
        payloadFilter2.setIdentifier(p.getIdentifier());
        payloadFilter2.setName(p.getName());
        payloadFilter2.setDescription(p.getDescription());
        payloadFilter2.setType(p.getType());
        payloadFilter2.setPriority(p.getPriority());
        // A connection type TBUID missing from the map sets a null ID without error, unlike the
        // strict port list check in saveConnectionType.
        payloadFilter2.setConnectionTypeID(connectionTypeTBUIDtoID.get(p.getConnectionTypeTBUID()));
        payloadFilter2.setDisableLog(p.isDisableLog());
        payloadFilter2.setLogPacketDrop(p.isLogPacketDrop());
        payloadFilter2.setLogPacketModify(p.isLogPacketModify());
        payloadFilter2.setIncludePacketData(p.isIncludePacketData());
        payloadFilter2.setRuleXML(p.getRuleXML(), s);
        payloadFilter2.setGDL(p.getGDL());
        payloadFilter2.setSeverity(p.getSeverity());
        // A positive timestamp becomes a Date, and 0 or a negative value clears the issued date.
        // For example, 1000 becomes a Date at 1000 ms.
        if (p.getIssued() > 0)
            payloadFilter2.setIssued(new Date(p.getIssued()));
        else
            payloadFilter2.setIssued(null);
        payloadFilter2.setMode(p.getMode());
        payloadFilter2.setConfidential(p.isConfidential());
        payloadFilter2.setSource(p.getSource());
        payloadFilter2.setTags(p.getTags());
        payloadFilter2.setAssignByDefault(p.isAssignByDefault());
        payloadFilter2.setAlertByDefault(p.isAlertByDefault());
        payloadFilter2.setMinimumAgentVersion(p.getMinimumAgentVersion());
        payloadFilter2.setRequiresConfiguration(p.isRequiresConfiguration());
        payloadFilter2.setRequiresTBUIDs(p.getRequiresTBUIDs());
        // Null flags are stored as an empty string.
        if (p.getFlags() != null)
            payloadFilter2.setFlags(p.getFlags());
        else
            payloadFilter2.setFlags("");
        payloadFilter2.save(s);
        return payloadFilter2;
    }

    /**
     * Upserts a filter metadata row by TBUID. The parent ID is null when the parent TBUID is not
     * in the map.
     */
    private static PayloadFilter2Metadata savePayloadFilter2Metadata(com.dranotix.manager.core.webservice.sourcecontrol.PayloadFilter2Metadata p, Map<String, Integer> payloadFilter2TBUIDtoID, TNSession s) throws SQLException {
        List<PayloadFilter2Metadata> matchingPayloadFilter2Metadatas = PayloadFilter2MetadataPeer.doSelect(new Criteria().where("TBUID", p.getTBUID()), s);
        PayloadFilter2Metadata payloadFilter2Metadata = null;
        if (matchingPayloadFilter2Metadatas.size() > 0) {
            payloadFilter2Metadata = matchingPayloadFilter2Metadatas.get(0);
        } else {
            payloadFilter2Metadata = new PayloadFilter2Metadata();
        }
        payloadFilter2Metadata.setTBUID(p.getTBUID());
        payloadFilter2Metadata.setVersion(p.getVersion());
        payloadFilter2Metadata.setName(p.getName());
        payloadFilter2Metadata.setValue(p.getValue());
        payloadFilter2Metadata.setUserEditable(p.isUserEditable());
        payloadFilter2Metadata.setPayloadFilter2ID(payloadFilter2TBUIDtoID.get(p.getPayloadFilter2TBUID()));
        payloadFilter2Metadata.save(s);
        return payloadFilter2Metadata;
    }

    /**
     * Upserts a connection type by TBUID, with every field overwritten from the incoming record.
     */
    private static ConnectionType saveConnectionType(com.dranotix.manager.core.webservice.sourcecontrol.ConnectionType p, Map<String, Integer> portListTBUIDtoID, TNSession s) throws SQLException {
        List<ConnectionType> matchingConnectionTypes = ConnectionTypePeer.doSelect(new Criteria().where("TBUID", p.getTBUID()), s);
        ConnectionType connectionType = null;
        if (matchingConnectionTypes.size() > 0) {
            connectionType = matchingConnectionTypes.get(0);
        } else {
            connectionType = new ConnectionType();
        }
        connectionType.setTBUID(p.getTBUID());
        connectionType.setVersion(p.getVersion());
        connectionType.setName(p.getName());
        connectionType.setDescription(p.getDescription());
        connectionType.setDirection(p.getDirection());
        connectionType.setProtocol(p.getProtocol());
        connectionType.setPortType(p.getPortType());
        connectionType.setPorts(p.getPorts());
        // A non-empty port list TBUID must resolve, or the SQLException thrown here propagates out
        // of saveChanges and stops the remaining saves. An empty TBUID clears the port list.
        if (p.getPortListTBUID().length() > 0) {
            Integer portListID = portListTBUIDtoID.get(p.getPortListTBUID());
            if (portListID == null)
                throw new SQLException("Did not find port list for portListTBUID: " + p.getPortListTBUID() + " when syncing connectionType " + p.getName() + " - will throw, cannot save this inconsistent object.");
            connectionType.setPortListID(portListID);
        } else {
            connectionType.setPortListID(null);
        }
        connectionType.setIcmpType1(p.getIcmpType1());
        connectionType.setIcmpType2(p.getIcmpType2());
        connectionType.setType(p.getType());
        connectionType.setEngineXML(p.getEngineXML());
        connectionType.setVirtualPortName(p.getVirtualPortName());
        connectionType.setCategory(p.getCategory());
        connectionType.setMinimumAgentVersion(p.getMinimumAgentVersion());
        connectionType.setGDL(p.getGDL());
        connectionType.setTags(p.getTags());
        connectionType.save(s);
        return connectionType;
    }

    /**
     * Upserts connection type metadata by TBUID. The parent ID is null when the parent TBUID is
     * unknown.
     */
    private static ConnectionTypeMetadata saveConnectionTypeMetadata(com.dranotix.manager.core.webservice.sourcecontrol.ConnectionTypeMetadata p, Map<String, Integer> connectionTypeTBUIDtoID, TNSession s) throws SQLException {
        List<ConnectionTypeMetadata> matchingConnectionTypeMetadatas = ConnectionTypeMetadataPeer.doSelect(new Criteria().where("TBUID", p.getTBUID()), s);
        ConnectionTypeMetadata connectionTypeMetadata = null;
        if (matchingConnectionTypeMetadatas.size() > 0) {
            connectionTypeMetadata = matchingConnectionTypeMetadatas.get(0);
        } else {
            connectionTypeMetadata = new ConnectionTypeMetadata();
        }
        connectionTypeMetadata.setTBUID(p.getTBUID());
        connectionTypeMetadata.setVersion(p.getVersion());
        connectionTypeMetadata.setName(p.getName());
        connectionTypeMetadata.setValue(p.getValue());
        connectionTypeMetadata.setUserEditable(p.isUserEditable());
        connectionTypeMetadata.setConnectionTypeID(connectionTypeTBUIDtoID.get(p.getConnectionTypeTBUID()));
        connectionTypeMetadata.save(s);
        return connectionTypeMetadata;
    }

    /**
     * Adds the prefix and raises the shared warning counter.
     */
    private void warning(PayloadFilter2 o, String message) {
        message(o, "WARNING : " + message);
        warnings++;
    }

    /**
     * "ERROR   : " is padded to 10 characters, the same width as "WARNING : ", so messages line up
     * in the scan output.
     */
    private void error(PayloadFilter2 o, String message) {
        message(o, "ERROR   : " + message);
        errors++;
    }

    /**
     * Creates the message list on an object's first message, then appends to it in order. The
     * final put stores the same list object again.
     */
    private void message(PayloadFilter2 o, String message) {
        if (!payloadFilter2Messages.containsKey(o))
            payloadFilter2Messages.put(o, new ArrayList<String>());
        ArrayList<String> s = payloadFilter2Messages.get(o);
        s.add(message);
        payloadFilter2Messages.put(o, s);
    }
    
    /**
     * Connection type counterpart of the filter warning helper.
     */
    private void warning(ConnectionType o, String message) {
        message(o, "WARNING : " + message);
        warnings++;
    }

    /**
     * Connection type counterpart of the filter error helper, using the same padded prefix.
     */
    private void error(ConnectionType o, String message) {
        message(o, "ERROR   : " + message);
        errors++;
    }

    /**
     * Keeps the connection type messages per object, with the list created on the first message.
     */
    private void message(ConnectionType o, String message) {
        if (!connectionTypeMessages.containsKey(o))
            connectionTypeMessages.put(o, new ArrayList<String>());
        ArrayList<String> s = connectionTypeMessages.get(o);
        s.add(message);
        connectionTypeMessages.put(o, s);
    }

}
