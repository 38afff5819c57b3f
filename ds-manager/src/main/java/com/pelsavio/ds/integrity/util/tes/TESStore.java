package com.pelsavio.ds.integrity.util.tes;

import com.dranotix.persistence1.Criteria;
import com.dranotix.persistence1.Types;
import com.dranotix.persistence1.Where;
import com.pelsavio.ds.integrity.db.KnownGoodHash;
import com.pelsavio.ds.integrity.db.KnownGoodHashPeer;
import com.pelsavio.ds.integrity.db.StoredTESFilter;
import com.pelsavio.ds.integrity.db.StoredTESFilterPeer;
import com.pelsavio.ds.platform.objects.mt.TNSession;
import com.pelsavio.manager.core.events.JSONEvent;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Object for storing TES data in memory.
 */
public class TESStore implements Serializable {
	private static final long serialVersionUID = 1L;
	
	protected static final Log log = LogFactory.getLog(TESStore.class);
	/**
	 *  The array of bloom filters.
	 */
	private Filter[] filters;
	/**
	 * The cache that stores entries that are found in the database.
	 */
	private Cache cache;
	/**
	 * The current end of the filter array; the last filter used to hold CMKs.
	 */
	private int currentEntry = 0;

	/**
	 * The number of entries (i.e., filters) per MB.
	 */
	public static final int ENTRIES_PER_MB = 4;
	
	/**
	 * The maximum number of filters; it is determined by how many MB we want to use.
	 */
	private int maxEntries = ENTRIES_PER_MB;

	/**
	 * The ID of the AutoTag Rule that is associated with this store.
	 */
	private Integer autoTagRuleID;


	/**
	 * Create a new TES Store by loading data with the given ID.
	 * 
	 * The filters array will be initialized to size maxEntries. And the cache will have maxEntries / 2^2 entries added.
	 * 
	 * @param id The ID of the store to load; this is also the AutoTag Rule ID.
	 * @param mbPerStore The number of MB to use per Store; this determines array sizes.
	 * @param con The database connection.
	 * @throws SQLException
	 * @throws IOException 
	 * @throws ClassNotFoundException 
	 */
	public TESStore(Integer id, int mbPerStore, TNSession con) throws SQLException, IOException, ClassNotFoundException{
		this(id, true, mbPerStore, con);
	}
	
	/**
	 * Create a new TES Store by loading data with the given ID.
	 * 
	 * The filters array will be initialized to size maxEntries. And the cache will have maxEntries / 2^2 entries added.
	 * 
	 * @param id The ID of the store to load; this is also the AutoTag Rule ID.
	 * @param loadFromDatabase True to load data from the database. If false, no data is loaded.
	 * @param mbPerStore The number of MB to use per Store; this determines array sizes.
	 * @param con The database connection.
	 * @throws SQLException
	 * @throws IOException 
	 * @throws ClassNotFoundException 
	 */
	public TESStore(Integer id, boolean loadFromDatabase,int mbPerStore, TNSession con) throws SQLException, IOException, ClassNotFoundException{
		// Four filters per MB, so 2 MB gives an array of 8 filters. The cache is sized from the
		// raw MB value, not from maxEntries.
		this.maxEntries = mbPerStore * ENTRIES_PER_MB;
		this.autoTagRuleID = id;
		filters = new Filter[maxEntries];
		cache = new Cache(mbPerStore);
		if(loadFromDatabase){
			loadDatabaseEntries(con);
		}else{
			// Without loading, the store starts with one empty filter at index 0, so add and
			// filtersContain always have a filter at currentEntry.
			currentEntry = 0;
			filters[currentEntry] = new Filter(autoTagRuleID);
		}
	}
	
