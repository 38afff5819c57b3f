package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.ExceptionUtilities;
import com.dranotix.commoncore.util.StringUtilities;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.command.AuthorizationException;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.util.GDLUtilities;
import com.dranotix.manager.core.util.IMetadataValueProvider;
import com.dranotix.manager.core.util.OverrideUtilities;
import com.dranotix.manager.webclient.CommonBean;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.core.command.ConnectionTypeSaveCommand;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypeBeanConstantMap;
import com.pelsavio.ds.network.db.ConnectionTypeMetadata;
import com.pelsavio.ds.network.db.ConnectionTypeMetadataPeer;
import com.pelsavio.ds.network.db.ConnectionTypeOverridePeer;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Backs the ConnectionType properties dialog. Each request reloads the record, handles a posted
 * SAVE, and then loads the lists and the GDL that the screen shows.
 */
public class ConnectionTypePropertiesBean extends ScreenBean {

    private ConnectionType theConnectionType = null;
    private List<PortList> portLists = null;
    private List<PayloadFilter2> payloadFilters = null;

    private Document gDLDocument = null;
    private List<String> gDLNamedControls = new ArrayList<String>();
    private List<String> gDLRadioGroups = new ArrayList<String>();
    private List<Integer> gDLRadioGroupLengths = new ArrayList<Integer>();

    private List<ConnectionTypeMetadata> connectionTypeMetadatas = null;

    private ConnectionType currentConnectionType = null;
    private Document details = null;
    
    private boolean editable = false;
    
    public static final int DIALOG_DEFAULT_WIDTH = 700;
    public static final int DIALOG_DEFAULT_HEIGHT = 540;
    
    public static final int ICMP_ECHO = 0;
    public static final int ICMP_TIMESTAMP = 1;
    public static final int ICMP_INFORMATION = 2;
    public static final int ICMP_ADDRESS_MASK = 3;
    public static final int ICMP_MOBILE_REGISTRATION = 4;

