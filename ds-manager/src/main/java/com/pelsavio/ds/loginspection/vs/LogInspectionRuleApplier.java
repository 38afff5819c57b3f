/*
 * Applies the log inspection rules from an update XML document to the database.
 * loadDatabaseObjects and parseNodes must run before apply: one loads every stored rule and the
 * other collects the LogInspectionRule elements. apply makes two passes over the elements. The
 * first gathers every TBUID that any rule requires. The second creates or updates each rule
 * through createOrUpdate and records the TBUIDs it sees. After apply, deleteNonExistant removes
 * stored rules whose TBUID was not seen, doDelayedAssignments assigns the required rules queued
 * during apply, and getRequireUpdateOn turns the added, updated and removed rules into the hosts
 * and security profiles that need an update.
 */
package com.pelsavio.ds.loginspection.vs;

import com.dranotix.commoncore.exceptions.ValidationException;
import com.dranotix.manager.core.ManagerGlobals;
import com.dranotix.manager.core.db.IHostBridge;
import com.dranotix.manager.core.db.IHostInterfaceBridge;
import com.dranotix.manager.core.db.IInterfaceTypeBridge;
import com.dranotix.manager.core.db.ISecurityProfileBridge;
import com.dranotix.manager.core.db.RecommendableVCPersistentObject;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.manager.core.vs.ApplierBaseImpl;
import com.dranotix.manager.core.vs.ApplierDeleteNonExistantBaseImpl;
import com.dranotix.manager.core.vs.IApplierDelayedAudit;
import com.dranotix.manager.core.vs.IApplierDeleteNonExistant;
import com.dranotix.manager.core.vs.SecurityUpdateApplier;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.LogInspectionPluginConstants;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRule;
import com.pelsavio.ds.loginspection.db.HostLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.settings.LogInspectionSettingHidden;
import com.pelsavio.ds.platform.objects.Resource;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.ILimitedContext;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.vs.ApplierContext;
import com.pelsavio.ds.platform.objects.vs.ChangeInformationSet;
import com.pelsavio.ds.platform.objects.vs.IApplier;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Keeps the state of a run in its fields. apply resets the audit lists and delayedAssignments, but
 * added, updated, removed and the TBUIDs-present set keep growing across calls.
 */
public class LogInspectionRuleApplier extends ApplierDeleteNonExistantBaseImpl implements IApplierDeleteNonExistant, IApplierDelayedAudit, SecurityUpdateApplier.IApplierDelayedAssignment {
    protected final static Log log = LogFactory.getLog(LogInspectionRuleApplier.class);
    
    /**
     * Key under which this applier's ChangeInformationSet is looked up in the context info;
     * getChangeInformationKey returns it too.
     */
    public static final String INFORMATION_KEY = "LogInspectionRuleApplier";
    /**
     * added, updated and removed feed getRequireUpdateOn, which turns them into host and security
     * profile IDs.
     */
    List<LogInspectionRule> added = new ArrayList<LogInspectionRule>();
    List<LogInspectionRule> updated = new ArrayList<LogInspectionRule>();
    List<LogInspectionRule> removed = new ArrayList<LogInspectionRule>();
    /**
     * Every rule loaded from the database; createOrUpdate appends rules it creates on commit, so
     * the rename check and deleteNonExistant also see them.
     */
    List<LogInspectionRule> logInspectionRules = null;
    /**
     * TBUIDs seen in the document; deleteNonExistant keeps only stored rules whose TBUID is in
     * this set.
     */
    Set<String> logInspectionRuleTBUIDsPresent = new HashSet<String>();
    /**
     * Float because it feeds the float progress arithmetic in apply.
     */
    float inspectedObjects = 0;
    List<LogInspectionRule> toAuditCreated = null;
    List<LogInspectionRule> toAuditUpdated = null;
    // update applier effect
    Set<Integer> updateSecurityProfileIDsToAudit = null;    
    Set<Integer> updateHostIDsToAudit = null;   
    /**
     * Stays null until apply runs, so doDelayedAssignments must be called after apply.
     */
    List<SecurityUpdateApplier.DelayedAssignment> delayedAssignments = null;    

    public LogInspectionRuleApplier(Set<Integer> updateSecurityProfileIDsToAudit, Set<Integer> updateHostIDsToAudit) {
    	super();
    	this.updateSecurityProfileIDsToAudit = updateSecurityProfileIDsToAudit;
    	this.updateHostIDsToAudit = updateHostIDsToAudit;
    }
    
