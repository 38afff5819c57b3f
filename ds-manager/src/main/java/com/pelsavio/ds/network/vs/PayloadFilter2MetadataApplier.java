/*
 * Applies the PayloadFilter2Metadata elements of a network security update, keyed by TBUID, either
 * creating new metadata records or updating existing ones. The expected order is
 * loadDatabaseObjects, then parseNodes, then apply. apply uses the inherited nodes, TBUID maps and
 * fullUpdate flag, and it links each record to its payload filter through the TBUID-to-ID map of
 * the PayloadFilter2Applier passed to the constructor. A link resolves only for filter TBUIDs
 * already in that map. Records are saved only when the context is in commit mode. The progress
 * methods report zero, and the change information methods return null.
 */
package com.pelsavio.ds.network.vs;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.vs.ApplierBaseImpl;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.network.db.PayloadFilter2Metadata;
import com.pelsavio.ds.network.db.PayloadFilter2MetadataPeer;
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

/**
 * Applier for the PayloadFilter2Metadata elements of a Network security update.
 */
public class PayloadFilter2MetadataApplier extends ApplierBaseImpl implements IApplier {
    /**
     * Holds every stored metadata row after loadDatabaseObjects and is returned by getAllObjects;
     * it is null before loading.
     */
    List<PayloadFilter2Metadata> payloadFilter2Metadatas = null;

    /**
     * Supplies the filter TBUID-to-ID map used to fill each record's PayloadFilter2ID.
     */
    PayloadFilter2Applier payloadFilter2Applier = null;

    public PayloadFilter2MetadataApplier(PayloadFilter2Applier payloadFilter2Applier) {
        this.payloadFilter2Applier = payloadFilter2Applier;
    }

    /**
     * load the payload filter2 metadata.
     * 
     * 
     * @param con
     *            the TNConnection
     */
    public void loadDatabaseObjects(TNConnection con) throws SQLException {
        // An empty Criteria selects every metadata row.
        payloadFilter2Metadatas = PayloadFilter2MetadataPeer.doSelect(new Criteria(), con);
    }

    /**
     * Links the nodes found in the document to the correct list
     * 
     * 
     * @param vsuXML
     *            the Document
     */
    public void parseNodes(Document vsuXML) throws Exception {
        // The result is kept in the inherited nodes field, which apply iterates, so this must run
        // before apply.
        nodes = vsuXML.getElementsByTagName("PayloadFilter2Metadata");
    }

    /**
     * total number of objects that need to be processed
     * 
     * 
     * @return a float object
     */
    public float getNodeCount() {
        // Returning zero gives this applier no share of the overall progress.
        return 0.0f;
    }

