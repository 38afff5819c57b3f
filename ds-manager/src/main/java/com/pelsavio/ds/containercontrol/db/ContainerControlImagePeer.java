/*
 * Static lookups for ContainerControlImage rows that call the generic PersistentPeer operations
 * with the image class or its table name, so callers pass only criteria and a session or
 * transaction.
 */
package com.pelsavio.ds.containercontrol.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.ITNSession;
import com.dranotix.persistence1.ITNTransaction;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContainerControlImagePeer extends PersistentPeer
{
	/**
	 * logging handler
	 */
	protected static final Log log = LogFactory.getLog(ContainerControlImagePeer.class);

	public static ContainerControlImage retrieveByPK(Long ContainerControlImageID, TNSession session) throws SQLException {
		// A fresh ContainerControlImage tells the base method which type to look up, and the
		// result is cast back to that type.
		return (ContainerControlImage) retrieveByPK(new ContainerControlImage(), ContainerControlImageID, session);
	}

	/**
	 * Returns the image with the given digest, or null unless exactly one matches.
	 */
	public static ContainerControlImage retrieveByImageDigest(String imageDigest, TNSession session) throws SQLException
	{
		// Selects every row whose ImageDigest column equals the given string.
		List<ContainerControlImage> images = ContainerControlImagePeer.doSelect(
				new Criteria().where(ContainerControlImage.IMAGE_DIGEST, imageDigest), session);
		// Zero matches and more than one match both give null, so callers cannot tell the two
		// cases apart from the result.
		if (images.size() == 1) {
			return images.get(0);
		}
		return null;
	}

	public static List<ContainerControlImage> doSelect(Criteria criteria, TNSession session) throws SQLException {
		return doSelect(ContainerControlImage.class, criteria, session);
	}

	/**
	 * Runs inside the given transaction rather than a session.
	 */
	public static List<ContainerControlImage> doSelectForUpdate(Criteria criteria, ITNTransaction transaction) throws SQLException {
		return doSelectForUpdate(ContainerControlImage.class, criteria, false, transaction);
	}

	public static void doDelete(Where where, TNSession session) throws SQLException {
		// Deletes by table name rather than by class.
		doDelete(ContainerControlImage.TABLE_NAME, where, session);
	}

	public static int doCount(Criteria criteria, ITNSession session) throws SQLException {
		return doCount(ContainerControlImage.class, criteria, session);
	}
}