    @SuppressWarnings("unchecked")
    @Override
    public boolean processRequest() throws ModelException {

        TNConnection connection = null;

        // Retrieve the ConnectionType
        // ==========================
        try {
            connection = context.beginConnection();

            theConnectionType = ConnectionTypePeer.createOrRetrieveConnectionType(this, connection);
            // A unique default name is given only when a new record is first shown. On a postback
            // the name the user typed is kept.
            if (!isPostback() && isNew()) {
                theConnectionType.setName(ConnectionTypePeer.getUniqueName(
                        rm.getString("connectionTypeProperties.new.name"), connection));
            }
            // Queried only while the field is still null, so one bean instance keeps the metadata
            // list it first loaded.
            if (connectionTypeMetadatas == null) {
                connectionTypeMetadatas = ConnectionTypeMetadataPeer
                        .doSelectWhereConnectionTypeID(theConnectionType.getConnectionTypeID(),
                                connection);
            }

            // Any of the three IDs may be absent from the request. A non-null result means
            // overrides exist and is shown as a warning.
            String overrideWarning = OverrideUtilities.getOverrideWarning(
                    rm.getString("all.objects.ConnectionType"), "ConnectionTypeID",
                    getParameterAsInteger("connectionTypeID"), "HostID",
                    getParameterAsInteger("hostID"), "SecurityProfileID",
                    getParameterAsInteger("securityProfileID"), locale, COUNTER_INSTANCE,
                    connection);
            if (overrideWarning != null) {
                setMessage(Severity.WARNING, overrideWarning);
            }

        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            // This connection is closed before commands are handled. The save runs through its own
            // command, and the screen data is read on a second connection below.
            context.close(connection);
        }

        Rights right = isNew() ? NetworkPluginConstants.CONNECTION_TYPE_CREATE
                : NetworkPluginConstants.CONNECTION_TYPE_UPDATE;
        // Both the right and the DPI license are required. Creating needs the create right and
        // editing needs the update right. Without them a posted SAVE is ignored and no message is
        // set.
        editable = can(right) && ManagerGlobals.isLicensed(NetworkPluginConstants.DPI, context);

        // Handle any Commands that have been posted
        // ==========================================
        if (isPostback()) {
            // Posted fields are read first so that a newly created port list, passed as the
            // command argument, replaces the posted port list ID.
            theConnectionType.readParameters(this);
            if (isCommand("PORT_LIST_CREATED")) {
                theConnectionType.setPortListID(getArgumentsAsInteger());
            }
            if (isCommand("SAVE") && editable) {

                try {
                    List<ConnectionTypeMetadata> toSaveMetadatas = getToSaveMetaDatas(theConnectionType);

                    ConnectionTypeSaveCommand saveCommand = new ConnectionTypeSaveCommand(
                            theConnectionType, toSaveMetadatas, isEditorMode(), context);

                    saveCommand.execute();

                    // The opener is told the saved ID before the dialog closes. Only the argument
                    // "CLOSE" closes it; otherwise the form is marked unchanged.
                    onloadPostOpener("CONNECTION_TYPE_CREATED", String.valueOf(saveCommand
                            .getSaved().getConnectionTypeID()));
                    if ("CLOSE".equals(getArgumentsAsString())) {
                        onloadClose();
                    } else {
                        setChanged(false);
                    }

                } catch (AuthorizationException ae) {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS
                            .getString(locale));
                } catch (ValidationException ex) {
                    setMessage(Severity.ERROR, ex.getMessage(locale));
                } catch (Exception e) {
                    // A constraint violation is reported as a duplicate name, as a warning rather
                    // than an error.
                    if (ExceptionUtilities.isIntegrityConstraintViolation(e)) {
                        setMessage(Severity.WARNING, rm.getString("error.connectionTypeNameInUse"));
                    } else {
                        log.error("Unable to save: ", e);
                        if (isNew()) {
                            setMessage(Severity.ERROR,
                                    PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW
                                            .getString(locale));
                        } else {
                            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE
                                    .getString(locale) );
                        }
                    }
                }
            }
        }

        // Load information to be used by the screen
        // ==========================================
        try {

            connection = context.beginConnection();

            // A blank ConnectionType is the default so that the getters and the authoritative
            // check also work for new records and while closing.
            currentConnectionType = new ConnectionType();
            
            // While closing, the lists are not loaded and portLists and payloadFilters keep their
            // previous values, null on a fresh instance.
            if (!isClosing()) {
            
                Criteria crit = new Criteria();
                crit.orderBy(PortList.getSchemaTableStatic().get("Name"), true);
                portLists = PortListPeer.doSelect(crit, connection);
            
                // The Criteria object is reused, so it must be cleared before the payload filter
                // query. Otherwise the port list ordering would carry over.
                crit.clear();
                crit.orderBy(PayloadFilter2.getSchemaTableStatic().get("Name"), true);
                crit.where("ConnectionTypeID", theConnectionType.getConnectionTypeID());
                payloadFilters = PayloadFilter2Peer.doSelect(crit, connection);

                if (!isNew()) {
                    currentConnectionType = ConnectionTypePeer.retrieveByPK(theConnectionType
                            .getConnectionTypeID(), connection);
                }
                currentConnectionType.populateSummaryFields(portLists, null, null, context);
            
                // For an authoritative record these fields are shown from the stored record,
                // replacing whatever was posted in this request.
                if (isCurrentDranoTixConnectionType()) {
                    theConnectionType.setName(currentConnectionType.getName());
                    theConnectionType.setDescription(currentConnectionType.getDescription());
                    theConnectionType.setDirection(currentConnectionType.getDirection());
                    theConnectionType.setProtocol(currentConnectionType.getProtocol());
                    theConnectionType.setPortType(currentConnectionType.getPortType());
                    theConnectionType.setPorts(currentConnectionType.getPorts());
                    theConnectionType.setPortListID(currentConnectionType.getPortListID());
                    theConnectionType.setIcmpType1(currentConnectionType.getIcmpType1());
                    theConnectionType.setIcmpType2(currentConnectionType.getIcmpType2());
                    
                    // An empty GDL string leaves gDLDocument and details untouched, null on a
                    // fresh instance.
                    if (currentConnectionType.getGDL().length() > 0) {
                        MetadataValueProvider vp = new MetadataValueProvider(this);
                        // The stored GDL is wrapped in a <GDL> element so the parser gets a single
                        // root element.
                        gDLDocument = StringUtilities.parseXmlFile("<GDL>"
                                + currentConnectionType.getGDL() + "</GDL>", false);
                        // Fills the three gDL lists, which are instance fields created empty, and
                        // uses the metadata provider to look up values and editability.
                        GDLUtilities.prepairGDL(gDLDocument, vp, gDLNamedControls,
                                gDLRadioGroups, gDLRadioGroupLengths, "");
                        details = GDLUtilities.parseDetails(gDLDocument);
                    }
                }
            }

        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(connection);
        }
        return true;
    }

    /**
     * @return the ID of the ConnectionType being edited
     */
    public Integer getConnectionTypeID() {
        return theConnectionType.getConnectionTypeID();
    }

    /**
     * @return the name of the ConnectionType being edited
     */
    public String getName() {
        return theConnectionType.getName();
    }

    /**
     * @return the description of the ConnectionType being edited
     */
    public String getDescription() {
        return theConnectionType.getDescription();
    }

    /**
     * @return the minimum agent version of the ConnectionType being edited
     */
    public String getSummaryMinimumAgentVersion() {
        return theConnectionType.getSummaryMinimumAgentVersion();
    }

    /**
     * @return the title of the screen. Including the name of the ConnectionType being edited.
     */
    @Override
    public String getTitle() {
        return rm.format("connectionTypeProperties.title", new Object[]{theConnectionType.getName()});
    }

    /**
     * Returns whether this is for a new ConnectionType being created
     */
    public boolean isNew() {
        return theConnectionType.isNew();
    }

    /**
     * @return the direction of the ConnectionType being edited
     */
    public int getDirection() {
        return theConnectionType.getDirection();
    }

    /**
     * @return the protocol of the ConnectionType being edited
     */
    public int getProtocol() {
        return theConnectionType.getProtocol();
    }

    /**
     * Both ICMP type fields are folded into one screen value by ConnectionTypeBeanConstantMap.
     */
    public int getIcmp() {
        return ConnectionTypeBeanConstantMap.icmpType1and2toIcmp(theConnectionType.getIcmpType1(),
                theConnectionType.getIcmpType2());
    }
    
    /**
     * @return the portList of the ConnectionType being edited
     */
    public Integer getPortListID() {
        return theConnectionType.getPortListID();
    }

    /**
     * @return the ports of the ConnectionType being edited
     */
    public String getPorts() {
        return theConnectionType.getPorts();
    }

    /**
     * @return the portType of the ConnectionType being edited
     */
    public int getPortType() {
        return theConnectionType.getPortType();
    }

    /**
     * @return all port lists, ordered by name
     */
    public List<PortList> getPortLists() {
        return portLists;
    }

    /**
     * @return the PayloadFilters of the ConnectionType being edited
     */
    public List<PayloadFilter2> getPayloadFilters() {
        return payloadFilters;
    }

    /**
     * @return the currentConnectionType
     */
    public ConnectionType getCurrentConnectionType() {
        return currentConnectionType;
    }

    /**
     * @return true if the current ConnectionType values were obtained from an authoritative ConnectionType
     */
    public boolean isCurrentDranoTixConnectionType() {
        // Needs processRequest to have run first, because currentConnectionType starts out null.
        return currentConnectionType.isAuthoritative();
    }
    
    /*
     * Validates the metadata against the GDL and returns the modified metadata still used in the GDL
     */
    private List<ConnectionTypeMetadata> getToSaveMetaDatas(ConnectionType connectionType)
            throws Exception {
        // Only metadata that was modified and is still referenced by the GDL is returned. The
        // result is empty when no metadata was loaded.
        List<ConnectionTypeMetadata> toSaveMetadatas = new ArrayList<ConnectionTypeMetadata>();
        // With an empty GDL string, gDLDocument keeps whatever document it already held.
        if (connectionType.getGDL().length() > 0) {
            gDLDocument = StringUtilities.parseXmlFile("<GDL>" + connectionType.getGDL() + "</GDL>",
                    false);
        }
        if (connectionTypeMetadatas != null) {
            // Called with the current metadata list and a provider over this bean, so on a
            // postback it sees the posted form values.
            GDLUtilities.validateAndTranscribeMetadata(gDLDocument, new MetadataValueProvider(this),
                    connectionTypeMetadatas);
            for (ConnectionTypeMetadata m : connectionTypeMetadatas) {
                if (m.isModified() && GDLUtilities.inUseInGDL(gDLDocument, m.getName())) {
                    toSaveMetadatas.add(m);
                }
            }
        }
        return toSaveMetadatas;
    }

    /**
     * An implementation of the IMetadataValueProvider interface that uses the instance functions
     * getMetadataValue() and isMetadataEditable().
     * 
     */
    public class MetadataValueProvider implements IMetadataValueProvider {
        ConnectionTypePropertiesBean bean = null;

        public MetadataValueProvider(ConnectionTypePropertiesBean bean) {
            this.bean = bean;
        }

        public String getMetadataValue(String metadataName) {
            return bean.getMetadataValue(metadataName);
        }

        public boolean isUserEditable(String metadataName) {
            return bean.isMetadataEditable(metadataName);
        }
    }

    /**
     * Get the value of the metadata with the given name.
     * 
     * @param name The name of the metadata to retrieve
     * @return The requested value of the metadata
     */
    public String getMetadataValue(String name) {
        if (isPostback()) {
            // On a postback the value comes only from the form field "metadata_" plus the name;
            // the stored list is not consulted.
            return getParameterAsString("metadata_" + name);
        } else if (connectionTypeMetadatas != null) {
            for (ConnectionTypeMetadata meta : connectionTypeMetadatas) {
                if (meta.getName().equals(name)) {
                    // The first metadata with a matching name wins.
                    return meta.getValue();
                }
            }
        }
        // An empty string is returned when no metadata has the name, or when no list was loaded
        // and this is not a postback.
        return "";
    }

    /**
     * Identify if the given metadata with the given name is user editable.
     * 
     * @param name The name of the metadata to retrieve
     * @return Whether the given metadata is user editable
     */
    public boolean isMetadataEditable(String name) {
        if (connectionTypeMetadatas != null) {
            for (ConnectionTypeMetadata meta : connectionTypeMetadatas) {
                if (meta.getName().equals(name)) {
                    return meta.getUserEditable();
                }
            }
        }
        // A name with no matching metadata counts as user editable.
        return true;
    }

    /**
     * @return All ConnectionTypeMetadatas associated with this ConnectionType
     */
    public List<ConnectionTypeMetadata> getConnectionTypeMetadatas() {
        return connectionTypeMetadatas;
    }

    /**
     * @return The GDL Document for the general panels
     */
    public Document getGDLDocument() {
        return gDLDocument;
    }

    /**
     * @return The list of the names of the controls in the GDL for general panels
     */
    public List<String> getGDLNamedControls() {
        return gDLNamedControls;
    }

    /**
     * @return the lengths of the GDL radio groups for the general panels
     */
    public List<Integer> getGDLRadioGroupLengths() {
        return gDLRadioGroupLengths;
    }

    /**
     * @return the list of the group names for the controls in the GDL for general panels
     */
    public List<String> getGDLRadioGroups() {
        return gDLRadioGroups;
    }

    /**
     * Returns whether recommendations are ignored for the ConnectionType being edited
     */
    public boolean isRecommendationsIgnored() {
        return theConnectionType.isIgnoreRecommendations();
    }

    /**
     * Returns whether recommendations can be ignored for the ConnectionType being edited
     */
    public boolean isRecommendationsIgnorable() {
        return theConnectionType.isRecommendationsIgnorable();
    }

    /**
     * @return the details with the document of the ConnectionType Gdl being edited
     */
    public Document getDetails() {
        return details;
    }

    /**
     * Returns whether to allow the user to edit/modify
     */
    public boolean canEdit() {
        return editable;
    }

    /**
     * Lets OverrideUtilities count ConnectionType overrides through ConnectionTypeOverridePeer.
     */
    static class ConnectionTypeOverrideCounter extends OverrideUtilities.OverrideCounter {
        @Override
        public int doCount(Criteria criteria, TNSession session) throws SQLException {
            return ConnectionTypeOverridePeer.doCount(criteria, session);
        }
    }
    
    /**
     * One shared instance is enough because the counter keeps no state.
     */
    private static final OverrideUtilities.OverrideCounter COUNTER_INSTANCE = new ConnectionTypeOverrideCounter();

    /**
     * The dialog width comes from the locale's screen width for this screen, falling back to
     * DIALOG_DEFAULT_WIDTH (700).
     */
    public static int getWidth(ResourceManager rm) {
        return new CommonBean.Width(rm.getLocale()).screenWidth(NetworkPluginConstants.NAMESPACE,
                "connectionTypeProperties", DIALOG_DEFAULT_WIDTH);
    }

    public int getLabelWidth() {
        return NetworkPluginConstants.PROPERTIES_SCREEN_LABEL.getWidth(locale);
    }

}
