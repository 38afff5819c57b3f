/*
 * Maps one row of the sslhostconfigurations table to a persistent object whose fields are read and
 * written through named properties, and adds the rules and reports built on those fields. validate
 * checks a configuration before it is stored. getFullDescription and getChangedDescription build
 * localized audit text, resolving the host and any port list as they stood at the event's date.
 * The three audit methods record created, deleted and updated events, with the linked credential
 * and interface rows attached. The static isOverlap groups a host's configurations by interface
 * and IP and tells whether a candidate port list collides with any configuration that shares an
 * interface or IP with it.
 */
package com.pelsavio.ds.network.db;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.commoncore.resources.ResourceManager;
import com.dranotix.commoncore.util.PortUtilities;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.manager.core.db.SystemEventPeer;
import com.dranotix.manager.core.util.AuditBuilder;
import com.dranotix.manager.core.util.ValidationUtilities;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.PersistentObject;
import com.dranotix.persistence1.SchemaColumn;
import com.dranotix.persistence1.SchemaTable;
import com.dranotix.persistence1.TNPersistentObject;
import com.dranotix.persistence1.Types;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.resources.NetworkAuditResources;
import com.pelsavio.ds.network.util.NetworkValidationUtilities;
import com.pelsavio.ds.platform.objects.PlatformResources;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.db.ITNAuditable;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * As an ITNAuditable it supplies the audit and description methods below. Every column value lives
 * in the inherited property store, keyed by the column-name constants that follow.
 */
public class SSLHostConfiguration extends TNPersistentObject implements ITNAuditable
{
    public static final String TABLE_NAME = "sslhostconfigurations";
    
    /**
     * Port type codes stored in the PortType column. 1 means the Ports text holds the ports, and 3
     * means PortListID points at a row of portlists. With any other code, getPortsForAudit reports
     * the unknown text and isOverlap compares the configuration as empty port text.
     */
    public static final int PORT_TYPE_PORTS = 1;
    public static final int PORT_TYPE_DEFINED_LIST = 3;

    /**
     * New rows get this type through the PortType column default in initSchemaTable.
     */
    public static final int PORT_TYPE_DEFAULT = PORT_TYPE_PORTS;
    
    public static final int MODE_PASSTHROUGH = 0;
    
    /**
     * Each string is both the property key used by the getters and setters and the column name
     * used in Criteria queries, so renaming one changes both.
     */
    public static final String SSLHOSTCONFIGURATIONID = "SSLHostConfigurationID";
    public static final String ENABLED = "Enabled";
    public static final String HOSTID = "HostID";
    public static final String PORTTYPE = "PortType";
    public static final String PORTS = "Ports";
    public static final String PORTLISTID = "PortListID";
    public static final String NAME = "Name";
    public static final String DESCRIPTION = "Description";
    public static final String SSLCREDENTIALID = "SSLCredentialID";
    public static final String MODE = "Mode";
    public static final String ALLINTERFACES = "AllInterfaces";
    public static final String ALLIPS = "AllIPs";
    public static final String SPECIFICIP = "SpecificIP";
    
    /**
     * Shared by every instance; built by the static block, and rebuilt by getSchemaTableStatic if
     * it is ever null.
     */
    private static SchemaTable schemaTable;
    
    static
    {
        initSchemaTable();
    }
    
    public SchemaTable getSchemaTable()
    {
        return getSchemaTableStatic();
    }
    
    public static SchemaTable getSchemaTableStatic()
    {
        if (schemaTable == null)
        {
            initSchemaTable();
        }
        return schemaTable;
    }
    
    /**
     * Replaces the shared static table for all instances, not only this one.
     */
    public void reinitialize()
    {
        initSchemaTable();
    }

