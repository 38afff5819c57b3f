/*
 * Runs two hand-driven database checks of how security profile inheritance reaches a host's
 * payload filter configuration. doTest first records the current security profile of host 2. It
 * then runs each registered test, following each one with a cleanup that deletes every profile and
 * payload filter whose name starts with NAME_PREFIX. Each test builds parent profile A and child
 * profile B in a transaction, points the host at B, and attaches rules and overrides. It then asks
 * NetworkSecurityConfigurationComponentProvider for the host's configuration and prints passed or
 * failed, and its transaction is rolled back in finally. After the loop the host's original
 * profile ID is written back.
 */
package com.pelsavio.ds.network.test;

import com.dranotix.manager.core.Tenants;
import com.dranotix.manager.core.db.Host;
import com.dranotix.manager.core.db.HostPeer;
import com.dranotix.manager.core.db.SecurityProfile;
import com.dranotix.manager.core.db.SecurityProfilePeer;
import com.dranotix.manager.core.db.settings.Settings;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.network.core.protocol.objects.NetworkSecurityConfigurationComponentProvider;
import com.pelsavio.ds.network.db.PayloadFilter2;
import com.pelsavio.ds.network.db.PayloadFilter2Override;
import com.pelsavio.ds.network.db.PayloadFilter2Peer;
import com.pelsavio.ds.network.db.SecurityProfilePayloadFilter2;
import com.pelsavio.ds.network.db.settings.DeepPacketInspectionSettingEditable;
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

public class NetworkHierachicalProfileTest {
	public interface ITest {
		void doTest() throws Exception;
	}

	/**
	 * Every object the tests create is named through getFullName, and doTestCleanUp matches this
	 * prefix with a LIKE pattern, so new test objects must use getFullName to be removed.
	 */
	private static final String NAME_PREFIX = "zzzzzzzzzzzz-TestParentProfiles-";
	/**
	 * Null until suiteSetup runs; the tests and doTestCleanUp read it, so they rely on doTest
	 * having called suiteSetup first.
	 */
	public static Context context = null;

	/**
	 * Holds the host's profile ID from before the suite so suiteCleanup can restore it after the
	 * tests reassign the host.
	 */
	private static Integer originalSP_ID = null;

	static Integer hostID = new Integer(2);
	/**
	 * Tests run in the order they are added here.
	 */
	private static List<ITest> tests = new ArrayList<ITest>();
	static {
		tests.add(new TestDPIRulesAddative());
		tests.add(new TestDPIRuleOverride());
	}

	/**
	 * A test that throws is printed and does not stop the loop, and its cleanup still runs in
	 * finally. Exceptions from suiteSetup, doTestCleanUp or suiteCleanup are not caught here.
	 */
	public static void doTest() throws SQLException {
		suiteSetup();
		for (ITest test : tests) {
			try {
				doTestSetup();
				test.doTest();
			} catch (Exception ex) {
				System.out.println(test.getClass().getName() + " failed." + ex);
			} finally {
				doTestCleanUp();
			}
		}
		suiteCleanup();
	}

	private static void suiteSetup() throws SQLException {
		context = Tenants.getT0SystemContext();

		TNConnection con = null;
		try {
			con = context.beginConnection();

			Host host1 = HostPeer.retrieveByPK(hostID, con);
			originalSP_ID = host1.getSecurityProfileID();
		} finally {
			context.close(con);
		}
	}

	private static void suiteCleanup() throws SQLException {
		context = Tenants.getT0SystemContext();

		TNConnection con = null;
		try {
			con = context.beginConnection();

			Host host1 = HostPeer.retrieveByPK(hostID, con);
			host1.setSecurityProfileID(originalSP_ID);
			host1.save(con);
		} finally {
			context.close(con);
		}
	}

	private static void doTestSetup() throws SQLException {
	}

	public static String getFullName(String shortName) {
		return NAME_PREFIX + shortName;
	}

