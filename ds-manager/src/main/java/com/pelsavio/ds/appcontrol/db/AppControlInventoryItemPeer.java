/*
 * Static data access for AppControlInventoryItem rows, offering list selects, counts and paged
 * streams over the same criteria. doStream hands PersistentPeerStreaming a page fetcher built on
 * doSelect, and the metadata helpers build criteria on INVENTORYMETADATAID, either loading all
 * matches at once or streaming them in item id order.
 */
package com.pelsavio.ds.appcontrol.db;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.PersistentPeer;
import com.dranotix.persistence1.PersistentPeerStreaming;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.platform.objects.mt.TNSession;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

public class AppControlInventoryItemPeer extends PersistentPeer
{
	public static AppControlInventoryItem retrieveByPK(Long val, TNSession s) throws SQLException
	{
		return (AppControlInventoryItem) PersistentPeer.retrieveByPK(new AppControlInventoryItem(), val, s);
	}

	public static List<AppControlInventoryItem> doSelect(Where where, TNSession s) throws SQLException
	{
		return AppControlInventoryItemPeer.doSelect(where.criteria(), s);
	}

	public static List<AppControlInventoryItem> doSelect(Criteria criteria, TNSession s) throws SQLException
	{
		return PersistentPeer.doSelect(AppControlInventoryItem.class, criteria, s);
	}

	public static Stream<AppControlInventoryItem> doStream(Where where, TNSession s) {
		return doStream(where.criteria(), s);
	}

	/**
	 * Each page request runs through doSelect with that page's criteria c, while the reversal
	 * check reads the caller's original criteria rather than the page's.
	 */
	public static Stream<AppControlInventoryItem> doStream(Criteria criteria, TNSession s) {
		return PersistentPeerStreaming.doStream(
			criteria, s,
			(c, t) -> {
				List<AppControlInventoryItem> list = AppControlInventoryItemPeer.doSelect(c, t);

				// restore descending order of the original criteria on each fetched page
				if(isDescending(criteria)) {
					Collections.reverse(list);
				}

				return list;
			}
		);
	}

	public static int doCount(Where where, TNSession s) throws SQLException
	{
		return AppControlInventoryItemPeer.doCount(where.criteria(), s);
	}

	public static int doCount(Criteria criteria, TNSession s) throws SQLException
	{
		return PersistentPeer.doCount(AppControlInventoryItem.class, criteria, s);
	}
	
	
	/**
	 * Loads every item of the given inventory metadata id into memory at once; scanID is matched
	 * against INVENTORYMETADATAID.
	 */
	public static List<AppControlInventoryItem> getFromInventoryMetadata(Long scanID, TNSession s) throws SQLException
	{
		return doSelect(AppControlInventoryItem.INVENTORYMETADATAID.eq(scanID).criteria(), s);
	}

	public static Stream<AppControlInventoryItem> streamFromInventoryMetadata(Long scanID, TNSession s)
	{
		// Unlike getFromInventoryMetadata, which sets no order, the streamed form orders on item
		// id before handing the criteria to doStream.
		Criteria criteria = AppControlInventoryItem.INVENTORYMETADATAID.eq(scanID).criteria().orderBy(AppControlInventoryItem.INVENTORYITEMID, true);
		return doStream(criteria, s);
	}
}
