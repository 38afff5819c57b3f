/*
 * Runs a console-reporting suite that checks how integrity rules and their overrides pass from a
 * parent security profile to a child, and on to one existing host. doTest calls suiteSetup to take
 * the system context and remember the host's profile. It then runs each registered test, followed
 * by doTestCleanUp, which deletes every profile and rule carrying the name prefix. Finally,
 * suiteCleanup restores the host's profile. Each test builds parent profile A and child B in one
 * transaction, points the host at B, reads the host's configuration from
 * IntegritySecurityComponentProvider, prints pass or fail, and rolls back.
 */
package com.pelsavio.ds.integrity.test;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.core.protocol.objects.IntegritySecurityComponentProvider;
import com.pelsavio.ds.integrity.db.IntegrityRule;
import com.pelsavio.ds.integrity.db.IntegrityRuleOverride;
import com.pelsavio.ds.integrity.db.IntegrityRulePeer;
import com.pelsavio.ds.integrity.db.SecurityProfileIntegrityRule;
import com.pelsavio.ds.integrity.db.settings.IntegritySettingEditable;
import com.pelsavio.ds.platform.objects.mt.Context;
import com.pelsavio.ds.platform.objects.mt.TNConnection;
import com.pelsavio.ds.platform.objects.mt.TNTransaction;
import com.pelsavio.ds.platform.objects.protocol.ConfigurationInnerList;
import com.pelsavio.ds.platform.objects.protocol.ProtocolObject;
import com.pelsavio.ds.platform.objects.protocol.SecurityConfigurationComponents;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IntegrityHierachicalProfileTests
{
    /**
     * Every profile and rule the tests create starts with this prefix, so doTestCleanUp can match
     * them with LIKE prefix%. The prefix contains no % or _, so it matches literally.
     */
    private static final String NAME_PREFIX = "zzzzzzzzzzzz-TestParentProfiles-";
    /**
     * Set by suiteSetup and then read by the tests and by doTestCleanUp, so those must run after
     * it.
     */
    public static Context context = null;
    /**
     * The test host's profile id from before any test ran, written back by suiteCleanup.
     */
    private static Integer originalSP_ID = null;

    /**
     * Primary key of the existing host that the tests reassign to their child profile.
     */
    static Integer hostID = new Integer(2);
    private static List<ITest> tests = new ArrayList<IntegrityHierachicalProfileTests.ITest>();

    static
    {
        // Tests run in the order they are added here.
        tests.add(new TestRulesAddative());
        tests.add(new TestRuleOverride());
    }

    /**
     * An exception inside a test is caught and printed, so the remaining tests still run.
     * Exceptions from suiteSetup, doTestCleanUp or suiteCleanup propagate. Results appear only on
     * standard output.
     */
    public static void doTest() throws SQLException
    {
        suiteSetup();
        
        for (ITest test : tests)
        {
            try
            {
                doTestSetup();
                test.doTest();
            }
            catch (Exception ex)
            {
                System.out.println(test.getClass().getName() + " failed." + ex);
            }
            finally
            {
                // Runs after every test, including one that threw.
                doTestCleanUp();
            }
        }
        suiteCleanup();
    }
    
    private static void suiteSetup() throws SQLException
    {
        context = Tenants.getT0SystemContext();
        TNConnection con = null;
        try
        {
            // The connection is closed in finally even if the host lookup throws.
            con = context.beginConnection();
            Host host = HostPeer.retrieveByPK(hostID, con);
            // Saved before any test touches the host, so suiteCleanup can put it back.
            originalSP_ID = host.getSecurityProfileID();
        }
        finally
        {
            context.close(con);
        }
    }

    private static void suiteCleanup() throws SQLException
    {
        // Fetches the system context again instead of relying on the field.
        context = Tenants.getT0SystemContext();
        TNConnection con = null;
        try
        {
            con = context.beginConnection();
            Host host = HostPeer.retrieveByPK(hostID, con);
            host.setSecurityProfileID(originalSP_ID);
            host.save(con);
        }
        finally
        {
            context.close(con);
        }
    }

    private static void doTestSetup() throws SQLException
    {
        
    }

    public static String getFullName(String shortName)
    {
        return NAME_PREFIX + shortName;
    }

    private static void doTestCleanUp() throws SQLException
    {
        // Both filters select names beginning with the prefix, such as the prefix followed by A,
        // or Rule 1.
        Where whereProfileFromTheseTests = new Where("securityprofiles", "Name", Where.LIKE, Types.VARCHAR, IntegrityHierachicalProfileTests.NAME_PREFIX + "%");
        Where whereIntegrityRuleFromTheseTests = new Where("integrityrules", "Name", Where.LIKE, Types.VARCHAR, IntegrityHierachicalProfileTests.NAME_PREFIX + "%");
        TNConnection con = null;
        try
        {
            con = context.beginConnection();

            // Profiles are deleted before rules, through a plain connection that is separate from
            // the tests' transactions.
            SecurityProfilePeer.doDelete(whereProfileFromTheseTests, con);
            IntegrityRulePeer.doDelete(whereIntegrityRuleFromTheseTests, con);
        }
        finally
        {
          context.close(con);
        }
    }

    /**
     * Tests report their own pass or fail by printing, and leave exceptions to doTest's catch.
     */
    public static interface ITest
    {
      public void doTest() throws Exception;
    }

    /**
     * Checks that a host assigned to child profile B receives the rules attached to parent A as
     * well as B's own.
     */
    public static class TestRulesAddative implements ITest
    {
        @Override
        public void doTest() throws Exception
        {
            TNTransaction transaction = null;
            try
            {
                // All changes in this test go through one transaction, which the finally block
                // rolls back.
                transaction = context.beginTransaction();

                // Written inside the transaction, so the setting change is undone along with
                // everything else.
                Settings.saveGlobalSetting(IntegritySettingEditable.systemIntegrityState, 1, null, transaction);

                //Make Database Profiles and Rules
                SecurityProfile a = new SecurityProfile();
                a.setName(getFullName("A"));
                a.save(transaction);

                SecurityProfile b = new SecurityProfile();
                b.setName(getFullName("B"));
                // A is saved first so its id exists to set as B's parent.
                b.setParentSecurityProfileID(a.getSecurityProfileID());
                b.save(transaction);

                //expect more rules getting to the host then would naturally be in b
                Host host = HostPeer.retrieveByPK(hostID, transaction);
                // The host points only at B, so any rule from A can reach it only through
                // inheritance.
                host.setSecurityProfileID(b.getSecurityProfileID());
                host.save(transaction);

                IntegrityRule rule1 = new IntegrityRule();
                rule1.setName(getFullName("Rule 1"));
                rule1.save(transaction);
                SecurityProfileIntegrityRule spir1 = new SecurityProfileIntegrityRule();
                // Rule 1 is attached to parent A only.
                spir1.setSecurityProfileID(a.getSecurityProfileID());
                spir1.setIntegrityRuleID(rule1.getIntegrityRuleID());
                spir1.save(transaction);

                IntegrityRule rule2 = new IntegrityRule();
                rule2.setName(getFullName("Rule 2"));
                rule2.save(transaction);
                SecurityProfileIntegrityRule spir2 = new SecurityProfileIntegrityRule();
                // Rule 2 is attached to child B only.
                spir2.setSecurityProfileID(b.getSecurityProfileID());
                spir2.setIntegrityRuleID(rule2.getIntegrityRuleID());
                spir2.save(transaction);

                //Create Security Configuration Components and ensure that A's Rules and B's Rules get down
                IntegritySecurityComponentProvider iscp = new IntegritySecurityComponentProvider();
                // Built within the same transaction, so it sees the rows created above before they
                // are committed.
                SecurityConfigurationComponents sccs = iscp.getSecurityConfigurationComponents(host, host, null, new Date().getTime(), transaction);
                // Stays true unless the assignment list is found with the right size. If no list
                // is named IntegrityRuleAssignments, the test fails with an empty message.
                boolean failed = true;
                String failedMessage = "";
                for (ConfigurationInnerList il : sccs.getSecurityProfileComponents().getInnerLists())
                {
                    if (!il.getName().equals("IntegrityRuleAssignments"))
                    {
                        continue;
                    }
                    else
                    {
                        // Two assignments means B's own rule plus the one inherited from A; a
                        // count of 1 would show the inherited rule was lost.
                        if (il.getElements().size() == 2)
                        {
                            failed = false;
                        }
                        else
                        {
                             failedMessage = "Wrong number Integrity assignments found " + il.getElements().size() + " expected 2";
                        }
                        // Only the first list with this name is checked.
                        break;
                    }
                }

                if (failed)
                {
                    System.out.println(getClass().getName() + " failed: " + failedMessage);
                }
                else
                {
                    System.out.println(getClass().getName() + " passed");
                }
            }
            finally
            {
                // Undoes the profiles, rules, setting and host reassignment made above.
                context.rollback(transaction);
            }
        }
    }

    /**
     * Checks that an override set on parent A reaches the host, and that an override B sets on the
     * same rule replaces A's.
     */
    public static class TestRuleOverride implements ITest
    {
        @Override
        public void doTest() throws Exception
        {
            TNTransaction transaction = null;
            try
            {
                transaction = context.beginTransaction();

                Settings.saveGlobalSetting(IntegritySettingEditable.systemIntegrityState, 1, null, transaction);

                //Make Database Profiles and Rules
                SecurityProfile a = new SecurityProfile();
                a.setName(getFullName("A"));
                a.save(transaction);

                SecurityProfile b = new SecurityProfile();
                b.setName(getFullName("B"));
                b.setParentSecurityProfileID(a.getSecurityProfileID());
                b.save(transaction);

                //expect more rules getting to the host then would naturally be in b
                Host host = HostPeer.retrieveByPK(hostID, transaction);
                host.setSecurityProfileID(b.getSecurityProfileID());
                host.save(transaction);

                IntegrityRule rule1 = new IntegrityRule();
                rule1.setName(getFullName("Rule 1"));
                rule1.save(transaction);
                SecurityProfileIntegrityRule spir1 = new SecurityProfileIntegrityRule();
                spir1.setSecurityProfileID(a.getSecurityProfileID());
                spir1.setIntegrityRuleID(rule1.getIntegrityRuleID());
                spir1.save(transaction);
                //Perform Override at top level, expect override to make it to host
                IntegrityRuleOverride overrideA1 = new IntegrityRuleOverride();
                // A turns allowOnChange off for rule 1, so the host should see false.
                overrideA1.setAllowOnChange(new Boolean(false));
                overrideA1.setIntegrityRuleID(rule1.getIntegrityRuleID());
                overrideA1.setSecurityProfileID(a.getSecurityProfileID());
                overrideA1.save(transaction);

                IntegrityRule rule2 = new IntegrityRule();
                rule2.setName(getFullName("Rule 2"));
                rule2.save(transaction);
                SecurityProfileIntegrityRule spir2 = new SecurityProfileIntegrityRule();
                spir2.setSecurityProfileID(b.getSecurityProfileID());
                spir2.setIntegrityRuleID(rule2.getIntegrityRuleID());
                spir2.save(transaction);
                //Perform Override at top level,
                //Perform cancel override at lower level, expect override to not make it to host
                IntegrityRuleOverride overrideA2 = new IntegrityRuleOverride();
                // A also turns allowOnChange off for rule 2, even though rule 2 is attached to B
                // and not to A.
                overrideA2.setAllowOnChange(new Boolean(false));
                overrideA2.setIntegrityRuleID(rule2.getIntegrityRuleID());
                overrideA2.setSecurityProfileID(a.getSecurityProfileID());
                overrideA2.save(transaction);

                IntegrityRuleOverride overrideB1 = new IntegrityRuleOverride();
                // B sets allowOnChange back to true for rule 2 and is expected to win over A, so
                // the host should see true.
                overrideB1.setAllowOnChange(new Boolean(true));
                overrideB1.setIntegrityRuleID(rule2.getIntegrityRuleID());
                overrideB1.setSecurityProfileID(b.getSecurityProfileID());
                overrideB1.save(transaction);

                //Create Security Configuration Components and verify that the overrides came down correctly
                IntegritySecurityComponentProvider iscp = new IntegritySecurityComponentProvider();
                SecurityConfigurationComponents sccs = iscp.getSecurityConfigurationComponents(host, host, null, new Date().getTime(), transaction);

                // Unlike the additive test, this reads the IntegrityRules list of the config
                // components, whose elements expose allowOnChange.
                for (ConfigurationInnerList il : sccs.getSecurityConfigComponents().getInnerLists())
                {
                    if (il.getName().equals("IntegrityRules"))
                    {
                        for (Object element : il.getElements())
                        {
                            ProtocolObject p = (ProtocolObject) element;
                            // An element of any other type throws ClassCastException here, which
                            // doTest prints as a failure.
                            com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRule ir = (com.pelsavio.ds.integrity.core.protocol.objects.IntegrityRule) p;
                            // Protocol ids are compared as ints against the database rule ids.
                            if (ir.getId() == rule1.getIntegrityRuleID().intValue())
                            {
                                if(ir.getAllowOnChange())
                                {
                                    System.out.println(getClass().getName() + "failed: " +  " Override from A did not make it to host");
                                    // Stops at the first failed check; the finally block still
                                    // rolls back.
                                    return;
                                }
                            }
                            if (ir.getId() == rule2.getIntegrityRuleID().intValue())
                            {
                                if(!ir.getAllowOnChange())
                                {
                                    System.out.println(getClass().getName() + "failed: " +  " Override from A not cancelled by B");
                                    return;
                                }
                            }
                        }
                    }
                }
                // Also reached when a rule, or the whole IntegrityRules list, is absent, because
                // only rules that are found get checked.
                System.out.println(getClass().getName() + " passed");
            }
            finally
            {
                context.rollback(transaction);
            }
        }
        
    }
}
