/*
 * Applies the LogInspectionRuleMetadata elements of an update document, linking each one to its
 * parent rule through the TBUID-to-ID map of the given LogInspectionRuleApplier, so that applier
 * must run apply first. An unknown TBUID creates a record. A known TBUID is updated only when the
 * incoming element is not marked UserEditable and either its version differs or a full update is
 * requested. It reports no progress count, no change information and no required updates.
 */
package com.pelsavio.ds.loginspection.vs;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.vs.ApplierBaseImpl;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataPeer;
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

public class LogInspectionRuleMetadataApplier extends ApplierBaseImpl implements IApplier{
    
    List<LogInspectionRuleMetadata> logInspectionRuleMetadatas = null;
    /**
     * The rule applier whose TBUID-to-ID map resolves the parent rule of each metadata record.
     */
    LogInspectionRuleApplier logInspectionRuleApplier = null;
    
    public LogInspectionRuleMetadataApplier(LogInspectionRuleApplier logInspectionRuleApplier) {
        super();
        this.logInspectionRuleApplier = logInspectionRuleApplier;
    }
    
    public void loadDatabaseObjects(TNConnection connection) throws SQLException {
        logInspectionRuleMetadatas = LogInspectionRuleMetadataPeer.doSelect(new Criteria(), connection);
    }
    
    public void parseNodes(Document vsuXML) throws Exception {
        nodes = vsuXML.getElementsByTagName("LogInspectionRuleMetadata");
    }
    
    /**
     * Returning 0 keeps metadata out of the progress totals.
     */
    public float getNodeCount() {
        //not counted
        return 0;
    }
    
    public void apply(ApplierContext context, float totalObjects, float otherObjectsInspected, TNTransaction transaction) throws ValidationException, Exception {
        int nodesLength = nodes.getLength();
        for (int i=0;i<nodesLength; i++) {
            Element e = (Element)nodes.item(i);
            
            String tbuid = getString(e, "TBUID");
            
            if (!TBUIDtoIDMap.containsKey(tbuid)) {
                createOrUpdate(context, e, ApplierBaseImpl.Mode.CREATE, transaction);
            } else {
                // The skip is decided by the UserEditable flag of the incoming element, not the
                // stored one.
                if (!getBool(e, "UserEditable")) {
                    createOrUpdate(context, e, ApplierBaseImpl.Mode.UPDATE, transaction);
                }
            }
        }
    }
    
    private void createOrUpdate(ApplierContext context, Element e, ApplierBaseImpl.Mode mode, TNTransaction transaction) throws Exception {            
        String tbuid = getString(e, "TBUID");
        String version = getString(e, "Version");
        String logInspectionRuleTBUID = getString(e, "LogInspectionRuleTBUID");
        
        LogInspectionRuleMetadata irm;
        if (ApplierBaseImpl.Mode.CREATE.equals(mode)) {
            irm = new LogInspectionRuleMetadata();
            irm.setTBUID(tbuid);
        } else {
            irm = (LogInspectionRuleMetadata)TBUIDtoObjMap.get(tbuid);
            // A matching version without a full update leaves the stored record untouched.
            if (irm.getVersion().equals(version) && !fullUpdate) {
                return;
            }
        }
        irm.setVersion(version);
        
        // The link is cleared before it is resolved again, so an update whose
        // LogInspectionRuleTBUID is empty or unknown to the rule applier ends with no parent rule.
        irm.setLogInspectionRuleID(null);
        //the LogInspectionRuleMetadata does not have to have a parent LogInspectionRule
        if (logInspectionRuleTBUID.length() > 0 && logInspectionRuleApplier.getTBUIDtoIDMap().containsKey(logInspectionRuleTBUID)) {
            irm.setLogInspectionRuleID((Integer)logInspectionRuleApplier.getTBUIDtoIDMap().get(logInspectionRuleTBUID));
        }
        
        irm.setName(getString(e, "Name"));
        irm.setValue(getString(e, "Value"));
        irm.setUserEditable(getBool(e, "UserEditable"));
        
        // The record is saved only on commit, while new records enter the maps in preview runs
        // too.
        if (context.isCommit()) {
            irm.save(transaction);
        }
        if (ApplierBaseImpl.Mode.CREATE.equals(mode)) {
            TBUIDtoIDMap.put(tbuid, irm.getLogInspectionRuleMetadataID());
            TBUIDtoObjMap.put(tbuid, irm);            
        }
            
    }
    
    /**
     * @return always 0
     */
    public float getInspectedObjectsCount() {
    	return 0.0f;
    }
    
    public List<LogInspectionRuleMetadata> getAllObjects() {
        return logInspectionRuleMetadatas;
    }

	@Override
	public ChangeInformationSet getEmptyChangeInformationSet(ILimitedContext context) {
		// No change set is produced for metadata.
		return null;
	}

	@Override
	public String getChangeInformationKey() {
		return null;
	}

	@Override
	public RequireUpdateOnReturnData getRequireUpdateOn(TNConnection connection) throws Exception {
		// Metadata changes never require host or profile updates.
		return null;
	}
}
