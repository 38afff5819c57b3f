/*
 * Backs the dialog that creates or edits one SSL host configuration for a host. processRequest
 * always loads the host's interfaces first. On a postback it reads the form fields, and for a SAVE
 * command it writes the configuration, its interface assignments and its audit record in one
 * transaction. On a first load it fills the fields from the stored record, or gives a new
 * configuration a unique default name. Both paths then load the port lists and the credential
 * summary for display, and isNew, which tests for ID 0, decides between create and update behavior
 * throughout.
 */
package com.pelsavio.ds.network.models;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.webclient.util.ModelException;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.scheduler.jobschedulers.JobScheduler;
import com.dranotix.manager.webclient.ScreenBean;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.SSLCredential;
import com.pelsavio.ds.network.db.SSLCredentialPeer;
import com.pelsavio.ds.network.db.SSLHostConfiguration;
import com.pelsavio.ds.network.db.SSLHostConfigurationHostInterface;
import com.pelsavio.ds.network.db.SSLHostConfigurationHostInterfacePeer;
import com.pelsavio.ds.network.db.SSLHostConfigurationPeer;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.security.Rights;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class SSLHostConfigurationPropertiesBean extends ScreenBean {
    
    /**
     * Zero marks a configuration not yet saved; isNew tests for it, and after a successful create
     * it is replaced by the generated ID.
     */
    private Integer sslHostConfigurationID      = 0;
    private Integer hostID                      = null;
    private String  name                        = "";
    private String  description                 = "";
    private boolean enabled                     = true;
    private List<HostInterface> hostInterfaces = null;
    /**
     * Host interface IDs as strings. They are taken from the request parameter named by
     * HOSTINTERFACELIST_ID or rebuilt from the stored assignment rows, so both sources compare
     * against String.valueOf of an interface ID.
     */
    private String[] checkedInterfaces = null;
    /**
     * Holds INTERFACES_ALL or INTERFACES_SPECIFIC; ipRadio below holds IP_ALL or IP_SPECIFIC in
     * the same way.
     */
    private int interfaceRadio                  = 0;
    private int ipRadio                         = 0;
    private String specificIP                   = "";
    private Integer sslCredentialID                   = 0;
    /**
     * Stays null unless a credential record is found, and becomes empty when there is no
     * credential ID.
     */
    private String sslCredentialSummary         = null;
    /**
     * Port type 1 takes the free-text ports string and type 3 takes portListID; on a postback any
     * other value leaves both at their defaults of empty and null.
     */
    private int portType = 1;
    private String ports = "";
    private Integer portListID = null;
    private List<PortList> portLists;

    public static final int DIALOG_DEFAULT_WIDTH = 460;
    public static final int DIALOG_DEFAULT_HEIGHT = 640;

    
    public static final int CREDENTIAL_SOURCE_DSM = 0;
    public static final int CREDENTIAL_SOURCE_AGENT = 1;
    /**
     * The agent source values overlap numerically with the DSM and AGENT pair, so each pair is
     * only meaningful within its own group.
     */
    public static final int CREDENTIAL_SOURCE_AGENT_CAPI = 0;
    public static final int CREDENTIAL_SOURCE_AGENT_PEM = 1;
    
    public static final int INTERFACES_ALL = 0;
    public static final int INTERFACES_SPECIFIC = 1;
    public static final int IP_ALL = 0;
    public static final int IP_SPECIFIC = 1;
    
    /**
     * Request parameter name under which the form posts the checked interface IDs.
     */
    public static final String HOSTINTERFACELIST_ID = "hostinterfacelist";
    
    public boolean processRequest() throws ModelException {
        sslHostConfigurationID = getParameterAsInteger("sslHostConfigurationID");
        hostID = getParameterAsInteger("hostID");

        // Runs before the postback branch because the save loop matches checked IDs against this
        // host's interfaces, using the hostID just read from the request.
        loadHostInterfaces();
        if (isPostback()) {
            sslHostConfigurationID = getParameterAsInteger("sslHostConfigurationID");
            hostID = getParameterAsInteger("hostID");
            name = getParameterAsString("name");
            description = getParameterAsString("description");
            sslCredentialID = getParameterAsInteger("sslCredentialID");
            enabled = getParameterAsBoolean("enabled");
            interfaceRadio = getParameterAsInt("interfaceRadio");
            portType = getParameterAsInt("portType");
            if (portType == 1) {
                // Spaces are stripped, so "80, 443" is stored as "80,443".
                ports = getParameterAsString("ports").replaceAll(" ", "");
            } else if (portType == 3) {
                portListID = getParameterAsInteger("portListID");
            }
             // Null when no checkbox is posted; in specific-interfaces mode the save then fails
             // the at-least-one check.
             checkedInterfaces = request.getParameterValues(getHostInterfaceListId());
            specificIP = getParameterAsString("specificIP");
            ipRadio = getParameterAsInteger("ipRadio");
            
            if (isCommand("SAVE")) {
                // The right is checked against the posted hostID, and the ownership check below
                // ensures an existing configuration really belongs to that host before anything is
                // written.
                if (canWithHost(Rights.QualifiedRight.HOST_UPDATE, hostID)) {
                    TNTransaction connection = null;
                    try {
                        connection = context.beginTransaction();
                        SSLHostConfiguration config;
                        if (isNew()) {
                            config = new SSLHostConfiguration();
                        } else {
                            config = SSLHostConfigurationPeer.retrieveByPK(sslHostConfigurationID, connection);
                            // A missing record, or one bound to another host, aborts the save
                            // through the generic error path, so a posted ID cannot reach another
                            // host's configuration.
                            if (config == null || !hostID.equals(config.getHostID())) {
                                throw new IllegalStateException("SSL host configuration " + sslHostConfigurationID + " does not belong to host " + hostID);
                            }
                        }
                        config.setEnabled(enabled);
                        config.setHostID(hostID);
                        config.setName(name);
                        config.setDescription(description);
                        config.setMode(0);
                        config.setPortType(portType);
                        config.setPorts(ports);
                        config.setPortListID(portListID);
                        config.setSSLCredentialID(sslCredentialID);
                        
                        // Interfaces
                        SSLHostConfigurationHostInterfacePeer.doDelete(new Where("SSLHostConfigurationID",config.getSSLHostConfigurationID()), connection);
                        if (interfaceRadio==INTERFACES_ALL) {
                            config.setAllInterfaces(true);
                        } else {
                            config.setAllInterfaces(false);
                            // A new configuration is saved early so it has a generated ID for the
                            // assignment rows created below.
                            if (isNew()) {
                                config.save(connection);
                            }
                            boolean atleastone = false;
                            if (checkedInterfaces != null) {
                                List<String> checkedInterfaceList = Arrays.asList(checkedInterfaces);
                                // Only interfaces of this host can be assigned. For example, with
                                // checked IDs "5" and "9" and host interfaces 5 and 7, one row for
                                // interface 5 is written and "9" is ignored.
                                for (HostInterface hostInterface : hostInterfaces) {
                                    if (checkedInterfaceList.contains(String.valueOf(hostInterface.getHostInterfaceID()))) {
                                        
                                        // Insert SSLHostConfiguration <-> Host Interface Assignment into associates table
                                        SSLHostConfigurationHostInterface hostConfigHostInterface = new SSLHostConfigurationHostInterface();
                                        hostConfigHostInterface.setSSLHostConfigurationID(config.getSSLHostConfigurationID());
                                        hostConfigHostInterface.setHostInterfaceID(hostInterface.getHostInterfaceID());
                                        hostConfigHostInterface.save(connection);
                                        
                                        atleastone = true;
                                    }
                                }
                            }
                            // Specific-interfaces mode with no matching checkbox throws before
                            // validate and commit, and the user sees the localized message
                            // instead.
                            if (!atleastone) {
                                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.sslHostConfigurationAtLeastOneInterface"));
                            }
                        }
                        
                        // IP Address
                        if (ipRadio==IP_ALL) {
                            // Choosing all IPs clears any previously stored specific IP.
                            config.setAllIPs(true);
                            config.setSpecificIP("");
                        } else {
                            config.setAllIPs(false);
                            config.setSpecificIP(specificIP);
                        }
                        
                        // Validation runs after every field and assignment is set, so it sees the
                        // complete configuration.
                        config.validate(connection);
                        config.save(connection);

                        // isNew still reads the ID from the request here, because the field is
                        // only updated after the commit.
                        if (isNew()) {
                            config.auditCreated(connection);
                        } else {
                            config.auditUpdated(connection);
                        }
                        
                        // Flags the host inside the same transaction, so the flag is committed
                        // together with the configuration; the scheduler is poked only after the
                        // commit.
                        HostPeer.requireUpdateOnHost(hostID, connection);
                        
                        context.commit(connection);
                        // From here on isNew returns false, so later renders treat the dialog as
                        // editing the saved record.
                        sslHostConfigurationID = config.getSSLHostConfigurationID();
                        
                        pokeScheduler(JobScheduler.Type.HOST);
                        
                        onloadPostOpener();
                        // The "CLOSE" argument closes the dialog after saving; otherwise it stays
                        // open with no pending changes.
                        if ("CLOSE".equals(getArgumentsAsString())) {
                            onloadClose();
                        } else {
                            setChanged(false);
                        }
                    } catch (ValidationException ex) {
                        setMessage(Severity.ERROR, ex.getMessage(locale));
                    } catch (Exception e) {
                        log.error("Unable to save: ", e);
                        if (isNew()) {
                            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_CREATE_NEW.getString(locale));
                        } else {
                            setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_UNABLE_TO_SAVE.getString(locale));
                        }
                    } finally {
                        // Called on every path, including after a successful commit and when
                        // beginTransaction failed and the connection is still null.
                        context.rollback(connection);
                    }
                } else {
                    setMessage(Severity.ERROR, PlatformResources.ERROR_FALLBACK_RIGHTS.getString(locale));
                }
            } else {
                // Not Saving
                onloadCustom("enableApply();");
            }
        } else {
            TNConnection connection = null;
            try {
                connection = context.beginConnection();
                if (isNew()) {
                    // A new configuration gets a default name derived from the resource text and
                    // made unique among this host's configurations.
                    name = SSLHostConfigurationPeer.getUniqueName(rm.getString("sslHostConfiguration.new.name"), hostID, connection);
                } else {
                    SSLHostConfiguration config = SSLHostConfigurationPeer.retrieveByPK(sslHostConfigurationID, connection);
                    // hostID is overwritten from the stored record, so the form posts back the
                    // owning host.
                    hostID = config.getHostID();
                    name = config.getName();
                    description = config.getDescription();
                    portType = config.getPortType();
                    portListID = config.getPortListID();
                    ports = config.getPorts();
                    sslCredentialID = config.getSSLCredentialID();
                    enabled = config.getEnabled();
                    
                    interfaceRadio = (config.getAllInterfaces()) ? INTERFACES_ALL : INTERFACES_SPECIFIC;
                    
                    // Checked IDs are filled only in specific mode; in all-interfaces mode
                    // checkedInterfaces stays null.
                    if (interfaceRadio == INTERFACES_SPECIFIC) {
                        Criteria crit = new Criteria();
                        crit.where("SSLHostConfigurationID", config.getSSLHostConfigurationID());
                        List<SSLHostConfigurationHostInterface> sslHostConfigurationAssignments = SSLHostConfigurationHostInterfacePeer.doSelect(crit, connection);
                        // The IDs are converted to strings so they match the form's checkbox
                        // values on the next postback.
                        checkedInterfaces = new String[sslHostConfigurationAssignments.size()];
                        int ind = 0;
                        for (SSLHostConfigurationHostInterface assignment : sslHostConfigurationAssignments) {
                            checkedInterfaces[ind++] = String.valueOf(assignment.getHostInterfaceID());
                        }
                    }
                    
                    if (config.getAllIPs()) {
                        ipRadio = IP_ALL;
                    } else {
                        ipRadio = IP_SPECIFIC;
                        specificIP = config.getSpecificIP();
                    }
                }
            } catch (Exception ex) {
                throw new ModelException("Error loading data", ex);
            } finally {
                context.close(connection);
            }
        }
        
        // Runs for both first loads and postbacks, including failed saves, so the port list
        // choices and credential summary are available to render.
        TNConnection con = null;
        try {
            con = context.beginConnection();
            
            Criteria crit = new Criteria();
            // Port lists are ordered by their Name column.
            crit.orderBy("portlists", PortList.getSchemaTableStatic().get("Name"), true);
            portLists = PortListPeer.doSelect(crit, con);
            
            if (sslCredentialID==null) {
                sslCredentialSummary = "";
            } else {
                SSLCredential creds = SSLCredentialPeer.retrieveByPK(sslCredentialID, con);
                // A credential ID with no matching record leaves the summary unchanged, which is
                // null unless set earlier.
                if (creds!=null) {
                    sslCredentialSummary = SSLCredential.generateSummary(creds, rm);
                }
            }
            
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(con);
        }
        
        return true;
    }
    
    
    /**
     * Wraps the connection lifecycle: any failure becomes a ModelException, and the connection is
     * closed on every path.
     */
    private void loadHostInterfaces() throws ModelException {
        TNConnection con = null;
        try {
            con = context.beginConnection();
            loadHostInterfaces(con);
        } catch (Exception ex) {
            throw new ModelException("Error loading data", ex);
        } finally {
            context.close(con);
        }
    }
    
    /**
     * Fills hostInterfaces with every interface whose HostID equals the current hostID, populates
     * their summary fields, and returns that same list.
     */
    private List<HostInterface> loadHostInterfaces(TNSession con) throws SQLException {
        // Get all host interfaces
        Criteria crit = new Criteria();
        crit.clear();
        crit.where("HostID", hostID);
        hostInterfaces = HostInterfacePeer.doSelect(crit, con);
        
        HostInterfacePeer.populateSummaryFields(hostInterfaces, null, con);

        return hostInterfaces;
    }


    //******************
    // Getters
    //******************
    public Integer getSSLHostConfigurationID() {
        return sslHostConfigurationID;
    }

    public Integer getHostID() {
        return hostID;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isNew() {
        // Uses equals rather than == because the field is an Integer.
        if (sslHostConfigurationID.equals(0)) {
            return true;
        } else {
            return false;
        }
    }

    public List<HostInterface> getHostInterfaces() {
        return hostInterfaces;
    }

    /**
     * Always returns CREDENTIAL_SOURCE_DSM; the bean never reads a source from the request.
     */
    public int getCredentialSource() {
        return CREDENTIAL_SOURCE_DSM;
    }
    
    /**
     * Always returns CREDENTIAL_SOURCE_AGENT_CAPI.
     */
    public int getCredentialSourceOnAgent() {
        return CREDENTIAL_SOURCE_AGENT_CAPI;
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

    public String getCredentialSummary() {
        return sslCredentialSummary;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Integer getSSLCredentialID() {
        return sslCredentialID;
    }

    public int getInterfaceRadio() {
        return interfaceRadio;
    }

    public String[] getCheckedInterfaces() {
        return checkedInterfaces;
    }
    
    public int getIPRadio() {
        return ipRadio;
    }

    public String getSpecificIP() {
        return specificIP;
    }

    public String getHostInterfaceListId() {
        return HOSTINTERFACELIST_ID;
    }

    public int getCredentialsButtonWidth() {
        // The button width is resolved for the current locale from the plugin constant.
        return NetworkPluginConstants.ASSIGN_NEW_CREDENTIALS_BUTTON_WIDTH.getWidth(locale);
    }
}
