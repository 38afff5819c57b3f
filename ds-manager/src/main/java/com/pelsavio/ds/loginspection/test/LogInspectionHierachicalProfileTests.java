/*
 * Runs a small hand-driven suite that checks whether log inspection rules assigned to a parent
 * security profile are added to those of its child. doTest first stores host 2's current profile.
 * It then runs each registered ITest between doTestSetup and doTestCleanUp, printing failures
 * rather than throwing, and finally puts the host's profile back. The static context set in
 * suiteSetup is shared by the cleanup methods and the tests. All test data is named with
 * NAME_PREFIX so cleanup can find and delete it with a LIKE match.
 */
package com.pelsavio.ds.loginspection.test;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.loginspection.core.protocol.objects.LogInspectionSecurityComponentProvider;
import com.pelsavio.ds.loginspection.db.LogInspectionRule;
import com.pelsavio.ds.loginspection.db.LogInspectionRulePeer;
import com.pelsavio.ds.loginspection.db.SecurityProfileLogInspectionRule;
import com.pelsavio.ds.loginspection.db.settings.LogInspectionSettingEditable;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationInnerList;
import com.pelsavio.ds.platform.objects.protocol.SecurityConfigurationComponents;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Tests the behavior of parent profiles to ensure that the rules from a parent profiles are applied additively
 */
public class LogInspectionHierachicalProfileTests{
	/**
	 * Tests report results by printing; any exception they throw is caught by doTest and printed
	 * as a failure.
	 */
	public interface ITest{
		public void doTest() throws Exception;
	}
	/**
	 * Used for both profile and rule names, so the LIKE pattern NAME_PREFIX + "%" in doTestCleanUp
	 * matches rows made by these tests.
	 */
	private static final String NAME_PREFIX = "zzzzzzzzzzzz-TestParentProfiles-";

	/**
	 * Set in suiteSetup and read by doTestCleanUp and TestRulesAddative, so suiteSetup must run
	 * first.
	 */
	public static Context context = null;
	private static Integer originalSP_ID = null;
	/**
	 * A host with primary key 2 must exist, since the retrieved Host is used without a null check.
	 */
	static Integer hostID = new Integer(2);
	
	private static List<ITest> tests = new ArrayList<ITest>();
	static{
		// Tests run in the order they are added here.
		tests.add(new TestRulesAddative());
	}
	
	public static void doTest() throws SQLException{
		suiteSetup();

		for(ITest test : tests){
			try{
				doTestSetup();
				test.doTest();
			}catch(Exception ex){
				// The loop moves on to the next test after a failure, and the finally still runs
				// cleanup.
				System.out.println(test.getClass().getName() + " failed." + ex);
			}finally{
				doTestCleanUp();
			}
		}
		
		// If doTestCleanUp throws, the exception leaves doTest before this line and the host's
		// original profile is not restored.
		suiteCleanup();
	}
	
	private static void suiteSetup() throws SQLException{
		context = Tenants.getT0SystemContext();
		TNConnection con = null;
		try{
			con = context.beginConnection();
			
			Host host1 = HostPeer.retrieveByPK(hostID, con);
			// Remembered so suiteCleanup can reassign the host after tests change its profile.
			originalSP_ID = host1.getSecurityProfileID();
		}finally{
			context.close(con);
		}
	}
	
	private static void suiteCleanup() throws SQLException{
		context = Tenants.getT0SystemContext();
		TNConnection con = null;
		try{
			con = context.beginConnection();
			
			Host host1 = HostPeer.retrieveByPK(hostID, con);
			host1.setSecurityProfileID(originalSP_ID);
			host1.save(con);
		}finally{
			context.close(con);
		}
	}
	
	private static void doTestSetup() throws SQLException{
	}
	
	public static String getFullName(String shortName){
		return NAME_PREFIX + shortName;
	}
	