	/**
	 * Adds a CMK (contained in an integrity event) to the bloom filters and saves it as a KnownGoodHash.
	 * It does not save it to the cache since no query has been done to verify it exists in the database.
	 * 
	 * @param event The event that contains a CMK for an Entity.
	 * @param con A database connection.
	 * @throws SQLException
	 * @throws IOException
	 */
	public void add(JSONEvent event, com.pelsavio.ds.platform.objects.mt.TNSession con) throws SQLException, IOException{
		byte[] cmk = null;
		// Events with no Cmk property, or with a null value, are ignored.
		if(event.containsProperty("Cmk")){
			cmk = event.getPropertyAsByteArray("Cmk");
			if(cmk == null){
				return;
			}
		}else{
			return;
		}
		
		// Checking first keeps the same CMK from being saved twice as a KnownGoodHash for this
		// rule.
		if(contains(event,con)){
			return;
		}
		// When the filter is full, pushFilter saves it (saveCurrent is true) before a fresh one
		// takes its place.
		if(filters[currentEntry].atCapacity()){
			pushFilter(new Filter(autoTagRuleID), true,con);
		}
		try {
			KnownGoodHash kgh = new KnownGoodHash();
			kgh.setAutoTagID(autoTagRuleID);
			kgh.setHash(cmk);
			// The hash is saved before it enters the filter because the filter entry needs the
			// generated KnownGoodHashID.
			kgh.save(con);
			filters[currentEntry].add(cmk,kgh.getKnownGoodHashID(),con);
		} catch (OverCapacityException oce) {
			log.error("Could not add entry to filter",oce);
		} 
	}
	
	/**
	 * Adds a KnownGoodHash to the bloom filters (in memory). The hash itself is not saved; only a full
	 * filter may be saved when a new one is pushed.
	 * 
	 * @param kgh The KnownGoodHash to add.
	 * @param con A database connection.
	 * @throws SQLException
	 * @throws IOException
	 */
	public void addStored(KnownGoodHash kgh,com.pelsavio.ds.platform.objects.mt.TNSession con) throws SQLException, IOException{
		// Unlike add, nothing is saved here and no duplicate check is done, since the hash already
		// has a database row.
		if(filters[currentEntry].atCapacity()){
			pushFilter(new Filter(autoTagRuleID),true,con);
		}	 
		try {
			filters[currentEntry].add(kgh.getHash(),kgh.getKnownGoodHashID(),con);
		} catch (OverCapacityException oce) {
			log.error("Could not add entry to filter",oce);
		}
	}
	
	/**
	 * Determines if the store contains a record for the given IntegrityEvent (by CMK). 
	 * 
	 * If the filters don't claim it exists, it returns false (the key doesn't exist). If the filters claim
	 * the CMK exists, the cache is checked and then the database; a CMK found in the database is added
	 * to the cache.
	 * 
	 * @param event The IntegrityEvent that is checked.
	 * @param con A database connection.
	 * @return If the event has already been seen. 
	 * @throws SQLException
	 */
	public boolean contains(JSONEvent event, com.pelsavio.ds.platform.objects.mt.TNSession con) throws SQLException {
		byte[] cmk = null;
		if(event.containsProperty("Cmk")){
			cmk = event.getPropertyAsByteArray("Cmk");
			if(cmk == null){
				return false;
			}
		}else{
			return false;
		}
		// A miss in the bloom filters means the CMK is absent. A hit may be a false positive, so
		// it is confirmed in the cache and then in the database.
		if (!filtersContain(cmk)) {
			return false;
		}else if(cache.contains(cmk)){
			return true;
		}else{
			int count = KnownGoodHashPeer.doCount(
					new Criteria(new Where(
							new Where("Hash",Where.EQUAL,Types.VARBINARY,cmk),
							Where.AND,
							new Where("AutoTagID",autoTagRuleID))),
							con);
			if(count > 0){
				// Only CMKs confirmed in the database are cached, so a cache hit needs no further
				// query.
				cache.add(cmk);
				return true;
			}else{
				return false;
			}
		}
	}