    public void loadDatabaseObjects(TNConnection connection) throws SQLException {
        // An empty Criteria selects every stored rule.
        logInspectionRules = LogInspectionRulePeer.doSelect(new Criteria(), connection);
    }
    
    public void parseNodes(Document vsuXML) throws Exception {
        nodes = vsuXML.getElementsByTagName("LogInspectionRule");
    }
    
    // Creates LogInspectionRules that have not been created and updates them if the versions do not match
    public void apply(ApplierContext context, float totalObjects, float otherObjectsInspected, TNTransaction transaction) throws ValidationException, Exception {
        // Per-run collections are reset here, before any node is processed.
        inspectedObjects = 0;
        toAuditCreated = new ArrayList<LogInspectionRule>();
        toAuditUpdated = new ArrayList<LogInspectionRule>();
        delayedAssignments = new ArrayList<SecurityUpdateApplier.DelayedAssignment>();
        
        // TBUIDs of all the rules that another rule depends on
        HashSet<String> dependedOnMap = new HashSet<String>();        
        // The first pass must cover all nodes before any rule is written, because a rule's
        // DependedOn flag can come from a node that appears after it.
        int nodesLength = nodes.getLength();
        for (int i=0;i<nodesLength; i++) {
            Element e = (Element)nodes.item(i);
            // Collect the rules this rule depends on
            String requiresTBUIDs = getString(e, "RequiresTBUIDs");
            // Spaces are stripped before splitting, so " A, B" becomes "A,B" and adds "A" and "B"
            // to the set.
            String[] tbuids = requiresTBUIDs.replaceAll(" ", "").split(",");
            for (String tbuid : tbuids) {
            	dependedOnMap.add(tbuid);
            }
        }
        for (int i=0;i<nodesLength; i++) {
            inspectedObjects++;
            
            Element e = (Element)nodes.item(i);
            String tbuid = getString(e, "TBUID");
            logInspectionRuleTBUIDsPresent.add(tbuid);
            
            // Progress is this applier's count plus the count already inspected by other appliers,
            // measured against the total of the whole run.
            context.updateProgress((inspectedObjects + otherObjectsInspected), totalObjects, new Resource(LogInspectionPluginConstants.NAMESPACE, "all.vs.logInspectionRule"), getString(e, "Identifier") + " - " + getString(e, "Name"));            
            // A TBUID not yet in the map is a new rule; otherwise the stored object in
            // TBUIDtoObjMap is updated.
            if (!TBUIDtoIDMap.containsKey(tbuid)) {
                createOrUpdate(context, e, tbuid, dependedOnMap, ApplierBaseImpl.Mode.CREATE, transaction);
            } else {
                createOrUpdate(context, e, tbuid, dependedOnMap, ApplierBaseImpl.Mode.UPDATE, transaction);
            }
        }
    }
    