    /**
     * applies all elements to the system, this actual workhorse of appliers.
     * 
     * 
     * @param context
     *            the ApplierContext
     * @param transaction
     *            the TNTransaction
     */
    public void apply(ApplierContext context, float percentagePerObject, float totalInspectedPercentage, TNTransaction transaction) throws ValidationException,
            Exception {
        int nodesLength = nodes.getLength();
        for (int ii = 0; ii < nodesLength; ii++) {
            Element element = (Element) nodes.item(ii);
            String tbuid = getString(element, "TBUID");
            // A TBUID not yet in the inherited map is treated as a new record; any other TBUID
            // goes to the update branch.
            if (!TBUIDtoIDMap.containsKey(tbuid)) {
                String version = getString(element, "Version");
                String payloadFilter2TBUID = getString(element, "PayloadFilter2TBUID");

                PayloadFilter2Metadata payloadFilter2Metadata = new PayloadFilter2Metadata();
                payloadFilter2Metadata.setTBUID(tbuid);
                payloadFilter2Metadata.setVersion(version);
                // The filter link is cleared first and is set only when the element's filter TBUID
                // is non-empty and known to the filter applier.
                payloadFilter2Metadata.setPayloadFilter2ID(null);
                if (payloadFilter2TBUID.length() > 0 && payloadFilter2Applier.getTBUIDtoIDMap().containsKey(payloadFilter2TBUID)) {
                    payloadFilter2Metadata.setPayloadFilter2ID((Integer) payloadFilter2Applier.getTBUIDtoIDMap().get(payloadFilter2TBUID));
                }
                payloadFilter2Metadata.setName(getString(element, "Name"));
                payloadFilter2Metadata.setValue(getString(element, "Value"));
                payloadFilter2Metadata.setUserEditable(getBool(element, "UserEditable"));

                // Without commit mode the record is built but not saved.
                if (context.isCommit()) {
                    payloadFilter2Metadata.save(transaction);
                }

                // Both maps are updated even when nothing is saved, so a repeated TBUID later in
                // the same document takes the update branch.
                TBUIDtoIDMap.put(tbuid, payloadFilter2Metadata.getPayloadFilter2MetadataID());
                TBUIDtoObjMap.put(tbuid, payloadFilter2Metadata);
            } else {
                // check version before updating
                boolean userEditable = getBool(element, "UserEditable");
                // The UserEditable flag is read from the incoming element; when it is true, the
                // stored record is left unchanged.
                if (!userEditable) {
                    String version = getString(element, "Version");
                    PayloadFilter2Metadata original = (PayloadFilter2Metadata) TBUIDtoObjMap.get(tbuid);
                    // For example, with a stored version "2" and an incoming version "2", nothing
                    // changes unless fullUpdate is set, while an incoming "3" rewrites the record.
                    if (!original.getVersion().equals(version) || fullUpdate) {
                        String payloadFilter2TBUID = getString(element, "PayloadFilter2TBUID");
                        original.setVersion(version);
                        // Clearing before relinking means a filter TBUID that no longer resolves
                        // leaves the record unlinked.
                        original.setPayloadFilter2ID(null);
                        if (payloadFilter2TBUID.length() > 0 && payloadFilter2Applier.getTBUIDtoIDMap().containsKey(payloadFilter2TBUID)) {
                            original.setPayloadFilter2ID((Integer) payloadFilter2Applier.getTBUIDtoIDMap().get(payloadFilter2TBUID));
                        }
                        original.setName(getString(element, "Name"));
                        original.setValue(getString(element, "Value"));
                        original.setUserEditable(userEditable);

                        if (context.isCommit()) {
                            original.save(transaction);
                        }
                    }
                }
            }
            // This runs for every element, including those skipped above, and retries the filter
            // link on any record that still has none. For example, a record stored earlier without
            // a link is linked and saved once its filter TBUID appears in the filter applier's
            // map.
            PayloadFilter2Metadata original = (PayloadFilter2Metadata) TBUIDtoObjMap.get(tbuid);
            if (original.getPayloadFilter2ID() == null) {
                String payloadFilter2TBUID = getString(element, "PayloadFilter2TBUID");
                if (payloadFilter2TBUID.length() > 0 && payloadFilter2Applier.getTBUIDtoIDMap().containsKey(payloadFilter2TBUID)) {
                    original.setPayloadFilter2ID((Integer) payloadFilter2Applier.getTBUIDtoIDMap().get(payloadFilter2TBUID));
                    if (context.isCommit()) {
                        original.save(transaction);
                    }
                }
            }
        }
    }

    /**
     * Gets the inspectedObjectsCount attribute of the PayloadFilter2MetadataApplier object
     * 
     * @return a float
     */
    public float getInspectedObjectsCount() {
        // Zero inspected objects are reported, in line with getNodeCount.
        return 0.0f;
    }

    /**
     * Returns the rows from loadDatabaseObjects, or null if they have not been loaded.
     */
    public List<PayloadFilter2Metadata> getAllObjects() {
        return payloadFilter2Metadatas;
    }

    /**
     * Returns null, so this applier supplies no update-on-return data.
     */
    public RequireUpdateOnReturnData getRequireUpdateOn(TNConnection dbCon) throws Exception {
        return null;
    }

    /**
     * No change information set is kept for this applier.
     * 
     * @param limitedContext
     *            the limited context container
     * 
     * @return always null
     */
    public ChangeInformationSet getEmptyChangeInformationSet(ILimitedContext limitedContext) {
        // not saving change information set
        return null;
    }

    public String getChangeInformationKey() {
        // not saving change information set
        return null;

    }
}