	private static void doTestCleanUp() throws SQLException {
		// These deletes run on a plain connection outside any test transaction, so they remove
		// every row whose name matches the prefix.
		Where whereProfileFromTheseTests = new Where(
				"securityprofiles",
				"Name",
				Where.LIKE,
				Types.VARCHAR,
				NAME_PREFIX + "%");
		Where wherePayloadFilter2sFromTheseTests = new Where(
				"payloadfilter2s",
				"Name",
				Where.LIKE,
				Types.VARCHAR,
				NAME_PREFIX + "%");

		TNConnection con = null;
		try {
			con = context.beginConnection();
			SecurityProfilePeer.doDelete(whereProfileFromTheseTests, con);
			PayloadFilter2Peer.doDelete(wherePayloadFilter2sFromTheseTests, con);
		} finally {
			context.close(con);
		}
	}

	/**
	 * Checks that a host on child profile B receives payload filter assignments from both B and
	 * its parent A. One rule is assigned to each profile, so the PayloadFilter2Assignments list
	 * must hold exactly 2 elements.
	 */
	public static class TestDPIRulesAddative implements ITest {
		@Override
		public void doTest() throws Exception {
			TNTransaction transaction = null;
			try {
				transaction = context.beginTransaction();

				// Saved inside the test transaction, so the rollback in finally undoes this
				// setting too.
				Settings.saveGlobalSetting(DeepPacketInspectionSettingEditable.vulnerabilityShieldState,
						0, null, transaction);

				SecurityProfile a = new SecurityProfile();
				a.setName(getFullName("A"));
				a.save(transaction);
				SecurityProfile b = new SecurityProfile();
				b.setName(getFullName("B"));
				// A is saved first so its ID can be read for B's parent link.
				b.setParentSecurityProfileID(a.getSecurityProfileID());
				b.save(transaction);

				Host host1 = HostPeer.retrieveByPK(hostID, transaction);
				host1.setSecurityProfileID(b.getSecurityProfileID());
				host1.save(transaction);

				PayloadFilter2 rule1 = new PayloadFilter2();
				rule1.setName(getFullName("Rule 1"));
				rule1.setConnectionTypeID(new Integer(1));
				rule1.save(transaction);

				SecurityProfilePayloadFilter2 spir1 = new SecurityProfilePayloadFilter2();
				spir1.setSecurityProfileID(a.getSecurityProfileID());
				spir1.setPayloadFilter2ID(rule1.getPayloadFilter2ID());
				spir1.save(transaction);

				PayloadFilter2 rule2 = new PayloadFilter2();
				rule2.setName(getFullName("Rule 2"));
				rule2.setConnectionTypeID(new Integer(1));
				rule2.save(transaction);

				SecurityProfilePayloadFilter2 spir2 = new SecurityProfilePayloadFilter2();
				spir2.setSecurityProfileID(b.getSecurityProfileID());
				spir2.setPayloadFilter2ID(rule2.getPayloadFilter2ID());
				spir2.save(transaction);

				NetworkSecurityConfigurationComponentProvider iscp = new NetworkSecurityConfigurationComponentProvider();
				SecurityConfigurationComponents sccs = iscp.getSecurityConfigurationComponents(host1, host1, null,
						new Date().getTime(),
						transaction);

				// failed starts true, so if no PayloadFilter2Assignments list is present the test
				// reports failure with an empty message.
				boolean failed = true;
				String failedMessage = "";

				for (ConfigurationInnerList innerList : sccs.getSecurityProfileComponents().getInnerLists()) {
					if (innerList.getName().equals("PayloadFilter2Assignments")) {
						if (innerList.getElements().size() == 2)
							failed = false;
						else {
							failedMessage = "Wrong number DPI assignments found " + innerList.getElements().size()
									+ " expected 2";
						}
						// Only the first list with that name is checked.
						break;
					}
				}

				if (failed)
					System.out.println(getClass().getName() + " failed: " + failedMessage);
				else
					System.out.println(getClass().getName() + " passed");
			} finally {
				context.rollback(transaction);
			}
		}
	}

