/*
 * Brings ConnectionTypeMetadata rows in line with the document and links each row to a connection
 * type through the TBUID map of the given ConnectionTypeApplier, so that applier's apply must run
 * first. An unknown TBUID creates a row. A known one is rewritten only when the document marks it
 * as not user-editable and either its Version differs or fullUpdate is set. Saves happen only on
 * commit and are not audited. The applier adds nothing to progress counts, change information or
 * require-update data.
 */
package com.pelsavio.ds.network.vs;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.vs.ApplierBaseImpl;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.network.db.ConnectionTypeMetadata;
import com.pelsavio.ds.network.db.ConnectionTypeMetadataPeer;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.vs.ApplierContext;
import com.pelsavio.ds.platform.objects.vs.ChangeInformationSet;
import com.pelsavio.ds.platform.objects.vs.IApplier;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ConnectionTypeMetadataApplier extends ApplierBaseImpl implements IApplier
{
    /**
     * Stays null until loadDatabaseObjects runs.
     */
    List<ConnectionTypeMetadata> connectionTypeMetadatas = null;
    ConnectionTypeApplier connectionTypeApplier = null;


    public ConnectionTypeMetadataApplier(ConnectionTypeApplier connectionTypeApplier)
    {
        super();
        this.connectionTypeApplier = connectionTypeApplier;
    }


    public void loadDatabaseObjects(TNConnection connection) throws SQLException
    {
        connectionTypeMetadatas = ConnectionTypeMetadataPeer.doSelect(new Criteria(), connection);
    }

    public void parseNodes(Document vsuXML) throws Exception
    {
        nodes = vsuXML.getElementsByTagName("ConnectionTypeMetadata");
    }

    /**
     * Returning zero keeps metadata nodes out of the totalObjects used for progress.
     */
    @Override
    public float getNodeCount()
    {
        return 0;
    }
    
    public void apply(ApplierContext context, float totalObjects, float otherObjectsInspected, TNTransaction transaction) throws ValidationException, Exception
    {
        for(int i = 0, nodesLength = nodes.getLength(); i < nodesLength; ++i)
        {
            Element e = (Element) nodes.item(i);
            String tbuid = getString(e, "TBUID");
            if(!TBUIDtoIDMap.containsKey(tbuid))
            {
                String version = getString(e, "Version");
                String connectionTypeTBUID = getString(e, "ConnectionTypeTBUID");
                ConnectionTypeMetadata p = new ConnectionTypeMetadata();
                p.setTBUID(tbuid);
                p.setVersion(version);
                p.setConnectionTypeID(null);
                // When the connection type TBUID is empty or not mapped, the link stays null.
                if ((connectionTypeTBUID.length() > 0) && (connectionTypeApplier.getTBUIDtoIDMap().containsKey(connectionTypeTBUID)))
                    p.setConnectionTypeID((Integer) connectionTypeApplier.getTBUIDtoIDMap().get(connectionTypeTBUID));
                p.setName(getString(e, "Name"));
                p.setValue(getString(e, "Value"));
                p.setUserEditable(getBool(e, "UserEditable"));
                if (context.isCommit())
                    p.save(transaction);
                TBUIDtoIDMap.put(tbuid, p.getConnectionTypeMetadataID());
                TBUIDtoObjMap.put(tbuid, p);
            } else
            {
                // metadata exists in DB already
                boolean userEditable = getBool(e, "UserEditable");
                // The decision uses the UserEditable flag from the document, not the stored row,
                // so a row stored as editable is still overwritten when the document says false.
                if (!userEditable)
                {
                    // only metadata that is not user editable gets updated
                    String version = getString(e, "Version");
                    ConnectionTypeMetadata original = (ConnectionTypeMetadata) TBUIDtoObjMap.get(tbuid);
                    if ((original.getVersion().equals(version) == false) || fullUpdate)
                    {
                        String connectionTypeTBUID = getString(e, "ConnectionTypeTBUID");
                        // Force update
                        original.setVersion(version);
                        // The link is cleared first, so a connection type TBUID that no longer
                        // resolves leaves the row unlinked rather than keeping the old link.
                        original.setConnectionTypeID(null);
                        if ((connectionTypeTBUID.length() > 0) && (connectionTypeApplier.getTBUIDtoIDMap().containsKey(connectionTypeTBUID)))
                            original.setConnectionTypeID((Integer) connectionTypeApplier.getTBUIDtoIDMap().get(connectionTypeTBUID));
                        original.setName(getString(e, "Name"));
                        original.setValue(getString(e, "Value"));
                        original.setUserEditable(userEditable);
                        if (context.isCommit())
                            original.save(transaction);
                    }
                }
            }
        }
    }


    public float getInspectedObjectsCount()
    {
        return 0;
    }


    @Override
    public List<ConnectionTypeMetadata> getAllObjects()
    {
        return connectionTypeMetadatas;
    }

    /**
     * Null here and from getChangeInformationKey means this applier records no change information.
     */
    @Override
    public ChangeInformationSet getEmptyChangeInformationSet(ILimitedContext context)
    {
        return null;
    }

    @Override
    public String getChangeInformationKey()
    {
        return null;
    }

    @Override
    public IApplier.RequireUpdateOnReturnData getRequireUpdateOn(TNConnection connection) throws Exception
    {
        return new IApplier.RequireUpdateOnReturnData();
    }
}