	private static void doTestCleanUp() throws SQLException{
		// Matching by name prefix also removes rows left over from earlier runs that stopped
		// before cleanup.
		Where whereProfileFromTheseTests = new Where("securityprofiles", "Name", Where.LIKE, Types.VARCHAR, NAME_PREFIX + "%");
		Where whereLogInspectionRuleFromTheseTests = new Where("loginspectionrules", "Name", Where.LIKE, Types.VARCHAR, NAME_PREFIX + "%");
		
		TNConnection con = null;
		try{
			con = context.beginConnection();
		
			SecurityProfilePeer.doDelete(whereProfileFromTheseTests, con);
			LogInspectionRulePeer.doDelete(whereLogInspectionRuleFromTheseTests, con);
		}finally{
			context.close(con);
		}
	}

	/**
	 * Builds profile A with child B, assigns B to the test host, links rule 1 to A and rule 2 to
	 * B, and then asks the provider for the host's configuration. It passes only if the
	 * "LogInspectionRuleAssignments" list holds exactly two elements, one from each profile. All
	 * of this work happens in one transaction that is rolled back in the finally.
	 */
	public static class TestRulesAddative implements ITest {
		@Override
		public void doTest() throws Exception{
			TNTransaction transaction = null;
			try{
				transaction = context.beginTransaction();
				
				//Turn off log inspection feature
				Settings.saveGlobalSetting(LogInspectionSettingEditable.logInspectionState, 0, null, transaction);
				
				//Create two profiles (A) and (B) where B is the child of A 
				SecurityProfile a = new SecurityProfile();
				a.setName(getFullName("A"));
				a.save(transaction);
				SecurityProfile b = new SecurityProfile();
				b.setName(getFullName("B"));
				// A must be saved before this line so it has an ID for B to reference; rules are
				// likewise saved before their assignment rows.
				b.setParentSecurityProfileID(a.getSecurityProfileID());
				b.save(transaction);
				
				//Assign B to the test host
				Host host1 = HostPeer.retrieveByPK(hostID, transaction);
				host1.setSecurityProfileID(b.getSecurityProfileID());
				host1.save(transaction);
				
				//Create rule (1) and assign to A
				LogInspectionRule rule1 = new LogInspectionRule();
				rule1.setName(getFullName("Rule 1"));
				rule1.save(transaction);
				SecurityProfileLogInspectionRule spir1 = new SecurityProfileLogInspectionRule();
				spir1.setSecurityProfileID(a.getSecurityProfileID());
				spir1.setLogInspectionRuleID(rule1.getLogInspectionRuleID());
				spir1.save(transaction);
				
				//Create rule (2) and assign to B
				LogInspectionRule rule2 = new LogInspectionRule();
				rule2.setName(getFullName("Rule 2"));
				rule2.save(transaction);
				SecurityProfileLogInspectionRule spir2 = new SecurityProfileLogInspectionRule();
				spir2.setSecurityProfileID(b.getSecurityProfileID());
				spir2.setLogInspectionRuleID(rule2.getLogInspectionRuleID());
				spir2.save(transaction);
				
				//Run request
				LogInspectionSecurityComponentProvider iscp = new LogInspectionSecurityComponentProvider();
				SecurityConfigurationComponents sccs = iscp.getSecurityConfigurationComponents(host1, host1, null, new Date().getTime(), transaction);
				
				//Validate that there are two LogInspection rules assigned
				boolean failed = true;
				String failedMessage = "";
				for(ConfigurationInnerList innerList : sccs.getSecurityProfileComponents().getInnerLists()){
					if(!innerList.getName().equals("LogInspectionRuleAssignments"))
						continue;
					
					if(innerList.getElements().size() == 2){
						failed = false;
					}else{
						// Example: if only rule 2 came back, this prints "found 1 expected 2".
						failedMessage = "Wrong number LogInspection assignments found " + innerList.getElements().size() + " expected 2";
					}
					// Only the first list with this name is checked.
					break;
				}
				
				
				if(failed){
					System.out.println(this.getClass().getName() + " failed: " + failedMessage);
					return;
				}
				
				System.out.println(this.getClass().getName() + " passed");
			}finally{
				//Roll back changes
				context.rollback(transaction);
			}
		}
	}
}