	/**
	 * Checks that overrides flow down the hierarchy. Rule 1 sits on A, and A's override turns
	 * packet-drop logging off. Rule 2 sits on B, with an override from A turning logging off and
	 * one from B turning it on. The host on B must show rule 1 with logging off and rule 2 with
	 * logging on.
	 */
	public static class TestDPIRuleOverride implements ITest {
		@Override
		public void doTest() throws Exception {
			TNTransaction transaction = null;
			try {
				transaction = context.beginTransaction();

				Settings.saveGlobalSetting(DeepPacketInspectionSettingEditable.vulnerabilityShieldState,
						0, null, transaction);

				SecurityProfile a = new SecurityProfile();
				a.setName(getFullName("A"));
				a.save(transaction);

				SecurityProfile b = new SecurityProfile();
				b.setName(getFullName("B"));
				b.setParentSecurityProfileID(a.getSecurityProfileID());
				b.save(transaction);

				Host host1 = HostPeer.retrieveByPK(hostID, transaction);
				host1.setSecurityProfileID(b.getSecurityProfileID());
				host1.save(transaction);

				PayloadFilter2 rule1 = new PayloadFilter2();
				rule1.setName(getFullName("Rule 1"));
				rule1.setConnectionTypeID(new Integer(2));
				rule1.save(transaction);

				SecurityProfilePayloadFilter2 spir1 = new SecurityProfilePayloadFilter2();
				spir1.setSecurityProfileID(a.getSecurityProfileID());
				spir1.setPayloadFilter2ID(rule1.getPayloadFilter2ID());
				spir1.save(transaction);

				PayloadFilter2Override overrideA1 = new PayloadFilter2Override();
				overrideA1.setLogPacketDrop(false);
				overrideA1.setPayloadFilter2ID(rule1.getPayloadFilter2ID());
				overrideA1.setSecurityProfileID(a.getSecurityProfileID());
				overrideA1.save(transaction);

				PayloadFilter2 rule2 = new PayloadFilter2();
				rule2.setName(getFullName("Rule 2"));
				rule2.setConnectionTypeID(new Integer(1));
				rule2.save(transaction);

				SecurityProfilePayloadFilter2 spir2 = new SecurityProfilePayloadFilter2();
				spir2.setSecurityProfileID(b.getSecurityProfileID());
				spir2.setPayloadFilter2ID(rule2.getPayloadFilter2ID());
				spir2.save(transaction);

				PayloadFilter2Override overrideA2 = new PayloadFilter2Override();
				overrideA2.setLogPacketDrop(false);
				overrideA2.setPayloadFilter2ID(rule2.getPayloadFilter2ID());
				overrideA2.setSecurityProfileID(a.getSecurityProfileID());
				overrideA2.save(transaction);

				PayloadFilter2Override overrideB1 = new PayloadFilter2Override();
				overrideB1.setLogPacketDrop(true);
				overrideB1.setPayloadFilter2ID(rule2.getPayloadFilter2ID());
				overrideB1.setSecurityProfileID(b.getSecurityProfileID());
				overrideB1.save(transaction);

				NetworkSecurityConfigurationComponentProvider iscp = new NetworkSecurityConfigurationComponentProvider();
				SecurityConfigurationComponents sccs = iscp.getSecurityConfigurationComponents(host1, host1, null,
						new Date().getTime(),
						transaction);

				// Each element of the IntegrityRules list is cast to the protocol-level
				// PayloadFilter2. An element of another type throws, and doTest then prints the
				// test as failed.
				for (ConfigurationInnerList innerList : sccs.getSecurityConfigComponents().getInnerLists()) {
					if (innerList.getName().equals("IntegrityRules")) {
						for (Object element : innerList.getElements()) {
							ProtocolObject p = (ProtocolObject) element;
							com.pelsavio.ds.network.core.protocol.objects.PayloadFilter2 payloadFilter2 = (com.pelsavio.ds.network.core.protocol.objects.PayloadFilter2) p;
							if (payloadFilter2.getId() == rule1.getPayloadFilter2ID().intValue()) {
								if (payloadFilter2.getLogPacketDrop()) {
									System.out.println(
											getClass().getName() + "failed:  Override from A did not make it to host");
									// Returning here skips the pass message; the finally block
									// still rolls back.
									return;
								}
							}

							// B's override should have replaced A's disabled packet drop logging
							if (payloadFilter2.getId() == rule2.getPayloadFilter2ID().intValue()) {
								if (!payloadFilter2.getLogPacketDrop()) {
									System.out.println(
											getClass().getName() + "failed:  Override from A not cancelled by B");
									return;
								}
							}
						}
					}
				}
				// Reached when no checked element shows the wrong packet-drop logging value.
				System.out.println(getClass().getName() + " passed");
			} finally {
				context.rollback(transaction);
			}
		}
	}
}