    /**
     * HostID cascades from hosts, so deleting a host removes its configurations, while PortListID
     * and SSLCredentialID use NO_ACTION. PortListID is declared nullable with a null default.
     * Ports and Name allow 254 characters and SpecificIP allows 20.
     */
    private static void initSchemaTable()
    {
        schemaTable = new SchemaTable (TABLE_NAME
            , new SchemaColumn[]{new SchemaColumn(SSLHOSTCONFIGURATIONID)
                               , new SchemaColumn(ENABLED, Types.BOOLEAN, Boolean.FALSE, false)
                               , new SchemaColumn(HOSTID, Types.INTEGER, integer0, false)
                                        .foreignKey("hosts", "HostID", SchemaColumn.CASCADE)
                               , new SchemaColumn(PORTTYPE, Types.INTEGER, PORT_TYPE_DEFAULT, false)
                               , new SchemaColumn(PORTS, Types.VARCHAR, "", false, 254)
                               , new SchemaColumn(PORTLISTID, Types.INTEGER, null, true)
                                        .foreignKey("portlists", "PortListID", SchemaColumn.NO_ACTION)
                               , new SchemaColumn(NAME, Types.VARCHAR, "", false, 254).naming().caseInsensitive()
                               , new SchemaColumn(DESCRIPTION, Types.VARCHAR, "", false, ValidationUtilities.MAX_DESCRIPTION_LENGTH)
                               , new SchemaColumn(SSLCREDENTIALID, Types.INTEGER, integer0, false)
                                        .foreignKey("sslcredentials", "SSLCredentialID", SchemaColumn.NO_ACTION)
                               , new SchemaColumn(MODE, Types.INTEGER, integer0, false)
                               , new SchemaColumn(ALLINTERFACES, Types.BOOLEAN, Boolean.TRUE, false)
                               , new SchemaColumn(ALLIPS, Types.BOOLEAN, Boolean.TRUE, false)
                               , new SchemaColumn(SPECIFICIP, Types.VARCHAR, "", false, 20)
            });
    }

    public Integer getSSLHostConfigurationID()
    {
        return getPropertyAsInteger(SSLHOSTCONFIGURATIONID);
    }
    
    public void setSSLHostConfigurationID(Integer id)
    {
        setProperty(SSLHOSTCONFIGURATIONID, id);
    }
    
    public boolean getEnabled()
    {
        return getPropertyAsBoolean(ENABLED);
    }

    public void setEnabled(boolean enabled)
    {
        setProperty(ENABLED, enabled);
    }

    /**
     * Also scopes the name uniqueness check in validate and picks the host shown by
     * getFullDescription.
     */
    public Integer getHostID()
    {
        return getPropertyAsInteger(HOSTID);
    }

    public void setHostID(Integer id)
    {
        setProperty(HOSTID, id);
    }

    public boolean getAllInterfaces()
    {
        return getPropertyAsBoolean(ALLINTERFACES);
    }

    public void setAllInterfaces(boolean allInterfaces)
    {
        setProperty(ALLINTERFACES, allInterfaces);
    }
    
    /**
     * Compared against PORT_TYPE_PORTS and PORT_TYPE_DEFINED_LIST by validate, getPortsForAudit
     * and isOverlap.
     */
    public int getPortType()
    {
        return getPropertyAsInteger(PORTTYPE);
    }
    
    public void setPortType(int portType)
    {
        setProperty(PORTTYPE, portType);
    }

    /**
     * Port text parsed by ValidationUtilities and PortUtilities. It is consulted only when the
     * port type is PORT_TYPE_PORTS.
     */
    public String getPorts()
    {
        return getPropertyAsString(PORTS);
    }
    
    public void setPorts(String val)
    {
        setProperty(PORTS, val);
    }

    /**
     * Used only when the port type is PORT_TYPE_DEFINED_LIST, and validate then requires it to be
     * non-null.
     */
    public Integer getPortListID()
    {
        return getPropertyAsInteger(PORTLISTID);
    }
    
    public void setPortListID(Integer val)
    {
        setProperty(PORTLISTID, val);
    }
    
    public String getName()
    {
        return getPropertyAsString(NAME);
    }
    
    public void setName(String val)
    {
        setProperty(NAME, val);
    }

    public String getDescription()
    {
        return getPropertyAsString(DESCRIPTION);
    }
    
    public void setDescription(String val)
    {
        setProperty(DESCRIPTION, val);
    }

    public Integer getSSLCredentialID()
    {
        return getPropertyAsInteger(SSLCREDENTIALID);
    }
    
    public void setSSLCredentialID(Integer val)
    {
        setProperty(SSLCREDENTIALID, val);
    }
    
