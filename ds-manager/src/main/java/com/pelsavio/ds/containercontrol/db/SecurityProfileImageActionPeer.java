/*
 * Provides static lookups of SecurityProfileImageAction rows, each delegating to the generic
 * PersistentPeer methods with this entity's class, or a new instance, as the type to load. Reads
 * run in a TNSession, while doSelectForUpdate runs inside a transaction.
 */
package com.pelsavio.ds.containercontrol.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNTransaction;
import com.dranotix.persistence1.PersistentPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class SecurityProfileImageActionPeer extends PersistentPeer
{
	
	public static SecurityProfileImageAction retrieveByPK(Long primaryKeyID, TNSession session)
	throws java.sql.SQLException
	{
		// A new empty instance tells the generic lookup which table and class to fill.
		return (SecurityProfileImageAction)PersistentPeer.retrieveByPK(new SecurityProfileImageAction(), primaryKeyID, session);
	}

	public static SecurityProfileImageAction retrieveByContainerControlImageID(Long containerControlImageID, TNSession session)
	throws java.sql.SQLException
	{
		// Stays null unless exactly one row matches; for example, no match and two rows with the
		// same image ID both give null.
		SecurityProfileImageAction result = null;

		List<SecurityProfileImageAction> l = doSelect(new Criteria().where(SecurityProfileImageAction.CONTAINER_CONTROL_IMAGE_ID, containerControlImageID), session);

		if (l.size() == 1) {
			result = l.get(0);
		}
	
		return result;
	}

	public static List<SecurityProfileImageAction> doSelect(Criteria criteria, TNSession session)
	throws java.sql.SQLException
	{
		return PersistentPeer.doSelect(SecurityProfileImageAction.class, criteria, session);
	}

	public static List<SecurityProfileImageAction> doSelectForUpdate(Criteria criteria, ITNTransaction transaction)
	throws SQLException
	{
		return PersistentPeer.doSelectForUpdate(SecurityProfileImageAction.class, criteria, false, transaction);
	}

}
