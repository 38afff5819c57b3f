/*
 * Brings the connection types stored in the database in line with the ConnectionType elements of
 * an update document. loadDatabaseObjects must run first to fill connectionTypes, and parseNodes
 * must run before apply. apply creates a row for each TBUID not yet in TBUIDtoIDMap and rewrites a
 * known row when its Version differs or fullUpdate is set; database writes and audits happen only
 * when the context commits. Every TBUID seen is recorded, so deleteNonExistant can afterwards
 * remove rows whose TBUID is absent from the document. The added, updated and removed lists then
 * drive getRequireUpdateOn, which turns them into the host and security profile IDs that need an
 * update.
 */
package com.pelsavio.ds.network.vs;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.db.HostInterface;
import com.dranotix.manager.core.db.HostInterfacePeer;
import com.dranotix.manager.core.vs.ApplierDeleteNonExistantBaseImpl;
import com.dranotix.manager.core.vs.IApplierDeleteNonExistant;
import com.dranotix.manager.core.vs.PortListApplier;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.network.db.ConnectionType;
import com.pelsavio.ds.network.db.ConnectionTypeOverride;
import com.pelsavio.ds.network.db.ConnectionTypeOverridePeer;
import com.pelsavio.ds.network.db.ConnectionTypePeer;
import com.pelsavio.ds.network.db.HostConnectionType;
import com.pelsavio.ds.network.db.HostConnectionTypePeer;
import com.pelsavio.ds.network.db.HostInterfaceConnectionType;
import com.pelsavio.ds.network.db.HostInterfaceConnectionTypePeer;
import com.pelsavio.ds.network.db.SecurityProfileConnectionType;
import com.pelsavio.ds.network.db.SecurityProfileConnectionTypePeer;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.vs.ApplierContext;
import com.pelsavio.ds.platform.objects.vs.ChangeInformationSet;
import com.pelsavio.ds.platform.objects.vs.IApplier;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConnectionTypeApplier extends ApplierDeleteNonExistantBaseImpl implements IApplierDeleteNonExistant
{
    protected static final Log log = LogFactory.getLog(ConnectionTypeApplier.class);
    
    /**
     * These lists hold the types touched in this run, whether or not the run commits;
     * getRequireUpdateOn reads all three to collect the affected connection type IDs.
     */
    List<ConnectionType> added = new ArrayList<ConnectionType>();
    List<ConnectionType> updated = new ArrayList<ConnectionType>();
    List<ConnectionType> removed = new ArrayList<ConnectionType>();

    public static final String INFORMATION_KEY = "ConnectionTypeApplier";
    
    /**
     * Stays null until loadDatabaseObjects runs, and apply and deleteNonExistant both iterate it.
     * New types are appended on commit, so later name-clash checks in the same run also see them.
     */
    List<ConnectionType> connectionTypes = null;
    /**
     * Holds every TBUID in the document, unchanged types included; deleteNonExistant treats any
     * stored TBUID missing from this set as removed.
     */
    Set<String> connectionTypeTBUIDsPresent = new HashSet<String>();
    PortListApplier portListApplier = null;
    
    /**
     * Counts the nodes handled by the current apply and is reset at its start; it is a float
     * because it is passed to updateProgress alongside totalObjects.
     */
    float inspectedObjects = 0;

    /**
     * Both sets come from the caller and are shared with the payload filter applier;
     * deleteNonExistant adds to them through appendEffectedIDs.
     */
    Set<Integer> updateSecurityProfileIDsToAudit = null;
    Set<Integer> updateHostIDsToAudit = null;
    
    public ConnectionTypeApplier(IApplier portListApplier, Set<Integer> updateSecurityProfileIDsToAudit,
            Set<Integer> updateHostIDsToAudit)
    {
        super();
        this.updateSecurityProfileIDsToAudit = updateSecurityProfileIDsToAudit;
        this.updateHostIDsToAudit = updateHostIDsToAudit;
        // The argument is cast to PortListApplier, so any other IApplier implementation fails here
        // with a ClassCastException.
        this.portListApplier = (PortListApplier) portListApplier;
    }

    public void loadDatabaseObjects(TNConnection connection) throws SQLException
    {
        connectionTypes = ConnectionTypePeer.doSelect(new Criteria(), connection);
    }

    public void parseNodes(Document vsuXML) throws Exception
    {
        nodes = vsuXML.getElementsByTagName("ConnectionType");
    }
    
    /**
     * otherObjectsInspected offsets the progress position so it continues from earlier appliers.
     * For example, with 40 objects already inspected, the third node here reports 43 of
     * totalObjects.
     */
    public void apply(ApplierContext context, float totalObjects, float otherObjectsInspected, TNTransaction transaction) throws ValidationException, Exception
    {
        inspectedObjects = 0;
        for(int i = 0, nodesLength = nodes.getLength(); i < nodesLength; ++i)
        {
            ++inspectedObjects;
            Element e = (Element) nodes.item(i);
            String tbuid = getString(e, "TBUID");
            connectionTypeTBUIDsPresent.add(tbuid);
            context.updateProgress(inspectedObjects + otherObjectsInspected, totalObjects, new Resource(NetworkPluginConstants.NAMESPACE,
                    "all.vs.connectionType"), getString(e, "Name"));
            // TBUIDtoIDMap decides between creating and updating; a TBUID that repeats in the
            // document takes the update branch on its second occurrence.
            if (!TBUIDtoIDMap.containsKey(tbuid))
            {
                // this is a new one
                String name = getString(e, "Name");
                String portListTBUID = getString(e, "PortListTBUID");
                ConnectionType c = new ConnectionType();
                c.setTBUID(tbuid);
                c.setName(name);
                c.setTags(getString(e, "Tags"));
                c.setDescription(getString(e, "Description"));
                c.setDirection(getInt(e, "Direction"));
                c.setProtocol(getInt(e, "Protocol"));
                c.setPortType(getInt(e, "PortType"));
                c.setPorts(getString(e, "Ports"));
                c.setPortListID(null);
                // The port list is linked only when its TBUID is non-empty and the port list
                // applier has already mapped it; otherwise PortListID stays null.
                if ((portListTBUID.length() > 0) && (portListApplier.getTBUIDtoIDMap().containsKey(portListTBUID)))
                    c.setPortListID((Integer) portListApplier.getTBUIDtoIDMap().get(portListTBUID));
                c.setIcmpType1(getInt(e, "IcmpType1"));
                c.setIcmpType2(getInt(e, "IcmpType2"));
                c.setVersion(getString(e, "Version"));
                c.setType(getInt(e, "Type"));
                // Documents of scheme below 2 carry no engine fields, so those fields are set to
                // empty strings instead of being read; GDL needs scheme 3 or higher.
                if (context.getInfo().getScheme() >= 2)
                {
                    c.setRawEngineXML(getString(e, "EngineXML"));
                    c.setVirtualPortName(getString(e, "VirtualPortName")); 
                    c.setCategory(getString(e, "Category")); 
                    c.setMinimumAgentVersion(getString(e, "MinimumAgentVersion")); 
                } else {
                    c.setRawEngineXML("");
                    c.setVirtualPortName(""); 
                    c.setCategory(""); 
                    c.setMinimumAgentVersion(""); 
                }
                if (context.getInfo().getScheme() >= 3)
                {
                    c.setRawGDL(getString(e, "GDL"));
                } else {
                    c.setRawGDL("");
                }
                if (context.isCommit())
                {
                    // Before the new type is saved, any stored type with the same name is renamed
                    // to a unique name built from "*" plus its old name. For example, an existing
                    // "HTTP" becomes a name derived from "*HTTP", so the incoming type can keep
                    // "HTTP".
                    for(ConnectionType ct : connectionTypes)
                    {
                        if(ct.getName().equals(name))
                        {
                            ct.setName(ConnectionTypePeer.getUniqueName("*" + ct.getName(), transaction));
                            ct.save(transaction);
                            ct.auditUpdated(transaction);
                        }
                    }
                    c.save(transaction);
                    c.auditCreated(transaction);
                    connectionTypes.add(c);
                }
                
                // The maps are filled even when the run does not commit, so later nodes and
                // dependent appliers can resolve this TBUID; without a save, the ID is whatever
                // the unsaved object reports.
                TBUIDtoIDMap.put(tbuid, c.getConnectionTypeID());
                TBUIDtoObjMap.put(tbuid, c);
                
                
                added.add(c);
                context.getInfo().getApplierInformationSet(INFORMATION_KEY).added.add(c);
            } else
            {
                String version = getString(e, "Version");
                String name =  getString(e, "Name");
                ConnectionType original = (ConnectionType) TBUIDtoObjMap.get(tbuid);
                // Computed before setName overwrites the stored name; the rename check further
                // down depends on it.
                boolean nameDifferent = !original.getName().equals(name);
                // ConnectionType exists in DB already
                if ((original.getVersion().equals(version) == false) || fullUpdate)
                {
                    int portType = getInt(e, "PortType");
                    String ports = getString(e, "Ports");
                    String portListTBUID = getString(e, "PortListTBUID");
                    // Force update
                    original.setName(name);
                    original.setTags(getString(e, "Tags"));
                    original.setDescription(getString(e, "Description"));
                    original.setDirection(getInt(e, "Direction"));
                    original.setProtocol(getInt(e, "Protocol"));
                    Integer portListID =  null;
                    if ((portListTBUID.length() > 0) && (portListApplier.getTBUIDtoIDMap().containsKey(portListTBUID)))
                        portListID = (Integer) portListApplier.getTBUIDtoIDMap().get(portListTBUID);
                    
                    // The port fields are replaced only when the settings trust user edits and the
                    // stored object is not marked user-edited. Otherwise local port changes
                    // survive even a version change, while all other fields are overwritten.
                    // ObjectUtils.equals also compares a null PortListID correctly on either side.
                    if ((original.getPortType() != portType) || (!original.getPorts().equals(ports)) ||
                            (!ObjectUtils.equals(original.getPortListID(), portListID)))
                    {
                        log.debug("Connection Type " + name + " has different ports. Attempting to update if the user has not altered this object.");
                        if (applierSystemSettings.getTrustUserEdited() && !original.getUserEdited())
                        {
                            log.debug("The connection type hasn't been updated by the user, altering ports");
                            original.setPortType(portType);
                            original.setPorts(ports);
                            original.setPortListID(portListID);
                        }
                    }
                    original.setIcmpType1(getInt(e, "IcmpType1"));
                    original.setIcmpType2(getInt(e, "IcmpType2"));
                    original.setVersion(version);
                    original.setType(getInt(e, "Type"));
                    if (context.getInfo().getScheme() >= 2)
                    {
                        original.setRawEngineXML(getString(e, "EngineXML"));
                        original.setVirtualPortName(getString(e, "VirtualPortName")); 
                        original.setCategory(getString(e, "Category")); 
                        original.setMinimumAgentVersion(getString(e, "MinimumAgentVersion")); 
                    } else {
                        original.setRawEngineXML("");
                        original.setVirtualPortName(""); 
                        original.setCategory(""); 
                        original.setMinimumAgentVersion(""); 
                    }
                    if (context.getInfo().getScheme() >= 3)
                    {
                        original.setRawGDL(getString(e, "GDL"));
                    } else {
                        original.setRawGDL("");
                    }
                    // A clash is possible only when the name changed. The ID comparison keeps the
                    // object being updated from renaming itself.
                    if(nameDifferent && context.isCommit())
                    {
                        for(ConnectionType ct : connectionTypes)
                        {
                            if(ct.getName().equals(name) && !ct.getConnectionTypeID().equals(original.getConnectionTypeID()))
                            {
                                ct.setName(ConnectionTypePeer.getUniqueName("*" + ct.getName(), transaction));
                                ct.save(transaction);
                                ct.auditUpdated(transaction);
                            }
                        }
                    }
                    if (context.isCommit())
                    {
                        original.save(transaction);
                        original.auditUpdated(transaction);
                    }
                    updated.add(original);
                    context.getInfo().getApplierInformationSet(INFORMATION_KEY).updated.add(original);
                } else
                {
                    // ConnectionType is the same
                    if (context.isCommit())
                    {
                        // Just make sure the Engine XML is up to date.
                        String oldXML = original.getRawEngineXML();
                        // When the versions match, only EngineXML is refreshed, and it is read
                        // whatever the scheme. That save is not audited, and the type is not
                        // counted as updated.
                        String newXML = getString(e, "EngineXML");
                        if (!oldXML.equals(newXML))
                        {
                            original.setRawEngineXML(newXML);
                            original.save(transaction);
                        }
                    }
                    
                }
                
            }
        }
    }
    
    /**
     * Only stored types with a non-empty TBUID are considered, so types without one are never
     * deleted here. Each deletion runs on its own connection from the context, not on the apply
     * transaction, and that connection is closed in the finally block. In a run that does not
     * commit, a missing type is still reported as removed but left in the database. A failed
     * deletion is logged and skipped, and that type is not added to removed.
     */
    public void deleteNonExistant(ApplierContext applierContext)
    {
        Context context = applierContext.getContext();
        if(log.isDebugEnabled())
            log.debug("Deleting Non-Existant Connection Types");
        for(ConnectionType o : connectionTypes)
        {
            String tbuid = o.getTBUID();
            if (tbuid.length() > 0)
            {
                if (connectionTypeTBUIDsPresent.contains(tbuid) == false)
                    try
                    {
                        if(applierContext.isCommit())
                        {
                            if(log.isDebugEnabled())
                                log.debug("Delete connection type from rollback: " + o.getName());
                            TNConnection con = null;
                            try
                            {
                                con = context.beginConnection();
                                o.auditDeleted(con);
                                // The IDs returned by deleteObjectAndAllReferences are merged into
                                // the shared audit sets for security profiles and hosts.
                                this.appendEffectedIDs(o.deleteObjectAndAllReferences(tbuid, applierContext.isCommit(), con), 
                                        updateSecurityProfileIDsToAudit,
                                        updateHostIDsToAudit);
                            }
                            finally
                            {
                                context.close(con);
                            }
                        }
                        removed.add(o);
                        applierContext.getInfo().getApplierInformationSet(INFORMATION_KEY).removed.add(o);
                    } catch (Exception ex)
                    {
                        // The connection type could not be deleted; log it and continue
                        log.warn("Unable to delete connection type with tbuid '" + tbuid + "': " + ex.getMessage());
                        if(log.isDebugEnabled())
                            log.debug("Unable to delete connection type, stack trace.", ex);
                    }
            }
        }
    }

    /**
     * Returns the number of nodes handled by the last apply, which is zero before any apply has
     * run.
     */
    public float getInspectedObjectsCount()
    {
        return inspectedObjects;
    }
    
    public Set<String> getTBUIDsPresent()
    {
        return connectionTypeTBUIDsPresent;
    }
    
    public List<ConnectionType> getAllObjects()
    {
        return connectionTypes;
    }

    @Override
    public ChangeInformationSet getEmptyChangeInformationSet(ILimitedContext context)
    {
        return new ChangeInformationSet(new Resource(NetworkPluginConstants.NAMESPACE, "all.objects.ConnectionType"));
    }

    @Override
    public String getChangeInformationKey()
    {
        return INFORMATION_KEY;
    }

    /**
     * Collects the IDs of added, removed and updated types, plus the IDs of types that reference a
     * new or updated port list. It then finds the hosts and security profiles that use those types
     * directly, through a host interface, or through an override that references a changed port
     * list.
     */
    @Override
    public IApplier.RequireUpdateOnReturnData getRequireUpdateOn(TNConnection connection) throws Exception {
        IApplier.RequireUpdateOnReturnData returnData = new IApplier.RequireUpdateOnReturnData();

        Set<Integer> connectionTypeIDs = new HashSet<Integer>();
        for(ConnectionType connectionType : added)
            connectionTypeIDs.add(connectionType.getConnectionTypeID());
        for(ConnectionType connectionType : removed)
            connectionTypeIDs.add(connectionType.getConnectionTypeID());
        for(ConnectionType connectionType : updated)
            connectionTypeIDs.add(connectionType.getConnectionTypeID());
        
        Set<Integer> hostInterfaceIDs = new HashSet<Integer>();
        
        // A single Criteria object is reused, and it is cleared before each query so that
        // conditions from the previous query do not carry over.
        Criteria criteria = new Criteria();
        Set<Integer> newAndUpdatedPortListIDs = portListApplier.getNewAndUpdatedPortListIDs();
        // Each query is skipped when its ID set is empty, so no IN clause is ever built from an
        // empty array.
        if(newAndUpdatedPortListIDs.size() > 0)
        {
            criteria.clear();
            criteria.where("PortListID", Where.IN, Types.INTEGER, newAndUpdatedPortListIDs.toArray());
            criteria.addPropertyToPopulate("ConnectionTypeID");
            for(ConnectionType obj : ConnectionTypePeer.doSelect(criteria, connection))
                connectionTypeIDs.add(obj.getConnectionTypeID());
        }

        // Hosts are found both directly and through host interfaces; the interface IDs are
        // resolved to their hosts in the last step.
        if(connectionTypeIDs.size() > 0)
        {
            criteria.clear();
            criteria.where("ConnectionTypeID", Where.IN, Types.INTEGER, connectionTypeIDs.toArray());
            criteria.addPropertyToPopulate("HostID");
            for(HostConnectionType obj : HostConnectionTypePeer.doSelect(criteria, connection))
                returnData.hostIDs.add(obj.getHostID());
    
            criteria.clear();
            criteria.where("ConnectionTypeID", Where.IN, Types.INTEGER, connectionTypeIDs.toArray());
            criteria.addPropertyToPopulate("HostInterfaceID");
            for(HostInterfaceConnectionType obj : HostInterfaceConnectionTypePeer.doSelect(criteria, connection))
                hostInterfaceIDs.add(obj.getHostInterfaceID());
    
            criteria.clear();
            criteria.where("ConnectionTypeID", Where.IN, Types.INTEGER, connectionTypeIDs.toArray());
            criteria.addPropertyToPopulate("SecurityProfileID");
            for(SecurityProfileConnectionType obj : SecurityProfileConnectionTypePeer.doSelect(criteria, connection))
                returnData.securityProfileIDs.add(obj.getSecurityProfileID());
        }
        
        // An override that points at a changed port list affects its host or its security profile;
        // either ID may be null, so each is checked separately.
        if(newAndUpdatedPortListIDs.size() > 0)
        {
            criteria.clear();
            criteria.where("PortListID", Where.IN, Types.INTEGER, newAndUpdatedPortListIDs.toArray());
            criteria.addPropertiesToPopulate(new String[] { "HostID", "SecurityProfileID" });
            for(ConnectionTypeOverride obj : ConnectionTypeOverridePeer.doSelect(criteria, connection))
            {
                if(obj.getHostID() != null)
                    returnData.hostIDs.add(obj.getHostID());
                if(obj.getSecurityProfileID() != null)
                    returnData.securityProfileIDs.add(obj.getSecurityProfileID());
            }
        }

        // Maps each affected interface to the host that owns it and adds that host.
        if(hostInterfaceIDs.size() > 0)
        {
            criteria.clear();
            criteria.where("HostInterfaceID", Where.IN, Types.INTEGER, hostInterfaceIDs.toArray());
            criteria.addPropertyToPopulate("HostID");
            for(HostInterface obj : HostInterfacePeer.doSelect(criteria, connection))
                returnData.hostIDs.add(obj.getHostID());
        }
        
        return returnData;
    }
}