    public Integer getMode()
    {
        return getPropertyAsInteger(MODE);
    }
    
    public void setMode(int val)
    {
        setProperty(MODE, val);
    }

    /**
     * When false, SpecificIP must hold one IPv4 address and validate forces the single-port form.
     */
    public boolean getAllIPs()
    {
        return getPropertyAsBoolean(ALLIPS);
    }

    public void setAllIPs(boolean allIPs)
    {
        setProperty(ALLIPS, allIPs);
    }
    
    public String getSpecificIP()
    {
        return getPropertyAsString(SPECIFICIP);
    }
    
    public void setSpecificIP(String val)
    {
        setProperty(SPECIFICIP, val);
    }

    /**
     * Checks run in a fixed order and the first failure throws, so a configuration with both a
     * long name and bad ports reports only the name. A null, empty or whitespace-only name is
     * rejected before anything else, and every other check sits inside the non-blank branch. The
     * uniqueness check goes to the database through the session, passing this configuration's own
     * ID and its host.
     */
    public void validate(TNSession session) throws ValidationException, SQLException
    {
        if (getName() != null && getName().trim().length() != 0)
        {
            if (!ValidationUtilities.isValidName(getName()))
            {
                // The message reports 254, the Name column's length in initSchemaTable, so the two
                // must change together.
                throw new ValidationException(PlatformResources.ERROR_NAME_TOO_LONG.setFormatObjects(new Object[] {254}));
            }
            
            if (!ValidationUtilities.isValidDescription(getDescription()))
            {
                throw new ValidationException(PlatformResources.ERROR_DESCRIPTION_TOO_LONG.setFormatObjects(new Object[] {ValidationUtilities.MAX_DESCRIPTION_LENGTH}));
            }

            if (!SSLHostConfigurationPeer.isUniqueName(getSSLHostConfigurationID(), getName(), getHostID(), session))
            {
                throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.sslConfigurationNameInUse"));
            }
            
            // A type accepted here that is neither PORT_TYPE_PORTS nor PORT_TYPE_DEFINED_LIST gets
            // no further port checks in this method.
            if (!NetworkValidationUtilities.isValidConnectionTypePortType(getPortType()))
            {
                throw new ValidationException(PlatformResources.ERROR_INVALID_PORT_TYPE);
            }
            else if (getPortType() == PORT_TYPE_PORTS)
            {
                // The false argument is passed unchanged to both port-list checks.
                if (!ValidationUtilities.isValidPortList(getPorts(), false))
                {
                    throw new ValidationException(PlatformResources.ERROR_INVALID_PORTS);
                }
                else if (!ValidationUtilities.isPortListFreeOfDuplicates(getPorts(), false))
                {
                    // Reached only after the text parses, so a malformed list reports
                    // ERROR_INVALID_PORTS rather than the duplicate error.
                    throw new ValidationException(PlatformResources.ERROR_INVALID_PORTS_DUPLICATE);
                }
            }
            else if (getPortType() == PORT_TYPE_DEFINED_LIST)
            {
                // Only the presence of an ID is checked; the list row itself is not loaded here.
                if (getPortListID() == null)
                {
                    throw new ValidationException(PlatformResources.ERROR_INVALID_PORT_LIST_NULL);
                }
            }
            
            // A specific IP needs a valid IPv4 address, typed-in ports and port text that
            // isValidPort accepts. For example, a configuration with PORT_TYPE_DEFINED_LIST fails
            // at the port-type check with the single-port message, even if its list holds one
            // port.
            if (!getAllIPs())
            {
                if (!ValidationUtilities.isValidIPv4(getSpecificIP(), false))
                {
                    throw new ValidationException(PlatformResources.ERROR_IP_INVALID_V4);
                }
                
                if (getPortType() != PORT_TYPE_PORTS)
                {
                    throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.sslHostConfigurationSinglePortWithSpecificIP"));
                }
                
                if (!ValidationUtilities.isValidPort(getPorts()))
                {
                    throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.sslHostConfigurationSinglePortWithSpecificIP"));
                }
            }
        }
        else
        {
            // Reached for a null, empty or all-whitespace name.
            throw new ValidationException(new Resource(NetworkPluginConstants.NAMESPACE, "error.sslHostConfigurationNameCanNotBeBlank"));
        }
    }
    