    /**
     * Builds or refreshes one rule from its element. In preview mode (not commit) nothing is
     * saved, but the rule is still recorded in the maps and the info sets.
     */
    private void createOrUpdate(ApplierContext applierContext, Element e, String tbuid, HashSet<String> dependedOnMap, ApplierBaseImpl.Mode mode, TNTransaction transaction) throws Exception {
        String version = getString(e, "Version");
        String name = getString(e, "Name");
        String minimumAgentVersion = getString(e, "MinimumAgentVersion");
        boolean alertByDefault = getBool(e, "AlertByDefault");
        
        // A missing MinimumAgentVersion is stored as the empty string.
        if (minimumAgentVersion == null) minimumAgentVersion = "";
        
        LogInspectionRule lar;
        boolean nameDifferent=false;
        if (ApplierBaseImpl.Mode.CREATE.equals(mode)) {
            lar = new LogInspectionRule();
            lar.setTBUID(tbuid);
            // OriginalIssue is set only when the rule is created, while Issued is overwritten on
            // every full update.
            lar.setOriginalIssue(getDate(e, "Issued"));
            // A new rule counts as a name change, so other rules that already use its name get
            // renamed.
            nameDifferent = true;
        } else {
            lar = (LogInspectionRule)TBUIDtoObjMap.get(tbuid);
            // With the same version and no full update, only the rule and file XML are synced. The
            // rule is not audited and is not added to updated, so getRequireUpdateOn ignores it.
            if (lar.getVersion().equals(version) && !fullUpdate) {
                // same version: only sync the rule and file XML if they changed
                if (applierContext.isCommit()) {
                    String oldRuleXML = lar.getRawRuleXML(transaction);
                    String newRuleXML = getString(e, "RuleXML");
                    String oldFileXML = lar.getRawFileXML(transaction);
                    String newFileXML = getString(e, "FileXML");
                    // The rule is saved only when either XML string differs from the stored one.
                    if (!oldRuleXML.equals(newRuleXML) || !oldFileXML.equals(newFileXML)) {
                        lar.setRawRuleXML(newRuleXML, applierContext.getContext());
                        lar.setRawFileXML(newFileXML, applierContext.getContext()); 
                        lar.save(transaction);
                    }
                }
                return;
            } else {
                nameDifferent = !lar.getName().equals(name);
            }
        }
        lar.setIdentifier(getString(e, "Identifier"));
        lar.setVersion(getString(e, "Version"));
        lar.setName(name);
        lar.setDescription(getString(e, "Description"));
        lar.setType(getInt(e, "Type"));
        lar.setRawRuleXML(getString(e, "RuleXML"), applierContext.getContext());
        lar.setRawFileXML(getString(e, "FileXML"), applierContext.getContext());
        lar.setRawGDL(getString(e, "GDL"));
        // AlertByDefault is written only on create, so an update keeps the stored value.
        if (ApplierBaseImpl.Mode.CREATE.equals(mode)) {
            lar.setAlertByDefault(alertByDefault);
        }
        lar.setIssued(getDate(e, "Issued"));
        lar.setConfidential(getBool(e, "Confidential"));
        lar.setSource(getString(e, "Source"));
        lar.setMinimumAgentVersion(minimumAgentVersion);
        lar.setMinimumManagerVersion(getString(e, "MinimumManagerVersion"));
        lar.setRequiresConfiguration(getBool(e, "RequiresConfiguration"));
        lar.setFlags(getString(e, "Flags"));
        lar.setTags(getString(e, "Tags"));        
        // The old requirement list is read before it is overwritten, so the change check below can
        // compare the two.
        String originalRequiresTBUIDs = lar.getRequiresTBUIDs();
        lar.setRequiresTBUIDs(getString(e, "RequiresTBUIDs"));
        // The rule is marked depended on when any element in the document lists its TBUID.
        lar.setDependedOn(dependedOnMap.contains(tbuid));                
        
        // set up the delayed assignment 
        boolean allowAutoAssign = Settings.loadSystemSetting(LogInspectionSettingHidden.vsuAutoAssignLogInspection, transaction).getValueAsBoolean();
        if (ApplierBaseImpl.Mode.UPDATE.equals(mode) && allowAutoAssign) {
            String newRequiresTBUIDs = getString(e, "RequiresTBUIDs");
            // Required rules are queued only when an updated rule's RequiresTBUIDs text has
            // changed and the hidden auto-assign setting is on.
            if (!originalRequiresTBUIDs.equals(newRequiresTBUIDs)) {
                // assign the required rules to every security profile and host
                // this rule has been assigned to
                List<SecurityProfileLogInspectionRule> splis = SecurityProfileLogInspectionRulePeer.doSelect(new Criteria().where("LogInspectionRuleID",  lar.getLogInspectionRuleID()), transaction);
                for (SecurityProfileLogInspectionRule spli : splis) {
                	for(String dependentTBUID: lar.getRequiresTBUIDArray()) {// automatically assign all the rules we depend on                        	
	                	SecurityUpdateApplier.DelayedAssignment da = new SecurityUpdateApplier.DelayedAssignment();
	                	da.tbuid = dependentTBUID;
	                	da.scope = SecurityUpdateApplier.DelayedAssignment.Scope.SECURITY_PROFILE;
	                	da.securityProfileID = spli.getSecurityProfileID();
	                	delayedAssignments.add(da);
	                	updateSecurityProfileIDsToAudit.add(spli.getSecurityProfileID());
                	}
                }                                
                // The same fan-out is repeated for each host that has this rule assigned, using
                // HOST scope.
                List<HostLogInspectionRule> hlis = HostLogInspectionRulePeer.doSelect(new Criteria().where("LogInspectionRuleID",  lar.getLogInspectionRuleID()), transaction);
                for (HostLogInspectionRule hli : hlis) { 
                	for(String dependentTBUID: lar.getRequiresTBUIDArray()) { // automatically assign all the rules we depend on                        	
	                	SecurityUpdateApplier.DelayedAssignment da = new SecurityUpdateApplier.DelayedAssignment();
	                	da.tbuid = dependentTBUID;
	                	da.scope = SecurityUpdateApplier.DelayedAssignment.Scope.HOST;
	                	da.hostID = hli.getHostID();
	                	delayedAssignments.add(da);
	                	updateHostIDsToAudit.add(hli.getHostID());
                	}
                }
            }
        }
        
        // auto-alert if the applier settings allow it
        if (applierSystemSettings.getAllowAutoAlert() && alertByDefault && applierContext.isCommit()) {
            lar.setAlert(true);
        }
        if (applierContext.isCommit()) {        	
            if (nameDifferent) {
                // rename pre-existing rules where name matches
                for(LogInspectionRule existingRule : logInspectionRules) {
                    if (existingRule.getName().equals(name)) {
                         if (!ApplierBaseImpl.Mode.UPDATE.equals(mode) || !existingRule.getLogInspectionRuleID().equals(lar.getLogInspectionRuleID())) {
                            existingRule.setName(LogInspectionRulePeer.getUniqueName("*" + existingRule.getName(), transaction));
                            existingRule.save(transaction);
                            existingRule.auditUpdated(transaction);
                        }
                    }
                }
            }

            // The save comes after the renames, so two rules never share the name at the time of
            // saving.
            lar.save(transaction);
            
            if (ApplierBaseImpl.Mode.CREATE.equals(mode)) {
            	toAuditCreated.add(lar);
            	// Adding the new rule here makes later nodes see it in the rename check; its TBUID
            	// is already in the present set, so deleteNonExistant keeps it.
            	logInspectionRules.add(lar);
            } else {
            	toAuditUpdated.add(lar);
            }
        }
        // The maps are filled in both commit and preview runs, so later nodes and the metadata
        // applier can resolve this TBUID.
        if (ApplierBaseImpl.Mode.CREATE.equals(mode)) {
        	TBUIDtoIDMap.put(tbuid, lar.getLogInspectionRuleID());
        	TBUIDtoObjMap.put(tbuid, lar);
            added.add(lar);
            applierContext.getInfo().getApplierInformationSet(INFORMATION_KEY).added.add(lar);
        } else {
            updated.add(lar);
            applierContext.getInfo().getApplierInformationSet(INFORMATION_KEY).updated.add(lar);
        }
    }
    
