/*
 * Queries, counts and bulk-updates ContainerControlSecurityProfile rows. The Where overloads turn
 * their condition into a Criteria with where.criteria() and forward it to the matching Criteria
 * overload, which calls PersistentPeer with the profile class.
 */
package com.pelsavio.ds.containercontrol.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNTransaction;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

/**
 * ContainerControl Security Profile Peer class
 */
public class ContainerControlSecurityProfilePeer extends PersistentPeer
{
	/**
	 * Retrieve by security profile ID
	 */
	public static ContainerControlSecurityProfile retrieveBySecurityProfileID(Integer securityProfileId, TNSession session) throws SQLException
	{
		// The condition is built from the profile's SECURITY_PROFILE_ID column with eq and goes
		// through the Where overload of doSelect.
		List<ContainerControlSecurityProfile> securityProfiles = ContainerControlSecurityProfilePeer.doSelect(
			ContainerControlSecurityProfile.SECURITY_PROFILE_ID.eq(securityProfileId), session);
		// Returns null both when no profile matches and when several do.
		if (securityProfiles.size() == 1) {
			return securityProfiles.get(0);
		}

		return null;
	}

	//
	// doSelect methods
	//
	public static List<ContainerControlSecurityProfile> doSelect(Where where, TNSession session) throws SQLException {
		return doSelect(where.criteria(), session);
	}

	/*
	 * Query by criteria
	 */
	public static List<ContainerControlSecurityProfile> doSelect(Criteria criteria, TNSession session) throws SQLException
	{
		// Calls the base method by its qualified name with the class argument, which picks the
		// generic three-argument overload rather than either overload in this class.
		return PersistentPeer.doSelect(ContainerControlSecurityProfile.class, criteria, session);
	}

	/*
	 * Query by criteria for update
	 */
	public static List<ContainerControlSecurityProfile> doSelectForUpdate(Criteria criteria, ITNTransaction transaction) throws SQLException {
		return doSelectForUpdate(ContainerControlSecurityProfile.class, criteria, false, transaction);
	}
	
	/**
	 * do count
	 */
	public static int doCount(Where where, TNSession session) throws SQLException {
		// Converts the condition first, then counts through the Criteria overload below.
		return doCount(where.criteria(), session);
	}
	
	/**
	 * do count
	 */
	public static int doCount(Criteria criteria, TNSession session) throws SQLException {
		return doCount(ContainerControlSecurityProfile.class, criteria, session);
	}

	//
	// doUpdate methods
	//
	public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
		// The table is named by a string literal here, so renaming the profile table means
		// changing this line too.
		doUpdate("containercontrolsecurityprofiles", values, where, session);
	}
}
