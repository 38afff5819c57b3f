package com.dranotix.manager.core.vs;

import com.dranotix.manager.core.db.PortList;
import com.dranotix.manager.core.db.PortListPeer;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.platform.objects.CoreNamespace;
import com.pelsavio.ds.platform.objects.Resource;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Applies the port lists of a security update (PortList elements), by TBUID. It runs first: the
 * module appliers link their rules to port lists through its TBUID map. Port lists an
 * administrator changed since are left as they are: as in the other appliers, a list is
 * overwritten only when the administrator's edits are trusted (vsuTrustUserEdited) and its
 * UserEdited flag is off.
 */
public class PortListApplier extends ApplierBaseImpl implements IApplier
{
    public static final String INFORMATION_KEY = "PortListApplier";

    private List<PortList> portLists = new ArrayList<PortList>();
    private final Set<Integer> newAndUpdatedPortListIDs = new HashSet<Integer>();
    private final List<PortList> added = new ArrayList<PortList>();
    private final List<PortList> updated = new ArrayList<PortList>();
    private float inspectedObjects = 0;

    @Override
    public void loadDatabaseObjects(TNConnection connection) throws SQLException
    {
        portLists = PortListPeer.doSelect(new Criteria(), connection);
    }

    @Override
    public void parseNodes(Document vsuXML) throws Exception
    {
        nodes = vsuXML.getElementsByTagName("PortList");
    }

    @Override
    public void apply(ApplierContext context, float totalObjects, float otherObjectsInspected, TNTransaction transaction)
        throws Exception
    {
        inspectedObjects = 0;
        for (int i = 0, n = nodes.getLength(); i < n; i++)
        {
            ++inspectedObjects;
            Element e = (Element) nodes.item(i);
            String tbuid = getString(e, "TBUID");
            String version = getString(e, "Version");
            context.updateProgress(inspectedObjects + otherObjectsInspected, totalObjects,
                    new Resource(CoreNamespace.CNS, "all.vs.portList"), getString(e, "Name"));
            PortList portList;
            if (!TBUIDtoIDMap.containsKey(tbuid))
            {
                portList = new PortList();
                portList.setTBUID(tbuid);
                added.add(portList);
                context.getInfo().getApplierInformationSet(INFORMATION_KEY).added.add(portList);
            }
            else
            {
                portList = (PortList) TBUIDtoObjMap.get(tbuid);
                if ((portList.getVersion().equals(version) && !fullUpdate)
                        || !applierSystemSettings.getTrustUserEdited() || Boolean.TRUE.equals(portList.getUserEdited()))
                {
                    continue;
                }
                updated.add(portList);
                context.getInfo().getApplierInformationSet(INFORMATION_KEY).updated.add(portList);
            }
            portList.setName(getString(e, "Name"));
            portList.setDescription(getString(e, "Description"));
            portList.setItems(getString(e, "Items"));
            portList.setVersion(version);
            if (context.isCommit())
            {
                portList.save(transaction);
                newAndUpdatedPortListIDs.add(portList.getPortListID());
            }
            TBUIDtoIDMap.put(tbuid, portList.getPortListID());
            TBUIDtoObjMap.put(tbuid, portList);
        }
    }

    /** The port lists this update created or changed (after a commit). */
    public Set<Integer> getNewAndUpdatedPortListIDs()
    {
        return newAndUpdatedPortListIDs;
    }

    @Override
    public float getInspectedObjectsCount()
    {
        return inspectedObjects;
    }

    @Override
    public List<PortList> getAllObjects()
    {
        return portLists;
    }

    @Override
    public ChangeInformationSet getEmptyChangeInformationSet(ILimitedContext context)
    {
        return new ChangeInformationSet(new Resource(CoreNamespace.CNS, "all.objects.PortList"));
    }

    @Override
    public String getChangeInformationKey()
    {
        return INFORMATION_KEY;
    }

    /** Port lists are sent to agents as part of the rules that use them; those appliers say which computers need an update. */
    @Override
    public IApplier.RequireUpdateOnReturnData getRequireUpdateOn(TNConnection connection) throws Exception
    {
        return new IApplier.RequireUpdateOnReturnData();
    }
}
