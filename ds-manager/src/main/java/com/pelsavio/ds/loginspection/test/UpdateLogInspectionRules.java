/*
 * Copies shared field values from one sample log inspection rule onto every other rule. go loads
 * all rules, plus the sample by its fixed TBUID, over a single connection and skips the TBUIDs in
 * avoidTBUIDs. For each remaining rule it replaces the GDL when it differs from the sample's, then
 * saves the rule. Copying of the file XML, required TBUIDs, requires-configuration flag and
 * minimum manager version, and the creation of two empty metadata rows, run only when WRITE_ALL is
 * true. Errors are logged, not rethrown.
 */
package com.pelsavio.ds.loginspection.test;

import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.manager.core.Tenants;
import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadataPeer;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateLogInspectionRules {

	private static final Log log = LogFactory.getLog(UpdateLogInspectionRules.class);

   	public static void go(){
   		// With this set to false, the guarded blocks are skipped and only the GDL is copied.
   		final boolean WRITE_ALL = false;
   		
   		// One try surrounds the whole loop, so the first exception ends the run; rules saved
   		// before it stay changed.
   		try{
   			TNConnection con = null;
   			Context context = Tenants.getT0SystemContext();
   			try {
   				con = context.beginConnection();
   				List<LogInspectionRule> allRules = LogInspectionRulePeer.doSelect(new Criteria(), con);
   			
   				String configTBUID = "63780BA6-0BA2-EA4F-1A46-EA51B6891214";
   				String sampleTBUID = "11D48CE5-1B7F-295E-64F8-C4466BA82753";
   				// get(0) throws if no rule has this TBUID; the outer catch logs it and no rule is
   				// changed.
   				LogInspectionRule sample = LogInspectionRulePeer.doSelect(new Criteria(new Where("TBUID", "11D48CE5-1B7F-295E-64F8-C4466BA82753")), con).get(0);
   				
   				Set<String> avoidTBUIDs = new HashSet<String>();
   				// The sample's own TBUID is in the set, so the sample is never overwritten with
   				// its own values.
   				avoidTBUIDs.add("63780BA6-0BA2-EA4F-1A46-EA51B6891214");
   				avoidTBUIDs.add("11D48CE5-1B7F-295E-64F8-C4466BA82753");
   				
   				for(LogInspectionRule lir : allRules){
   					if(avoidTBUIDs.contains(lir.getTBUID())){
   						log.info("Ignoring LIR: " + lir.getName());
   						continue;
   					}
   					
   					// The sample's GDL must not be null, because equals is called on it.
   					if(!sample.getGDL().equals(lir.getGDL())){
   						log.info("Updating GDL for " + lir.getName());
   						lir.setGDL(sample.getGDL());
   					}
   					
   					if (WRITE_ALL){
	   					if(!sample.getFileXML(con).equals(lir.getFileXML(con)) ){
	   						log.info("Updating FileXML for " + lir.getName());
	   						lir.setFileXML(sample.getFileXML(con), con);
	   					}
   					}
   					
   					if (WRITE_ALL){
	   					if(!sample.getRequiresTBUIDs().equals(lir.getRequiresTBUIDs())){
	   						log.info("Updating RequiredTBUIDs for " + lir.getName());
	   						lir.setRequiresTBUIDs(sample.getRequiresTBUIDs());
	   					}
   					}
   					
   					if (WRITE_ALL){
	   					if(sample.getRequiresConfiguration() != lir.getRequiresConfiguration()){
	   						log.info("Updating requires configuration for " + lir.getName());
	   						lir.setRequiresConfiguration(sample.getRequiresConfiguration());
	   					}
   					}
   					
   					if (WRITE_ALL){
	   					if(!sample.getMinimumManagerVersion().equals(lir.getMinimumManagerVersion())){
	   						log.info("Updating MinimumManagerVersion for " + lir.getName());
	   						lir.setMinimumManagerVersion(sample.getMinimumManagerVersion());
	   					}
   					}
   					
   					// Called for every rule that is not skipped, whether or not any field changed.
   					lir.save(con);
   					 
   					if (WRITE_ALL){
	   					// Rows are created only when the rule has no metadata yet, so a rerun does
	   					// not add duplicates.
	   					if(LogInspectionRuleMetadataPeer.doCount(new Criteria(new Where("LogInspectionRuleID", lir.getLogInspectionRuleID())), con) == 0){
	   						log.info("Creating metadata for " + lir.getName());
	   						LogInspectionRuleMetadata meta = new LogInspectionRuleMetadata();
	   						meta.setTBUID(new GUIDGenerator().toString());
	   						meta.setLogInspectionRuleID(lir.getLogInspectionRuleID());
	   						meta.setName("LogFiles");
	   						meta.setUserEditable(true);
	   						meta.setValue("");
	   						meta.save(con);
	   						
	   						LogInspectionRuleMetadata meta1 = new LogInspectionRuleMetadata();
	   						meta1.setTBUID(new GUIDGenerator().toString());
	   						meta1.setLogInspectionRuleID(lir.getLogInspectionRuleID());
	   						meta1.setName("LogType");
	   						meta1.setUserEditable(true);
	   						meta1.setValue("");
	   						meta1.save(con);
	   					}
   					}
   				}
   					
   			}
   			finally {
   				// The connection is closed before the outer catch logs any error.
   				context.close(con);
   			}
   		
   		
   		}catch(Exception e){
   			log.error("Caught error.", e);
   		}
   	}
    
}
