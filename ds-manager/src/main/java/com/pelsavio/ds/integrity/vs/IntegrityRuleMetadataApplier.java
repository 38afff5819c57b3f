/*
 * Applies the IntegrityRuleMetadata entries of an update document to the database, keyed by TBUID
 * through the TBUIDtoIDMap and TBUIDtoObjMap inherited from ApplierBaseImpl. parseNodes must run
 * before apply, because apply iterates the elements that parseNodes collected. apply creates rows
 * for unknown TBUIDs and updates known rows that are not user-editable. An update skips a row
 * whose version is unchanged unless fullUpdate is set. Each row's rule link is resolved through
 * the TBUID map of the IntegrityRuleApplier given to the constructor, so that applier's map must
 * already hold the rules.
 */
package com.pelsavio.ds.integrity.vs;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.vs.ApplierBaseImpl;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadata;
import com.pelsavio.ds.integrity.db.IntegrityRuleMetadataPeer;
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

public class IntegrityRuleMetadataApplier extends ApplierBaseImpl implements IApplier {

    /**
     * Every stored metadata row as loaded by loadDatabaseObjects, returned as-is by getAllObjects;
     * null until loading has run.
     */
    List<IntegrityRuleMetadata> integrityRuleMetadatas = null;
    IntegrityRuleApplier integrityRuleApplier = null;

    public IntegrityRuleMetadataApplier(IntegrityRuleApplier integrityRuleApplier) {
        this.integrityRuleApplier = integrityRuleApplier;
    }

    public void loadDatabaseObjects(TNConnection tc) throws SQLException {
        // loads the whole list
        integrityRuleMetadatas = IntegrityRuleMetadataPeer.doSelect(new Criteria(), tc);
    }

    public void parseNodes(Document vsuXML) throws Exception {
        // Matches elements with this tag at any depth of the document, not only direct children of
        // the root.
        nodes = vsuXML.getElementsByTagName("IntegrityRuleMetadata");
    }

    public float getNodeCount() {
        return 0;
    }

    public void apply(ApplierContext context, float intervalPercentage, float previousInspections,
            TNTransaction tn) throws ValidationException, Exception {
        for (int i = 0, e = nodes.getLength(); i < e; i++) {
            Element node = (Element) nodes.item(i);
            String tbuid = getString(node, "TBUID");

            // Example: an unknown TBUID creates a row; a known TBUID with UserEditable false is
            // updated; a known TBUID with UserEditable true is left untouched.
            if (!TBUIDtoIDMap.containsKey(tbuid)) {
                createOrUpdate(context, node, Mode.CREATE, tn);
            } else { // if editable, we'll leave it alone
                if (!getBool(node, "UserEditable"))
                    createOrUpdate(context, node, Mode.UPDATE, tn);
            }
        }
    }

    private void createOrUpdate(ApplierContext context, Element node, Mode mode,
            TNTransaction tn) throws Exception {
        String tbuid = getString(node, "TBUID");
        String version = getString(node, "Version");
        String integrityRuleTBUID = getString(node, "IntegrityRuleTBUID");

        IntegrityRuleMetadata irm = null;
        if (Mode.CREATE.equals(mode)) {
            irm = new IntegrityRuleMetadata();
            irm.setTBUID(tbuid);
        } else {
            // Needs an object in TBUIDtoObjMap for every key in TBUIDtoIDMap, since the version
            // check below dereferences it.
            irm = (IntegrityRuleMetadata)TBUIDtoObjMap.get(tbuid);
            // early exit when up to date, unless a full update is requested
            if (irm.getVersion().equals(version) && !fullUpdate)
                return;
        }
        irm.setVersion(version);

        // Cleared first so that a blank or unresolvable IntegrityRuleTBUID removes any earlier
        // rule link instead of keeping it.
        irm.setIntegrityRuleID(null);
        if (integrityRuleTBUID.length() > 0 &&
                integrityRuleApplier.getTBUIDtoIDMap().containsKey(integrityRuleTBUID))
            irm.setIntegrityRuleID((Integer)integrityRuleApplier.
                    getTBUIDtoIDMap().get(integrityRuleTBUID));
        irm.setName(getString(node, "Name"));
        irm.setValue(getString(node, "Value"));
        irm.setUserEditable(getBool(node, "UserEditable"));

        // Without commit the fields change only on the in-memory object and nothing is written
        // through tn.
        if (context.isCommit())
            irm.save(tn);

        // Registering the new object makes a later node with the same TBUID in this document take
        // the update branch instead of creating a second row; the ID is read after the save.
        if (Mode.CREATE.equals(mode)) {
            TBUIDtoIDMap.put(tbuid, irm.getIntegrityRuleMetadataID());
            TBUIDtoObjMap.put(tbuid, irm);
        }
    }

    public float getInspectedObjectsCount() {
        return 0;
    }

    public List<IntegrityRuleMetadata> getAllObjects() {
        return integrityRuleMetadatas;
    }

    public ChangeInformationSet getEmptyChangeInformationSet(ILimitedContext context) {
        return null;
    }

    public String getChangeInformationKey() {
        return null;
    }

    public RequireUpdateOnReturnData getRequireUpdateOn(TNConnection tc) throws Exception {
        return null;
    }
}