    /**
     * @return the inspectedObjects
     */
    public float getInspectedObjectsCount() {
    	return inspectedObjects;
    }
    
    public List<LogInspectionRule> getAllObjects() {
        return logInspectionRules;
    }
    
    public Set<String> getTBUIDsPresent() {
        return logInspectionRuleTBUIDsPresent;
    }
    
    public IHostBridge getHostBridge() {
        // Returns a new, empty host-rule object that serves as the host bridge.
        return new HostLogInspectionRule();
    }
    
    public IHostInterfaceBridge getHostInterfaceBridge() {
        // No interface bridge exists for log inspection rules.
        return null;
    }
    
    public IInterfaceTypeBridge getInterfaceTypeBridge() {
        return null;
    }
    
    public ISecurityProfileBridge getSecurityProfileBridge() {
        return new SecurityProfileLogInspectionRule();
    }
    
    public List<? extends RecommendableVCPersistentObject> getObjects(String tbuid, TNSession session) throws SQLException {
        // Looks up the stored rules that match one TBUID.
        return LogInspectionRulePeer.doSelect(new Criteria().where("TBUID", tbuid), session);
    }
    
    public boolean shouldCreateInterfaceTypeBridge(Integer objectID, Integer securityProfileID, TNSession session) throws SQLException {
        // Interface-type bridges are never created for these rules.
        return false;
    }
    
    public void doDelayedAssignments(ApplierContext applierContext) {
        // do the delayed assignments collected during apply
        try {
        	// Assignments run only on commit. If one throws, the rest are skipped and the error is
        	// logged, not rethrown.
        	if(applierContext.isCommit() && delayedAssignments.size() > 0 ) {    
        	    for ( SecurityUpdateApplier.DelayedAssignment da: delayedAssignments)
        		    	da.doDelayedAssignment(this, applierContext.getContext());
        	}
        }
        catch (Exception ex) {
            log.error("Unable to add delayed assignments: ",ex);
        }
    }
    