	/**
	 *  Does the filter array claim a CMK exists.
	 *  
	 * @param cmk 
	 * @return If the filter claims the CMK exists.
	 */
	public boolean filtersContain(byte[] cmk) {
		// Scans from the newest filter back to index 0. currentEntry must be at least 0.
		for (int i = currentEntry; i >= 0 ; i--) {
			if (filters[i].contains(cmk)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Loads all CMKs from the database for this store into the filter array. They are
	 * sorted by ID. Only entries up to maxEntries are loaded. If there are more in the database,
	 * the oldest are not loaded. If maxEntries is reached, the oldest filter is deleted in the database.
	 * 
	 * @param con A database connection.
	 * @throws SQLException
	 * @throws IOException
	 * @throws ClassNotFoundException 
	 */
	private void loadDatabaseEntries(TNSession con) throws SQLException, IOException, ClassNotFoundException{
		Criteria c = new Criteria(new Where("AutoTagRuleID",autoTagRuleID));
		// Filters are pushed in StoredTesFilterID order. When there are more than maxEntries, the
		// ones pushed earlier are evicted and deleted.
		c.orderBy("storedtesfilters", StoredTESFilter.getSchemaTableStatic().get("StoredTesFilterID"), true);
		List<StoredTESFilter> storedFilters = StoredTESFilterPeer.doSelect(c, con);
		// Starting at -1 makes the first push land at index 0. saveCurrent must stay false here,
		// since there is no filter at -1.
		currentEntry = -1;
		if(storedFilters.isEmpty()){
			pushFilter(new Filter(autoTagRuleID),false, con);
		}else{
			for(StoredTESFilter sf: storedFilters){
				pushFilter(Filter.fromStored(sf), false,con);
			}
		}
		// Hashes added after the newest stored filter was last saved are not in any stored filter.
		// Reload those above its max database ID.
		if(storedFilters.size() != 0){
			doLoadAbove(filters[currentEntry].getMaxDatabaseID(),con);
		}
	}
	
	/**
	 * Add a new filter to the filters array. If there isn't space at the current end
	 * of the array, the first element is removed, making room. Optionally, the current end of the
	 * array can be saved. This is done when new CMKs are added.
	 * 
	 * @param filter The filter to push onto the array. 
	 * @param saveCurrent True to save the previous currentEntry to the database.
	 * @param con A database connection.
	 * @throws IOException
	 * @throws SQLException
	 */
	private void pushFilter(Filter filter, boolean saveCurrent,com.pelsavio.ds.platform.objects.mt.TNSession con) throws IOException, SQLException{			
		// The outgoing filter is saved before currentEntry moves on. Otherwise its contents would
		// be lost.
		if(saveCurrent){
			filters[currentEntry].doSave(con);
		}
		if(currentEntry + 1 < maxEntries){
			filters[currentEntry+1] = filter;
			currentEntry++;
		}else{
			// When the array is full, shift left by one and put the new filter last; currentEntry
			// stays at maxEntries - 1. With 4 slots, [A,B,C,D] plus E gives [B,C,D,E], and A is
			// deleted from the database.
			Filter[] temp = new Filter[maxEntries];
			temp[currentEntry] = filter;
			Filter toDelete = filters[0]; 
			for (int i = currentEntry - 1; i >=0 ; i--) {	
				temp[i] = filters[i+1];
			}
			filters = temp;
			toDelete.doDelete(con);
		}
	}

	/**
	 * Loads CMKs from the database whose ID is higher than given ID (e.g. the highest entry in the loaded filters,
	 * which is handled differently then other filters).
	 * 
	 * @param databaseID The largest ID in the loaded filters.
	 * @param con A database connection.
	 * @throws SQLException
	 * @throws IOException
	 */
	private void doLoadAbove(long databaseID, com.pelsavio.ds.platform.objects.mt.TNSession con) throws SQLException, IOException{
		Where whereAutoTag = new Where("AutoTagID",autoTagRuleID);
		// A strict greater-than keeps the hash at databaseID, which is already in the filter, from
		// being added twice.
		Where whereIDGreaterThan = new Where("KnownGoodHashID",Where.GREATER_THAN,Types.BIGINT,new Long(databaseID));
		List<KnownGoodHash> toAdd = KnownGoodHashPeer.doSelect(
				new Criteria(new Where(whereAutoTag,Where.AND,whereIDGreaterThan)),
				con);
		
		for (KnownGoodHash kgh : toAdd) {
			// addStored may push new filters, which saves each filter as it fills.
			this.addStored(kgh,con);
		}
	}

}
