/*
 * Static query helpers that bind the generic PersistentPeer operations to InventoryMetadata.
 * Selects and counts accept either a Where, converted through criteria(), or a Criteria, and pass
 * the class. Updates and deletes pass only the inventorymetadatas table name and a Where.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.Values;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.List;

public class InventoryMetadataPeer extends PersistentPeer {

	public static InventoryMetadata retrieveByPK(Long inventoryMetadataId, TNSession session) throws SQLException {
		// Passes a fresh InventoryMetadata as the prototype and casts the result to this type.
		return (InventoryMetadata) retrieveByPK(new InventoryMetadata(), inventoryMetadataId, session);
	}
	
	public static List<InventoryMetadata> doSelect(Where where, TNSession session) throws SQLException {
		return doSelect(where.criteria(), session);
	}
	public static List<InventoryMetadata> doSelect(Criteria criteria, TNSession session) throws SQLException {
		return doSelect(InventoryMetadata.class, criteria, session);
	}
	
	public static int doCount(Where where, TNSession session) throws SQLException {
		return doCount(where.criteria(), session);
	}
	public static int doCount(Criteria criteria, TNSession session) throws SQLException {
		return doCount(InventoryMetadata.class, criteria, session);
	}
	
	/**
	 * Goes by table name rather than class, so it needs a Values set and a Where.
	 */
	public static void doUpdate(Values values, Where where, TNSession session) throws SQLException {
		doUpdate(InventoryMetadata.TABLE_NAME, values, where, session);
	}
	
	public static void doDelete(Where where, TNSession session) throws SQLException {
		doDelete(InventoryMetadata.TABLE_NAME, where, session);
	}
}