    /**
     * Returns the credential only if a query already joined it in under the sslcredentials
     * property, and never loads the row itself. A null result can therefore mean either no
     * SSLCredentialID or no join.
     */
    public SSLCredential getAutoJoinedSSLCredential()
    {
        if (getSSLCredentialID() != null)
        {
            if (containsProperty("sslcredentials"))
            {
                return (SSLCredential)getProperty("sslcredentials");
            }
        }
        else
        {
            return null;
        }
        
        return null;
    }

    /**
     * Builds the full audit text for one event. Name, description and enabled are appended first,
     * outside the try, then the host, interface and IP assignment, ports and credential. The host
     * and port list are fetched from history as of date, so the text shows the names that held at
     * the event rather than current ones.
     */
    public String getFullDescription(Date date, Document snapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
            throws SQLException
    {
        Locale locale = session.getLocale();
        AuditBuilder audit = new AuditBuilder(locale);
        audit.append(AuditBuilder.NAME, getName());
        audit.append(AuditBuilder.DESCRIPTION, getDescription());
        audit.append(AuditBuilder.ENABLED, getEnabled());

        ResourceManager rm = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE);
        
        try
        {
            Host host = SystemEventPeer.getPersistentObjectFromHistory(Host.class, getHostID(), date, session);
            audit.append(AuditBuilder.HOSTNAME, host.getName());

            // Only the kind of assignment is reported; the selected interfaces themselves are not
            // listed.
            if (getAllInterfaces())
            {
                audit.append(NetworkAuditResources.INTERFACEASSIGNMENT, rm.getString("all.audit.sslHostConfiguration.interfaceGlobal"));
            }
            else
            {
                audit.append(NetworkAuditResources.INTERFACEASSIGNMENT, rm.getString("all.audit.sslHostConfiguration.interfaceSelected"));
            }

            if (getAllIPs())
            {
                audit.append(NetworkAuditResources.IP_ASSIGNMENT, rm.getString("all.audit.sslHostConfiguration.ipAll"));
            }
            else
            {
                // With AllIPs false the address itself is written instead of a resource string.
                audit.append(NetworkAuditResources.IP_ASSIGNMENT, getSpecificIP());
            }
            
            audit.append(AuditBuilder.PORTS, getPortsForAudit(locale, date, session));
            
            List<SSLCredential> sslCredentials = SystemEventPeer.getPersistentObjectsFromSnapshot(SSLCredential.class, snapshot);
            // The credential comes only from the snapshot document, and its lines are appended
            // only when it holds exactly one SSLCredential; none or several leave them out.
            if (sslCredentials != null && sslCredentials.size() == 1)
            {
                SSLCredential sslCredential = sslCredentials.get(0);
                audit.append(NetworkAuditResources.SSLCREDENTIAL_NAME, sslCredential.getName());
                audit.append(NetworkAuditResources.SSLCREDENTIAL_IDENTIFIER, sslCredential.getIdentifier());
                audit.append(NetworkAuditResources.SSLCREDENTIAL_TYPE, sslCredential.getType());
            }
        }
        catch(Exception e)
        {
            // ignored; the description keeps whatever was appended so far
        }
        
        return audit.toString();
    }