    /**
     * Delete all LogInspectionRules that are not present in the VS being applied
     * and perform the auditing.
     */
    public void deleteNonExistant(ApplierContext applierContext) {
        Context context = applierContext.getContext();
        
    	if (log.isDebugEnabled()) {
    		log.debug("Deleting Non-Existant Log Inspection Rules");
    	}
        for(LogInspectionRule rule : logInspectionRules) { 
            String tbuid = rule.getTBUID();
            // only delete rules that came from a VS and are no longer in it
            if(tbuid.length() > 0 &&
               !logInspectionRuleTBUIDsPresent.contains(tbuid)) {
                try {
                    // delete the rule
                	if (applierContext.isCommit()) {
                    	if (log.isDebugEnabled()) {
                    		log.debug( "Delete Log Inspection Rule from rollback: " + rule.getFullName() );
                    	}
                        TNConnection con = null;
                        try {
                            // Each deletion opens its own connection, which the finally block
                            // closes. The deletion is audited before the rule is deleted.
                            con = context.beginConnection();
                            rule.auditDeleted(con);
                            // The security profile and host IDs affected by the deletion are
                            // merged into the caller's audit sets.
                            appendEffectedIDs(rule.deleteObjectAndAllReferences(tbuid, applierContext.isCommit(), con),updateSecurityProfileIDsToAudit,updateHostIDsToAudit);
                        } finally {
                            context.close(con);
                        }
                	}
                    removed.add(rule);
                    applierContext.getInfo().getApplierInformationSet(INFORMATION_KEY).removed.add(rule);
                } catch(Exception ex) {
                    log.warn("Unable to delete log inspection rule with tbuid '" + tbuid + "': " + ex.getMessage());
                    if (log.isDebugEnabled()) {
                        log.debug("Unable to delete log inspection rule, stack trace.", ex);
                    }
                }
            }
        }
    }
    
    public List<LogInspectionRule> getDatabaseObjects() {
        return logInspectionRules;
    }

	public List<LogInspectionRule> getToAuditCreated() {
		return toAuditCreated;
	}

	public List<LogInspectionRule> getToAuditUpdated() {
		return toAuditUpdated;
	}
	
	public ChangeInformationSet getEmptyChangeInformationSet(ILimitedContext context) {
		// The visibility of the change set depends on whether the log inspection module is visible
		// in the given context.
		ChangeInformationSet<LogInspectionRule> returnSet = new ChangeInformationSet<LogInspectionRule>(new Resource(LogInspectionPluginConstants.NAMESPACE,"all.objects.LogInspectionRule"));
		returnSet.setVisible(ManagerGlobals.isVisible(LogInspectionPluginConstants.LI, context));
		return returnSet;
	}
	
	@Override
	public String getChangeInformationKey() {
		return INFORMATION_KEY;
	}

	/**
	 * IApplier.getRequireUpdateOn
	 */
	@Override
	public RequireUpdateOnReturnData getRequireUpdateOn(TNConnection connection) throws Exception {
		RequireUpdateOnReturnData returnData = new RequireUpdateOnReturnData();
		// The set merges the IDs of added, removed and updated rules, so an ID that appears in
		// more than one list is counted once.
		Set<Integer> logInspectionRuleIDs = new HashSet<Integer>();
		for(LogInspectionRule logInspectionRule : added) {
			logInspectionRuleIDs.add(logInspectionRule.getLogInspectionRuleID());
		}
		for(LogInspectionRule logInspectionRule : removed) {
			logInspectionRuleIDs.add(logInspectionRule.getLogInspectionRuleID());
		}
		for(LogInspectionRule logInspectionRule : updated) {
			logInspectionRuleIDs.add(logInspectionRule.getLogInspectionRuleID());
		}
		
		Criteria criteria = new Criteria();
		
		// The queries are skipped when no rule changed, and empty host and profile sets are
		// returned.
		if(logInspectionRuleIDs.size() > 0) {
			{
				// The shared Criteria is cleared before each query so the two conditions do not
				// pile up.
				criteria.clear();
				criteria.where("LogInspectionRuleID", Where.IN, Types.INTEGER, logInspectionRuleIDs.toArray());
				// Only HostID is requested, since that is the only column read from the results.
				criteria.addPropertyToPopulate("HostID");
				List<HostLogInspectionRule> objects = HostLogInspectionRulePeer.doSelect(criteria, connection);
				for(HostLogInspectionRule obj : objects) {
					returnData.hostIDs.add(obj.getHostID());
				}
			}
			
			{
				criteria.clear();
				criteria.where("LogInspectionRuleID", Where.IN, Types.INTEGER, logInspectionRuleIDs.toArray());
				// The same IN query against the profile assignments collects the security profile
				// IDs.
				criteria.addPropertyToPopulate("SecurityProfileID");
				List<SecurityProfileLogInspectionRule> objects = SecurityProfileLogInspectionRulePeer.doSelect(criteria, connection);
				for(SecurityProfileLogInspectionRule obj : objects) {
					returnData.securityProfileIDs.add(obj.getSecurityProfileID());
				}
			}
		}
		
		return returnData;
	}
}
