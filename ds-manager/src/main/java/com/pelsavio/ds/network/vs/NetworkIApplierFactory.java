/*
 * Builds the network plugin's appliers and its security update parser. The connection type applier
 * is created first and is handed to the metadata and payload filter appliers, which read its TBUID
 * map. The payload filter applier is in turn handed to its own metadata applier, and the list
 * keeps that dependency order.
 */
package com.pelsavio.ds.network.vs;

import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.vs.PortListApplier;
import com.pelsavio.ds.network.NetworkPluginConstants;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.vs.IApplier;
import com.pelsavio.ds.platform.objects.vs.IApplierFactory;
import com.pelsavio.ds.platform.objects.vs.ISecurityUpdateParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class NetworkIApplierFactory implements IApplierFactory
{
    @Override
    public List<IApplier> getAppliers(IApplier portListApplier, Set<Integer> updateSecurityProfileIDsToAudit, Set<Integer> updateHostIDsToAudit, boolean licenseCheck,
            ILimitedContext context)
    {
        List<IApplier> returnList = new ArrayList<IApplier>();
        // When licenseCheck is false the appliers are always built; otherwise they are built only
        // if DPI updates are allowed, and an empty list is returned when they are not.
        if(!licenseCheck || ManagerGlobals.canUpdate(NetworkPluginConstants.DPI, context))
        {
            ConnectionTypeApplier connectionTypeApplier = new ConnectionTypeApplier(portListApplier, updateSecurityProfileIDsToAudit, updateHostIDsToAudit);
            ConnectionTypeMetadataApplier connectionTypeMetaDataApplier = new ConnectionTypeMetadataApplier(connectionTypeApplier);
            // The same port list applier and audit ID sets are shared with the connection type
            // applier, so both add to the same sets.
            PayloadFilter2Applier payloadFilter2Applier = new PayloadFilter2Applier((PortListApplier) portListApplier, connectionTypeApplier, updateSecurityProfileIDsToAudit, updateHostIDsToAudit);
            PayloadFilter2MetadataApplier payloadFilter2MetadataApplier = new PayloadFilter2MetadataApplier(payloadFilter2Applier);

            returnList.add(connectionTypeApplier);
            returnList.add(connectionTypeMetaDataApplier);
            returnList.add(payloadFilter2Applier);
            returnList.add(payloadFilter2MetadataApplier);
        }
        return returnList;
    }

    @Override
    public List<ISecurityUpdateParser> getParsers()
    {
        List<ISecurityUpdateParser> returnList = new ArrayList<ISecurityUpdateParser>();
        // The parser is returned whether or not the license check passes.
        returnList.add(new NetworkSecurityUpdateParser());
        return returnList;
    }
}
