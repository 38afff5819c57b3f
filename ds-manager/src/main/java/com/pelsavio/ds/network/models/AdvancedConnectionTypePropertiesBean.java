/*
 * Backs an editor-only screen that creates or edits one connection type record together with up to
 * fifty named metadata entries. processRequest loads the record and the port lists on first
 * display, runs source-control check out or cancel-check-out commands, then on postback reads the
 * form into fields and, for SAVE or CHECKIN, validates and writes the record and its metadata in
 * one transaction. The fields are shared state: processRequest fills them, and the getters hand
 * them to the page. The metadata getters read the request on postback and the loaded metadata list
 * otherwise, so what they return depends on the request phase.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.ValidationUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.RuleGroupPeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.core.util.GDLUtilities;
import com.dranotix.manager.core.webservice.util.SourceControlUtilities;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypeMetadata;
import com.pelsavio.ds.network.db.ConnectionTypeMetadataPeer;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.NetworkHostPeer;
import com.pelsavio.ds.network.db.settings.NetworkSettingHidden;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AdvancedConnectionTypePropertiesBean extends ScreenBean {
    public static final String SCREEN_SETTING_KEY = "advancedConnectionTypeProperties.";

    /**
     * Number of metadata form slots; the form fields are named with suffixes 0 to 49, and every
     * metadata loop walks exactly this many slots.
     */
    public static final int METADATA = 50;

    /**
     * Set from the create or update permission in processRequest; isEditable further narrows it by
     * check-in state.
     */
    private boolean editable = false;

    /**
     * Zero marks a new, unsaved connection type (see isNew); after a successful save it holds the
     * stored record's ID.
     */
    private Integer connectionTypeID = 0;
    private String name = "";
    private String description = "";
    private int direction = 1;
    private int protocol = 6;
    private int portType = 0;
    private String ports = "";
    private Integer portListID = null;
    /**
     * Holds one of the ICMP_* codes below, not a raw ICMP type; the save path converts it into a
     * pair of type numbers.
     */
    private int icmp = ICMP_ECHO;
    private int type = 2;
    private String engineXML = "";
    private String virtualPortName = "";
    private String category = "";
    private String minimumAgentVersion = "";
    /**
     * Lazily filled by loadConnectionTypeMetadatas and indexed by slot when the page is first
     * shown.
     */
    private List<ConnectionTypeMetadata> connectionTypeMetadatas = null;
    private String gDL = "";
    private String tags = "";

    /**
     * Filled only on first display, ordered by Name, so it stays unset on postbacks.
     */
    private List<PortList> portLists = null;
    /**
     * Supplies check-in state to isEditable; it is replaced by the saved record after a successful
     * save.
     */
    private ConnectionType currentConnectionType = null;

    public static final int DIALOG_DEFAULT_WIDTH = 700;
    public static final int DIALOG_DEFAULT_HEIGHT = 540;

    /**
     * Codes for the supported ICMP exchanges; each maps to a request/reply pair of ICMP type
     * numbers through icmpToIcmpType1 and icmpToIcmpType2.
     */
    public static final int ICMP_ECHO = 0;
    public static final int ICMP_TIMESTAMP = 1;
    public static final int ICMP_INFORMATION = 2;
    public static final int ICMP_ADDRESS_MASK = 3;
    public static final int ICMP_MOBILE_REGISTRATION = 4;

    public boolean processRequest() throws ModelException {
        // The screen refuses to run outside editor mode, so later isEditorMode checks only repeat
        // this condition.
        if (!isEditorMode()) {
            throw new ModelException("Editors only");
        }
        connectionTypeID = getParameterAsInteger("connectionTypeID");
        // A new record needs create permission and an existing one needs update permission; isNew
        // reads the ID set on the line above, so these two lines must stay in this order.
        editable = can(isNew() ? NetworkPluginConstants.CONNECTION_TYPE_CREATE : NetworkPluginConstants.CONNECTION_TYPE_UPDATE);

        TNConnection connection = null;
        try {
            connection = context.beginConnection();

            connectionTypeID = getParameterAsInteger("connectionTypeID");

            // Supplies the object whose summary fields the page uses for check-in state, whether
            // or not this is a postback.
            currentConnectionType = ConnectionTypePeer.createOrRetrieveConnectionType(this, connection);

            /* INITIALIZE: Populate Variables */

            if (isPostback() == false) {
                if (isNew()) {
                    // Picks a name derived from the localized default that no existing connection
                    // type uses yet.
                    name = ConnectionTypePeer.getUniqueName(rm.getString("connectionTypeProperties.new.name"), connection);
                    String defaultTags = Settings.loadSystemSetting(NetworkSettingHidden.defaultApplicationTypeTags, connection)
                            .getValueAsString();
                    // Tags fall back to a system setting only when that setting is non-empty;
                    // otherwise they stay as an empty string.
                    if ((defaultTags != null) && defaultTags.length() > 0) {
                        tags = defaultTags;
                    }
                } else {
                    ConnectionType connectionType = ConnectionTypePeer.retrieveByPK(connectionTypeID, connection);
                    name = connectionType.getName();
                    description = connectionType.getDescription();
                    direction = connectionType.getDirection();
                    protocol = connectionType.getProtocol();
                    portType = connectionType.getPortType();
                    ports = connectionType.getPorts();
                    portListID = connectionType.getPortListID();
                    // Stored records keep two ICMP type numbers; they are folded back into one
                    // ICMP_* code, or -1 for a pair not in the table.
                    icmp = icmpType1and2toIcmp(connectionType.getIcmpType1(), connectionType.getIcmpType2());
                    type = connectionType.getType();
                    engineXML = connectionType.getEngineXML();
                    virtualPortName = connectionType.getVirtualPortName();
                    category = connectionType.getCategory();
                    minimumAgentVersion = connectionType.getMinimumAgentVersion();
                    gDL = connectionType.getGDL();
                    tags = connectionType.getTags();
                }

                Criteria crit = new Criteria();
                crit.orderBy(PortList.getSchemaTableStatic().get("Name"), true);
                portLists = PortListPeer.doSelect(crit, connection);

                // Must run before the page renders, because on first display the metadata getters
                // read their slots from this list.
                loadConnectionTypeMetadatas(connection);

                // If the ordered port list query returned null, an unordered select stands in so
                // summary fields can still be computed.
                currentConnectionType.populateSummaryFields((portLists == null ? PortListPeer.doSelect(new Criteria(), connection)
                        : portLists), CheckedOutObjectPeer.doSelect(new Criteria(), connection), null, context);
            }
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            // The read connection is closed before any command runs; the commands below open their
            // own transactions.
            context.close(connection);
        }

        /* PROCESS CHECK OUT */
        if (isCommand("CHECKOUT") || getParameterAsString("editorModeCommand").equals("CHECKOUT")) {
            TNTransaction transaction = null;
            try {
                transaction = context.beginTransaction();
                connectionTypeID = getParameterAsInteger("connectionTypeID");
                List<ConnectionType> checkedInConnectionTypes = new ArrayList<ConnectionType>();
                checkedInConnectionTypes.add(ConnectionTypePeer.retrieveByPK(connectionTypeID, transaction));
                // Check out works on a list, so the single record is wrapped in a one-element
                // list.
                SourceControlUtilities.checkOutOne(checkedInConnectionTypes, transaction);
                onloadPostOpener();
                // Commits only after the opener page has been notified; any exception is logged,
                // shown as an error message, and undone by the rollback in finally.
                context.commit(transaction);
            } catch (Exception e) {
                log.error("Error unable to check out: ", e);
                setMessage(Severity.ERROR, e.getMessage());
            } finally {
                context.rollback(transaction);
            }
        } else if ((isCommand("CANCELCHECKOUT") || getParameterAsString("editorModeCommand").equals(
                "CANCELCHECKOUT")) && isEditorMode()) {
            TNTransaction transaction = null;
            try {
                transaction = context.beginTransaction();
                connectionTypeID = getParameterAsInteger("connectionTypeID");
                List<ConnectionType> checkedOutConnectionTypes = new ArrayList<ConnectionType>();
                checkedOutConnectionTypes.add(ConnectionTypePeer.retrieveByPK(connectionTypeID, transaction));
                SourceControlUtilities.cancelCheckOutOne(checkedOutConnectionTypes, transaction);
                onloadPostOpener();
                context.commit(transaction);
            } catch (Exception e) {
                log.error("Error unable to cancel check out: ", e);
                setMessage(Severity.ERROR, e.getMessage());
            } finally {
                context.rollback(transaction);
            }
        }

        // On postback every field is refilled from the request, so the values loaded from the
        // database are not used for saving.
        if (isPostback()) {
            connectionTypeID = getParameterAsInteger("connectionTypeID");
            name = getParameterAsString("name");
            description = getParameterAsString("description");
            direction = getParameterAsInt("direction");

            protocol = getParameterAsInt("protocol");
            // Port settings are read only for protocol numbers that use ports; for other protocols
            // the port fields keep their current values.
            if (isProtocolUsingPorts(protocol)) {
                portType = getParameterAsInt("portType");
                if (portType == 1) {
                    // Spaces are removed, so " 80, 443" becomes "80,443"; a port type of 3 reads a
                    // port list ID instead, and other port types read neither.
                    ports = getParameterAsString("ports").replaceAll(" ", "");
                } else if (portType == 3) {
                    portListID = getParameterAsInteger("portListID");
                }
            }
            if (isProtocolICMP(protocol)) {
                icmp = getParameterAsInt("icmp");
            }
            type = getParameterAsInt("type");
            engineXML = getParameterAsString("engineXML");
            virtualPortName = getParameterAsString("virtualPortName");
            category = getParameterAsString("category");
            minimumAgentVersion = getParameterAsString("minimumAgentVersion");
            gDL = getParameterAsString("gDL");
            tags = getParameterAsString("tags");

            /* PROCESS COMMANDS */

            if (isCommand("PORT_LIST_CREATED")) {
                // After a port list is created from this screen, the command argument carries the
                // new list's ID, and it becomes the selection.
                portListID = getArgumentsAsInteger();
            }

            //
            // Handle "Save" or "Check In"
            //
            if (isCommand("SAVE") || isCommand("CHECKIN")) {
                if (editable) {
                    try (TNTransaction transaction = context.beginTransaction()) {
                        // Validate Metadata
                        HashSet<String> names = new HashSet<String>();
                        // Non-blank metadata names must be unique and valid variable names; blank
                        // slots are skipped. With slots "host", "", "host", slot 2 throws the
                        // uniqueness error. The collected names are later passed to GDL
                        // validation.
                        for (int i = 0; i < METADATA; i++) {
                            if (getMetadataName(i).length() > 0) {
                                if (names.contains(getMetadataName(i))) {
                                    throw new ValidationException(PlatformResources.ERROR_METADATA_NAME_UNIQUE);
                                } else if (!ValidationUtilities.isValidVariableName(getMetadataName(i))) {
                                    throw new ValidationException(PlatformResources.ERROR_METADATA_NAME_MUST_BE_VARIABLE);
                                }
                                names.add(getMetadataName(i));
                            }
                        }

                        ConnectionType connectionType;
                        if (isNew()) {
                            connectionType = new ConnectionType();
                        } else {
                            connectionType = ConnectionTypePeer.retrieveByPK(connectionTypeID, transaction);
                        }

                        if (isEditorMode()) {
                            // A new or older record without a TBUID gets a fresh GUID, and an
                            // empty version becomes "0", before it is saved.
                            if (connectionType.getTBUID().length() == 0) {
                                connectionType.setTBUID((new GUIDGenerator()).toString());
                            }
                            if (connectionType.getVersion().length() == 0) {
                                connectionType.setVersion("0");
                            }
                        }

                        connectionType.setName(name);
                        connectionType.setDescription(description);
                        connectionType.setDirection(direction);
                        connectionType.setProtocol(protocol);
                        // For example, ICMP_TIMESTAMP (1) is stored as the types 13 and 14, and
                        // reading the record back maps 13 and 14 to 1 again.
                        int icmpType1 = icmpToIcmpType1(icmp);
                        int icmpType2 = icmpToIcmpType2(icmp);
                        connectionType.setIcmpType1(icmpType1);
                        connectionType.setIcmpType2(icmpType2);
                        connectionType.setPortType(portType);
                        connectionType.setPorts(ports);
                        connectionType.setPortListID(portListID);
                        connectionType.setType(type);
                        connectionType.setEngineXML(engineXML);
                        connectionType.setVirtualPortName(virtualPortName);
                        connectionType.setCategory(category);
                        connectionType.setMinimumAgentVersion(minimumAgentVersion);
                        connectionType.setGDL(gDL);
                        connectionType.setTags(tags);

                        // Reads the tags back from the entity so the screen shows whatever value
                        // the setter stored.
                        this.tags = connectionType.getTags();

                        connectionType.validate();

                        // Runs after the entity's own validation and before anything is written,
                        // so a GDL error leaves the database untouched.
                        GDLUtilities.validateGDL(gDL, names);

                        connectionType.save(transaction);

                        if (isNew()) {
                            // The audit entry follows isNew, which still reflects the ID from the
                            // request because connectionTypeID is only updated on the next line.
                            connectionType.auditCreated(transaction);
                        } else {
                            connectionType.auditUpdated(transaction);
                        }

                        // From here on isNew returns false, even for a record that was just
                        // created, which affects the later isNew checks and the metadata query.
                        connectionTypeID = connectionType.getConnectionTypeID();

                        // Save Metadata
                        loadConnectionTypeMetadatas(transaction);
                        HashSet<String> existingNamesUpdated = new HashSet<String>();
                        // Existing metadata rows are matched to form slots by name. A matched row
                        // is updated and remembered, and a row that matches no slot is deleted.
                        // With stored rows {a, b} and form names {a, c}, a is updated and b is
                        // deleted.
                        for (ConnectionTypeMetadata meta : connectionTypeMetadatas) {
                            boolean found = false;
                            for (int i = 0; i < METADATA; i++) {
                                if (getMetadataName(i).equals(meta.getName())) {
                                    found = true;
                                    if (meta.getTBUID().length() == 0) {
                                        meta.setTBUID((new GUIDGenerator()).toString());
                                    }
                                    meta.setUserEditable(isMetadataUserEditable(i));
                                    meta.setValue(getMetadataValue(i));
                                    meta.save(transaction);
                                    existingNamesUpdated.add(meta.getName());
                                }
                            }
                            if (!found) {
                                meta.delete(transaction);
                            }
                        }

                        // create new metadata
                        for (int i = 0; i < METADATA; i++) {
                            // Creates rows for non-blank names that matched no stored row;
                            // continuing the example, c is created here.
                            if (getMetadataName(i).length() > 0 && existingNamesUpdated.contains(getMetadataName(i)) == false) {
                                ConnectionTypeMetadata meta = new ConnectionTypeMetadata();
                                meta.setTBUID((new GUIDGenerator()).toString());
                                meta.setConnectionTypeID(connectionType.getConnectionTypeID());
                                meta.setName(getMetadataName(i));
                                meta.setUserEditable(isMetadataUserEditable(i));
                                meta.setValue(getMetadataValue(i));
                                meta.save(transaction);
                            }
                        }

                        if (!isNew()) {
                            // Flags every host that uses this connection type for an update,
                            // inside the same transaction as the save.
                            NetworkHostPeer.requireUpdateOnAllHostsUsingConnectionType(connectionType.getConnectionTypeID(),
                                    transaction);
                        }

                        context.commit(transaction);

                        currentConnectionType = connectionType;

                        if (!isNew()) {
                            // Runs only after the commit, so the host scheduler sees the updated
                            // data.
                            pokeScheduler(JobScheduler.Type.HOST);
                        }

                        // Cleared after the commit so rule groups are rebuilt with the changed
                        // connection type.
                        RuleGroupPeer.clearCache(context);

                        onloadRefreshOpenerMenu();
                        // Tells the opener which connection type was saved by passing its ID as
                        // the command argument.
                        onloadPostOpener("CONNECTION_TYPE_CREATED", String.valueOf(connectionType
                                .getConnectionTypeID()));

                        // A CLOSE argument closes the dialog after saving; otherwise the page
                        // stays open and is marked as unchanged.
                        if ("CLOSE".equals(getArgumentsAsString())) {
                            onloadClose();
                        } else {
                            setChanged(false);
                        }

                        if (isCommand("CHECKIN")) {
                            onloadCustom("openCheckInDialog();");
                        }
                    } catch (ValidationException ex) {
                        setMessage(Severity.ERROR, ex.getMessage(locale));
                    } catch (Exception e) {
                        // A constraint violation is reported as the name already being in use, as
                        // a warning. Any other failure is logged and reported with a create or
                        // save message, chosen by isNew.
                        if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                            setMessage(Severity.WARNING, rm.getString("error.connectionTypeNameInUse"));
                        } else {
                            log.error("Unable to save: ", e);
                            if (isNew()) {
                                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                            } else {
                                setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                            }
                        }
                    }
                } else {
                    // A save without the needed permission only shows a rights error and writes
                    // nothing.
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            }
        }
        return true;
    }

    public Integer getConnectionTypeID() {
        return connectionTypeID;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getTitle() {
        return rm.format("advancedConnectionTypeProperties.title", new Object[] { name });
    }

    public boolean isNew() {
        // ID 0 means the record has not been stored yet.
        if (connectionTypeID.equals(0)) {
            return true;
        } else {
            return false;
        }
    }

    public int getDirection() {
        return direction;
    }

    public int getProtocol() {
        return protocol;
    }

    /**
     * Protocol numbers 6 and 17 are the IP numbers for TCP and UDP; together with 4358, these are
     * the protocols for which the form's port settings are read.
     */
    public static boolean isProtocolUsingPorts(int protocol) {
        if (protocol == 6 || protocol == 17 || protocol == 4358) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Protocol number 1 is ICMP in the IP protocol numbering, and only for it is the icmp form
     * field read.
     */
    public static boolean isProtocolICMP(int protocol) {
        if (protocol == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the request-side ICMP type for each code, and -1 for any unknown code.
     */
    public static int icmpToIcmpType1(int icmp) {
        if (icmp == ICMP_ECHO) {
            return 8;
        } else if (icmp == ICMP_TIMESTAMP) {
            return 13;
        } else if (icmp == ICMP_INFORMATION) {
            return 15;
        } else if (icmp == ICMP_ADDRESS_MASK) {
            return 17;
        } else if (icmp == ICMP_MOBILE_REGISTRATION) {
            return 35;
        } else {
            return -1;
        }
    }

    /**
     * Returns the reply-side ICMP type that pairs with icmpToIcmpType1's result, and -1 for any
     * unknown code.
     */
    public static int icmpToIcmpType2(int icmp) {
        if (icmp == ICMP_ECHO) {
            return 0;
        } else if (icmp == ICMP_TIMESTAMP) {
            return 14;
        } else if (icmp == ICMP_INFORMATION) {
            return 16;
        } else if (icmp == ICMP_ADDRESS_MASK) {
            return 18;
        } else if (icmp == ICMP_MOBILE_REGISTRATION) {
            return 36;
        } else {
            return -1;
        }
    }

    /**
     * Inverse of the two methods above: only an exact pair from their table maps back to a code.
     * For example, 8 and 0 give ICMP_ECHO, while 8 and 14 give -1.
     */
    public static int icmpType1and2toIcmp(int icmpType1, int icmpType2) {
        if (icmpType1 == 8 && icmpType2 == 0) {
            return ICMP_ECHO;
        } else if (icmpType1 == 13 && icmpType2 == 14) {
            return ICMP_TIMESTAMP;
        } else if (icmpType1 == 15 && icmpType2 == 16) {
            return ICMP_INFORMATION;
        } else if (icmpType1 == 17 && icmpType2 == 18) {
            return ICMP_ADDRESS_MASK;
        } else if (icmpType1 == 35 && icmpType2 == 36) {
            return ICMP_MOBILE_REGISTRATION;
        } else {
            return -1;
        }
    }

    public int getIcmp() {
        return icmp;
    }

    public Integer getPortListID() {
        return portListID;
    }

    public String getPorts() {
        return ports;
    }

    public int getPortType() {
        return portType;
    }

    public List<PortList> getPortLists() {
        return portLists;
    }

    public int getType() {
        return type;
    }

    public String getEngineXML() {
        return engineXML;
    }

    public ConnectionType getCurrentConnectionType() {
        return currentConnectionType;
    }

    public String getCategory() {
        return category;
    }

    public String getVirtualPortName() {
        return virtualPortName;
    }

    public String getMinimumAgentVersion() {
        return minimumAgentVersion;
    }

    private void loadConnectionTypeMetadatas(TNSession con) throws Exception {
        // Loads at most once per bean instance; later calls keep the list already held, even if
        // connectionTypeID has changed since.
        if (connectionTypeMetadatas == null) {
            connectionTypeMetadatas = new ArrayList<ConnectionTypeMetadata>();
            connectionTypeMetadatas = ConnectionTypeMetadataPeer.doSelectWhereConnectionTypeID(connectionTypeID, con);
        }
    }

    public String getGDL() {
        return gDL;
    }

    public boolean isMetadataUserEditable(int i) {
        if (this.isPostback()) {
            // On postback the value comes from the form checkbox for slot i; on first display it
            // comes from the i-th loaded row, and slots past the end default to editable.
            return getParameterAsBoolean("metadata_userEditable_" + i);
        } else {
            if (connectionTypeMetadatas != null && connectionTypeMetadatas.size() > i) {
                return connectionTypeMetadatas.get(i).getUserEditable();
            } else {
                return true;
            }
        }
    }

    public String getMetadataName(int i) {
        if (this.isPostback()) {
            // On postback this reads the form field, and otherwise the name of the i-th loaded
            // row; slots past the end return an empty string, which the save loops treat as an
            // empty slot.
            return getParameterAsString("metadata_name_" + i);
        } else {
            if (connectionTypeMetadatas != null && connectionTypeMetadatas.size() > i) {
                return connectionTypeMetadatas.get(i).getName();
            } else {
                return "";
            }
        }
    }

    public String getMetadataValue(int i) {
        if (this.isPostback()) {
            // Same source rule as getMetadataName: the form on postback, the loaded row otherwise,
            // and an empty string for slots past the end.
            return getParameterAsString("metadata_value_" + i);
        } else {
            if (connectionTypeMetadatas != null && connectionTypeMetadatas.size() > i) {
                return connectionTypeMetadatas.get(i).getValue();
            } else {
                return "";
            }
        }
    }

    public String getTags() {
        return tags;
    }

    public boolean isEditable() {
        // Editing needs both the permission checked in processRequest and a record that is not
        // checked in under version control.
        if (!editable) {
            return false;
        }

        if (currentConnectionType != null && currentConnectionType.isSummaryVersionControlCheckedIn()) {
            return false;
        }

        return true;
    }
}
