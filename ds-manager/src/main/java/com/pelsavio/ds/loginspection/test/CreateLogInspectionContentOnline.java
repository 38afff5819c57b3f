/*
 * Converts each log inspection rule's stored XML into rulescript content in place, using one T0
 * system connection. go loads every rule, fills in the summary fields from the checked-out
 * records, and skips any rule that is not checked out or already holds rulescript. It parses each
 * remaining rule with CreateLogInspectionContent.parseOSSECRules and passes the result to
 * updateLogInspectionRule. That method writes the new XML, merges the GDL, saves the rule and adds
 * metadata rows. A single Statistics object collects counts across all parses and is logged at the
 * end.
 */
package com.pelsavio.ds.loginspection.test;

import com.dranotix.commoncore.general.GUIDGenerator;
import com.dranotix.commoncore.rulescript.RuleScriptUtilities;
import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.CheckedOutObjectPeer;
import com.dranotix.persistence1.Criteria;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRuleMetadata;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateLogInspectionContentOnline{
	
	 private static final Log log = LogFactory.getLog(CreateLogInspectionContentOnline.class);
	 
	 public static void go() throws SQLException{
		 // Shared by every parse so its counts cover the whole run; it is logged after the
		 // finally, so a partial run still reports what it did.
		 CreateLogInspectionContent.Statistics s = new CreateLogInspectionContent.Statistics();
		 TNConnection con = null;
			Context context = Tenants.getT0SystemContext();
			try {
				con = context.beginConnection();
				List<LogInspectionRule> allRules = LogInspectionRulePeer.doSelect(new Criteria(), con);
				
				//Fill in the summary fields so the checked-out state of each rule is known
				LogInspectionRulePeer.populateSummaryFields(allRules,CheckedOutObjectPeer.doSelect(new Criteria(), con),null, context);
				
				for(LogInspectionRule lir : allRules){
					log.info("Processing: " + lir.getName());
					
					String xml = lir.getRuleXML(con);
					if (!lir.isSummaryVersionControlCheckedOut()) {
						log.warn("Skipping... not been checked out");
						continue;
					}
						
					if(RuleScriptUtilities.containsRulescript(xml)){
						log.warn("Skipping... already contains rulescript in the content");
						continue;
					}
					
					// Throwable is caught for each rule, so a parse or save failure on one rule is
					// logged and the loop goes on; only failures before the loop reach the outer
					// catch.
					try{ 
						CreateLogInspectionContent.Result r = CreateLogInspectionContent.parseOSSECRules(xml, s);	
						
						updateLogInspectionRule(lir,r,con);
						log.info("Success...");
						
					}catch(Throwable t){
						log.warn("Skipping... unable to process the content for this rule",t);
					}

				}                                                              
			} catch (Exception e) {
				log.error("Unable to process: ", e);
			} finally {
				context.close(con);
			}
			
			log.info("Complete:\n" + s.toString());
	 }
	 
	 /**
	  * Precondition: the rule's existing GDL must not be null, because length() is called on it.
	  */
	 public static void updateLogInspectionRule(LogInspectionRule rule, CreateLogInspectionContent.Result r,TNConnection con) throws Exception{
		 rule.setRuleXML(r.getRuleScript(), con);
		 String oldGDL = rule.getGDL();
		 // Example: existing GDL "A" and parsed GDL "B" give "A<br /><br />B"; an empty existing
		 // GDL gives just "B", with no leading breaks.
		 if(oldGDL.length() > 0){
			 rule.setGDL(oldGDL + "<br /><br />" + r.getGDL());
		 }else{
			 rule.setGDL(r.getGDL());
		 }
		 rule.save(con);

		 //Create a metadata entry for each parsed metadata value
		 Integer logInspectionRuleID = rule.getLogInspectionRuleID();
		 // Rows are only inserted, never matched against existing ones, so running this twice on a
		 // rule adds a second set of rows with the same names.
		 for(String s : r.metadataMap.keySet()){
			 LogInspectionRuleMetadata meta = new LogInspectionRuleMetadata();
			 // Each metadata row gets a freshly generated GUID string as its TBUID.
			 meta.setTBUID(new GUIDGenerator().toString());
			 meta.setLogInspectionRuleID(logInspectionRuleID);
			 meta.setName(s);
			 meta.setUserEditable(true);
			 meta.setValue(r.metadataMap.get(s));
			 meta.save(con);
		 }		
	 }

}