    /**
     * Describes only what differs between lastObject, the earlier state, and this object; a
     * lastObject that is not an SSLHostConfiguration, null included, yields an empty string. Each
     * change message is formatted with the earlier value first and the current one second. For
     * example, a switch from selected interfaces to all interfaces yields the interface change
     * message with interfaceSelected then interfaceGlobal.
     */
    public String getChangedDescription(Date date, Document snapshot, PersistentObject<?> lastObject, Date lastDate, Document lastSnapshot, boolean hideUnlicensedModulesAuditDesc, TNSession session)
            throws SQLException
    {
        if (lastObject instanceof SSLHostConfiguration)
        {
            Locale locale = session.getLocale();
            SSLHostConfiguration last = (SSLHostConfiguration) lastObject;
            AuditBuilder audit = new AuditBuilder(locale);
            audit.appendIfChanged(AuditBuilder.NAME, last.getName(), this.getName());
            audit.appendIfChanged(AuditBuilder.DESCRIPTION, last.getDescription(), this.getDescription());
            audit.appendIfChanged(AuditBuilder.ENABLED, last.getEnabled(), this.getEnabled());

            ResourceManager rm = ResourceManager.getInstance(locale, NetworkPluginConstants.NAMESPACE);
            try
            {
                // Only the AllInterfaces flag is compared, so a change in which interfaces are
                // selected adds nothing here.
                if (getAllInterfaces())
                {
                    if (!last.getAllInterfaces())
                    {
                        audit.append(rm.format("all.audit.sslHostConfiguration.interfaceAssignmentChange"
                            , new Object[]{rm.getString("all.audit.sslHostConfiguration.interfaceSelected"),
                                rm.getString("all.audit.sslHostConfiguration.interfaceGlobal")}));
                    }
                }
                else
                {
                    if (last.getAllInterfaces())
                    {
                        audit.append(rm.format("all.audit.sslHostConfiguration.interfaceAssignmentChange"
                                , new Object[]{rm.getString("all.audit.sslHostConfiguration.interfaceGlobal"),
                                    rm.getString("all.audit.sslHostConfiguration.interfaceSelected")}));
                    }
                }
                
                // Three IP cases are reported: specific to all, all to specific, and one specific
                // address to another. All-to-all adds nothing.
                if (getAllIPs())
                {
                    if (!last.getAllIPs())
                    {
                       audit.append(rm.format("all.audit.sslHostConfiguration.ipAssignmentChange"
                               , new Object[]{last.getSpecificIP(), rm.getString("all.audit.sslHostConfiguration.ipAll")})); 
                    }
                }
                else
                {
                    if (last.getAllIPs())
                    {
                        audit.append(rm.format("all.audit.sslHostConfiguration.ipAssignmentChange"
                           , new Object[]{rm.getString("all.audit.sslHostConfiguration.ipAll"), getSpecificIP()}));
                    }
                    else if (!getSpecificIP().equals(last.getSpecificIP()))
                    {
                        // Reached only when both sides use a specific IP and the addresses differ.
                        audit.append(rm.format("all.audit.sslHostConfiguration.ipSpecificChange"
                           , new Object[]{last.getSpecificIP(),getSpecificIP()})); 
                    }
                }
                
                // The current side is resolved at date and the earlier side at lastDate, so a
                // change of port type, Ports text, PortListID or list name is reported.
                String nowPorts = getPortsForAudit(locale, date, session);
                String thenPorts = last.getPortsForAudit(locale, lastDate, session);
                if (!nowPorts.equals(thenPorts))
                {
                    audit.append(rm.format("all.audit.sslHostConfiguration.portsChange"
                        , new Object[]{thenPorts, nowPorts}));
                }
          
                // The credential is compared only when both snapshots hold exactly one
                // SSLCredential. Otherwise no credential change is reported, even if one was added
                // or removed.
                List<SSLCredential> nowCreds = SystemEventPeer.getPersistentObjectsFromSnapshot(SSLCredential.class, snapshot);
                if (nowCreds != null && nowCreds.size() == 1)
                {
                    SSLCredential nowCred = nowCreds.get(0);
                    List<SSLCredential> thenCreds = SystemEventPeer.getPersistentObjectsFromSnapshot(SSLCredential.class, lastSnapshot);
                    if (thenCreds != null && thenCreds.size() == 1)
                    {
                        SSLCredential thenCred = thenCreds.get(0);
                        audit.appendIfChanged(NetworkAuditResources.SSLCREDENTIAL_NAME, thenCred.getName()
                            , nowCred.getName());
                        audit.appendIfChanged(NetworkAuditResources.SSLCREDENTIAL_IDENTIFIER, thenCred.getIdentifier()
                            , nowCred.getIdentifier());
                        audit.appendIfChanged(NetworkAuditResources.SSLCREDENTIAL_TYPE, thenCred.getType()
                            , nowCred.getType());
                        
                        // The credential value itself is never written to the audit, only a fixed
                        // message. Two nulls count as unchanged and a single null as changed.
                        boolean credentialChanged = false;
                        if (nowCred.getCredential() != null)
                        {
                            credentialChanged = thenCred.getCredential() == null 
                                || !thenCred.getCredential().equals(nowCred.getCredential());
                        }
                        else
                        {
                            credentialChanged = thenCred.getCredential() != null;
                        }
                        
                        if (credentialChanged)
                        {
                            audit.append(rm.getString("all.audit.sslHostConfiguration.sslCredentialChange"));
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // ignored; the description keeps whatever was appended so far
            }
            
            return audit.toString();
        }            
        else
        {
            return "";
        }
    }
 
    /**
     * All three audit methods store one event with this object, its name as the label and the rows
     * from getRelatedForAudit; they differ only in the event constant.
     */
    public void auditCreated(TNSession session) throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(NetworkPluginConstants.SSLHOSTCONFIGURATION_CREATED, this, this.getName(), getRelatedForAudit(session), session);
    }

    public void auditDeleted(TNSession session) throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(NetworkPluginConstants.SSLHOSTCONFIGURATION_DELETED, this, this.getName(), getRelatedForAudit(session), session);
    }
 
    public void auditUpdated(TNSession session) throws SQLException
    {
        SystemEventPeer.savePersistentObjectEvent(NetworkPluginConstants.SSLHOSTCONFIGURATION_UPDATED, this, this.getName(), getRelatedForAudit(session), session);
    }   

    /**
     * Collects the credential rows matching this SSLCredentialID and this configuration's
     * host-interface link rows, queried through the session at the time of the audit call, so the
     * event records the state at that moment.
     */
    private List<PersistentObject<ITNSession>> getRelatedForAudit(TNSession session) throws SQLException
    {
        List<PersistentObject<ITNSession>> objects = new ArrayList<PersistentObject<ITNSession>>();
        objects.addAll(SSLCredentialPeer.doSelect(new Criteria().where(SSLCREDENTIALID, getSSLCredentialID()), session));
        objects.addAll(SSLHostConfigurationHostInterfacePeer.doSelect(
                new Criteria().where(SSLHOSTCONFIGURATIONID, getSSLHostConfigurationID()), session));
        return objects;
    }
    
    /**
     * Returns the port text used in audit messages. That is the raw Ports text for
     * PORT_TYPE_PORTS, or the port list's name as of date for PORT_TYPE_DEFINED_LIST. It is the
     * localized unknown text for any other type or when the history lookup gives null.
     * getChangedDescription compares these strings, so a defined list renamed between the two
     * dates shows as a ports change.
     */
    private String getPortsForAudit(Locale locale, Date date, TNSession session) throws SQLException
    {
        String ports = PlatformResources.UNKNOWN.getString(locale);
        if (getPortType() == PORT_TYPE_PORTS)
        {
            ports = getPorts();
        }
        else if (getPortType() == PORT_TYPE_DEFINED_LIST)
        {
            PortList portList = SystemEventPeer.getPersistentObjectFromHistory(PortList.class, getPortListID(), date, session);
            if (portList != null)
            {
                ports = portList.getName();
            }
        }
        
        return ports;
    }
    
    /**
     * Returns true as soon as one relevant configuration's ports overlap portList, as judged by
     * PortUtilities.isOverlap, and false when none do or none is relevant. Each selected-interface
     * configuration costs one query for its interface links through con. checkedInterfaces holds
     * interface IDs as decimal strings and, when non-empty, gets "0" added in place, so it must be
     * mutable. specificIP must be non-null, and an empty string means all IPs.
     */
    public static boolean isOverlap(List<SSLHostConfiguration> sslHostConfigurations, String portList, List<String> checkedInterfaces, String specificIP, TNConnection con) throws SQLException
    {
        // Groups the given configurations by interface (0 for all interfaces) and IP, then checks whether the
        // given port list overlaps any configuration on the specified interfaces or on the specified IP.
        HashMap<Integer, HashMap<String, List<SSLHostConfiguration>>> interfaceMap = 
            new HashMap<Integer, HashMap<String,List<SSLHostConfiguration>>>();
        
        for (SSLHostConfiguration sslHostConfiguration : sslHostConfigurations)
        {
            // For example, config A on all interfaces with all IPs and config B on interfaces 5
            // and 7 with specific IP S give {0: {AllIPs: [A]}, 5: {S: [B]}, 7: {S: [B]}}. Key 0 is
            // matched later because "0" is added to the checked interfaces.
            if (sslHostConfiguration.getAllInterfaces())
            {
                HashMap<String,List<SSLHostConfiguration>> ipMap = interfaceMap.get(new Integer(0));
                if (ipMap == null)
                {
                    ipMap = new HashMap<String, List<SSLHostConfiguration>>();
                    interfaceMap.put(new Integer(0), ipMap);
                }
                
                List<SSLHostConfiguration> sslHostConfigurationsPerIP;
                if (sslHostConfiguration.getAllIPs())
                {
                    // AllIPs is the key for configurations without a specific IP, and it shares
                    // the inner map with the IP strings.
                    sslHostConfigurationsPerIP = ipMap.get("AllIPs");
                    if (sslHostConfigurationsPerIP == null)
                    {
                        sslHostConfigurationsPerIP = new ArrayList<SSLHostConfiguration>();
                        ipMap.put("AllIPs", sslHostConfigurationsPerIP);
                    }
                }
                else
                {
                    sslHostConfigurationsPerIP = ipMap.get(sslHostConfiguration.getSpecificIP());
                    if (sslHostConfigurationsPerIP == null)
                    {
                        sslHostConfigurationsPerIP = new ArrayList<SSLHostConfiguration>();
                        ipMap.put(sslHostConfiguration.getSpecificIP(), sslHostConfigurationsPerIP);
                    }
                }
                
                sslHostConfigurationsPerIP.add(sslHostConfiguration);
            }
            else
            {
                Criteria criteria = new Criteria();
                criteria.where(SSLHOSTCONFIGURATIONID, 
                    sslHostConfiguration.getSSLHostConfigurationID());
                // One row per linked interface, so a configuration on two interfaces is filed
                // under both and may be compared twice, which only repeats work. A configuration
                // with no link rows is filed nowhere and is checked only in the all-interfaces,
                // all-IPs case.
                List<SSLHostConfigurationHostInterface> hostInterfaces = SSLHostConfigurationHostInterfacePeer.doSelect(criteria, con);
                
                for (SSLHostConfigurationHostInterface hostInterface : hostInterfaces)
                {
                    HashMap<String, List<SSLHostConfiguration>> ipMap = 
                        interfaceMap.get(hostInterface.getHostInterfaceID());
                    if (ipMap == null)
                    {
                        ipMap = new HashMap<String, List<SSLHostConfiguration>>();
                        interfaceMap.put(hostInterface.getHostInterfaceID(), ipMap);
                    }
                    
                    List<SSLHostConfiguration> sslHostConfigurationsPerIP;
                    if (sslHostConfiguration.getAllIPs())
                    {
                        sslHostConfigurationsPerIP = ipMap.get("AllIPs");
                        if (sslHostConfigurationsPerIP == null)
                        {
                            sslHostConfigurationsPerIP = new ArrayList<SSLHostConfiguration>();
                            ipMap.put("AllIPs", sslHostConfigurationsPerIP);
                        }
                    }
                    else
                    {
                        sslHostConfigurationsPerIP = ipMap.get(sslHostConfiguration.getSpecificIP());
                        if (sslHostConfigurationsPerIP == null)
                        {
                            sslHostConfigurationsPerIP = new ArrayList<SSLHostConfiguration>();
                            ipMap.put(sslHostConfiguration.getSpecificIP(), sslHostConfigurationsPerIP);
                        }
                    }
                    
                    sslHostConfigurationsPerIP.add(sslHostConfiguration);
                }
            }
        }
        
        // now that we have completed populating the map of configurations per interface per IP, we can check whether the portList that is being passed in
        // overlaps.
        List<SSLHostConfiguration> configurationsToCheck = new ArrayList<SSLHostConfiguration>();
        // this part is for checking connection in general - so it is not related to interfaces  
        if (checkedInterfaces.isEmpty())
        {
            // With no interfaces and an empty IP, every configuration passed in is checked,
            // whether or not it was mapped.
            if (specificIP.length() < 1)
            {
                // It means that we are checking all IPs on all interfaces
                configurationsToCheck = sslHostConfigurations;
            }
            else
            {
                // we are checking a specific IP on all interfaces 
                // each of the interfaces may contain both the specific IP and all IPs configurations
                for (Integer interfaceId : interfaceMap.keySet())
                {
                    // With the example map and specificIP S, A is collected from AllIPs under 0
                    // and B from S under 5 and 7, so B is collected twice.
                    HashMap<String, List<SSLHostConfiguration>> interfaceConfigurations = interfaceMap.get(interfaceId);

                    List<SSLHostConfiguration> specificIPConfigurations = interfaceConfigurations.get(specificIP);
                    List<SSLHostConfiguration> allIPConfigurations = interfaceConfigurations.get("AllIPs");
                    
                    if (specificIPConfigurations != null)
                    {
                        configurationsToCheck.addAll(specificIPConfigurations);
                    }
                    
                    if (allIPConfigurations != null)
                    {
                        configurationsToCheck.addAll(allIPConfigurations);
                    }
                }
            }
        }
        else
        {
            // check interfaces overlap, which means that checking all IPs on these interfaces
            // as well the all IPs on all interfaces, since they overlap with any specific IPs on these interfaces
            // we need to collect the configurations to check.
            
            // add AllInterface SSLHostConfigurations
            checkedInterfaces.add("0");
            // With checkedInterfaces [5] and an empty IP, the loop looks at 5 and 0 and collects B
            // and A; with [9] it collects only A.
            if (specificIP.length() < 1)
            {
                // add all configurations of the checked interfaces
                for (String interfaceID : checkedInterfaces)
                {
                    // new Integer parses the ID, so a non-numeric entry throws
                    // NumberFormatException. An interface with no configurations gets an empty
                    // map, so the inner loop does nothing.
                    HashMap<String, List<SSLHostConfiguration>> interfaceConfigurations = interfaceMap.get(new Integer(interfaceID));
                    if (interfaceConfigurations == null)
                    {
                        interfaceConfigurations = new HashMap<String, List<SSLHostConfiguration>>();
                    }
                    
                    for (String ip : interfaceConfigurations.keySet())
                    {
                        List<SSLHostConfiguration> specificIPConfigurations = interfaceConfigurations.get(ip);
                        if (specificIPConfigurations != null)
                        {
                            configurationsToCheck.addAll(specificIPConfigurations);
                        }
                    }
                }
            }
            else
            {
                // we add all IP and specific IP configurations of the interfaces
                for (String interfaceID : checkedInterfaces)
                {
                    // With [5] and specificIP S, B comes from 5 and A from 0, while a
                    // configuration on interface 5 with a different specific IP is skipped.
                    HashMap<String, List<SSLHostConfiguration>> interfaceConfigurations = interfaceMap.get(new Integer(interfaceID));
                    if (interfaceConfigurations == null)
                    {
                        interfaceConfigurations = new HashMap<String, List<SSLHostConfiguration>>();
                    }
                    
                    List<SSLHostConfiguration> specificIPConfigurations = interfaceConfigurations.get(specificIP);
                    List<SSLHostConfiguration> allIPConfigurations = interfaceConfigurations.get("AllIPs");
                    
                    if (specificIPConfigurations != null)
                    {
                        configurationsToCheck.addAll(specificIPConfigurations);
                    }
                    
                    if (allIPConfigurations != null)
                    {
                        configurationsToCheck.addAll(allIPConfigurations);
                    }
                }
            }
        }
        
        // Configurations whose type is neither PORT_TYPE_PORTS nor PORT_TYPE_DEFINED_LIST are
        // compared as empty port text.
        for (SSLHostConfiguration sslHostConfiguration : configurationsToCheck)
        {
            String ports = "";
            if (sslHostConfiguration.getPortType() == PORT_TYPE_PORTS)
            {
                ports = sslHostConfiguration.getPorts();
            }
            else if (sslHostConfiguration.getPortType() == PORT_TYPE_DEFINED_LIST)
            {
                // The port list is fetched now by primary key, not as of any date, and its short
                // items are the text compared.
                ports = PortListPeer.retrieveByPK(sslHostConfiguration.getPortListID(), con).getShortItems();
            }
            
            if (PortUtilities.isOverlap(ports, portList))
            {
                return true;
            }
        }
        
        return false;
    }
}
